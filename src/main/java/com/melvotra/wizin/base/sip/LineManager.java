package com.melvotra.wizin.base.sip;

import android.util.Log;

import brariTra.JSC_Call;

import java.util.ArrayList;
import java.util.List;

/**
* Manage a set of Calls, sorted by SipCallGroup
 * (SipCallGroup virtually acts as line ..)
 * methods except putCallInGroup(), registerListener() and unregisterListener() are not synchronized, please
 * don't call them from different threads or some listeners will be messed up ..
 * because _listeners is synchronized
*/
public class LineManager
{
	// traces
	private static final String TAG = "LineManager";

	// data
	private List<SipCall> _calls = new ArrayList<SipCall>();
	/**
	 * Invariant: a group stays here only while it holds calls. removeCall and putCallInGroup drop
	 * a group as soon as it becomes empty.
	 */
	private List<SipCallGroup> _groups = new ArrayList<SipCallGroup>();
	/**
	 * Only one of _incoming_call and _outgoing_call can be set to a call at a time (see
	 * setIncomingCall and setOutgoingCall). Both slots are cleared when their call is removed.
	 */
	private SipCall _incoming_call = null;
	private SipCall _outgoing_call = null;
	private SipCall _bxfer_call = null;
	/**
	 * _listened_group and _saved_group are reset to null when their group leaves _groups.
	 */
	private SipCallGroup _listened_group = null;
	private SipCallGroup _saved_group = null;
	/**
	 * This list is guarded by its own lock. Listener callbacks run while that lock is held.
	 */
	private final List<Listener> _listeners = new ArrayList<Listener>();

	// listener
	public interface Listener
	{
		// SipCall has been removed from LineManager
		void onRemoveCall(SipCall sc);

		// return true if the listener is interested about removed calls
		boolean doesTreatRemovedCalls();

		// SipCallGroup has been removed from LineManager
		void onRemoveGroup(SipCallGroup scg);

		// SipCallGroup has been added to LineManager
		void onAddGroup(SipCallGroup scg);

		// SipCallGroup has been set as listened group in LineManager
		void onListenGroup(SipCallGroup scg);

		// SipCallGroup has been set as hold group in LineManager
		void onHoldGroup(SipCallGroup scg);
	}

	// constructor
	public LineManager()
	{
		// nothing
	}

	// call managing

	// find an SipCall in _calls by reference
	// thread : NETWORK
	private SipCall findCall(SipCall sc)
	{
		// contains() uses equals, which SipCall does not override, so this is an identity lookup.
		if (_calls.contains(sc))
		{
			return sc;
		}
		return null;
	}

	// find an SipCall in _calls by its JSC_Call
	// thread : NETWORK
	SipCall findCall(JSC_Call jsc_call)
	{
		for (SipCall sc : _calls)
		{
			// Compares JSC_Call references, not contents.
			if (sc.getJSCCall() == jsc_call)
			{
				return sc;
			}
		}
		return null;
	}

	// add a SipCall to _calls
	// thread : NETWORK
	void addCall(SipCall sc)
	{
		// A call already present is ignored, so _calls never holds duplicates.
		if (findCall(sc) != null)
		{
			return;
		}

		_calls.add(sc);
	}

	// remove a SipCall from _calls
	// thread : NETWORK
	public void removeCall(SipCall sc)
	{
		// Unknown calls are ignored, so a second removeCall on the same call does nothing.
		if (!_calls.contains(sc))
		{
			return;
		}
		
		// lock the call in its hold state so it is neither held nor retrieved once it is being removed
		sc.lockHoldState();
		
		// remove call group
		SipCallGroup scg = sc.getCallGroup();
		if (scg != null)
		{
			// Detaching stops audio. The hold lock set just above stops setCallGroup from sending
			// a hold request for this call.
			sc.setCallGroup(null);
		}

		// remove from special calls
		clearFromSpecialCalls(sc);

		// Special slots are cleared before listeners are told, so listeners no longer see this
		// call as incoming, outgoing or bxfer.
		_calls.remove(sc);
		onRemoveCall(sc);

		// remove from group if group is empty now
		if (scg != null && scg.isEmpty())
		{
			// The group goes only after the call-removal callbacks, and removeGroup also clears
			// the listened and saved groups.
			removeGroup(scg);
		}
	}

	// remove a JSC_Call from _calls
	// thread : NETWORK
	void removeCall(JSC_Call jsc_call)
	{
		for(SipCall sc : _calls)
		{
			if (sc.getJSCCall() == jsc_call)
			{
				// Returning right after the removal keeps the loop from touching _calls after it
				// was modified, which would throw ConcurrentModificationException.
				removeCall(sc);
				return;
			}
		}
	}

	// get the number of unterminated calls
	// thread : NETWORK / UI
	public int getNbUnterminatedCalls()
	{
		int res = 0;
		for(SipCall sc : _calls)
		{
			// Terminated calls stay in _calls until removeCall, so they are skipped here.
			if (sc.getState() == SipCall.TERMINATED)
			{
				continue;
			}
			res++;
		}

		return res;
	}

	// return true if there's at least one unterminated call
	// thread : NETWORK / UI
	public boolean isThereUnterminatedCall()
	{
		for(SipCall sc : _calls)
		{
			if (sc.getState() != SipCall.TERMINATED)
			{
				return true;
			}
		}
		return false;
	}

	// return true if there's no call
	// thread : NETWORK
	public boolean isEmpty()
	{
		// Terminated calls still count here.
		return _calls.size() == 0;
	}

	// return a list of SipCalls in a certain state
	// thread : NETWORK / UI
	public List<SipCall> getCallsByState(int state)
	{
		// Returns a new list, so callers may modify it without affecting _calls.
		List<SipCall> res = new ArrayList<SipCall>();
		for(SipCall sc : _calls)
		{
			if (sc.getState() == state)
			{
				res.add(sc);
			}
		}
		return res;
	}

	// remove a call from special calls list if present
	// thread : NETWORK
	void clearFromSpecialCalls(SipCall sc)
	{
		// One call may fill several slots, so each slot is checked on its own.
		if (_incoming_call != null && _incoming_call == sc)
		{
			_incoming_call = null;
		}

		if (_outgoing_call != null && _outgoing_call == sc)
		{
			_outgoing_call = null;
		}

		if (_bxfer_call != null && _bxfer_call == sc)
		{
			_bxfer_call = null;
		}
	}

	// get calls list size
	int getListSize()
	{
		return _calls.size();
	}

	// get first call
	SipCall getFirstCall()
	{
		// Throws IndexOutOfBoundsException when _calls is empty, so check getListSize() first.
		return _calls.get(0);
	}

	// there's either an incoming or an outgoing call
	// thread : NETWORK
	boolean hasIncomingOrOutgoingCall()
	{
		return _incoming_call != null || _outgoing_call != null;
	}

	// set the incoming call
	boolean setIncomingCall(SipCall sc)
	{
		// null always clears the slot. Setting a call fails (returns false) while either an
		// incoming or an outgoing call is set, including a previous incoming call.
		if (sc == null || !hasIncomingOrOutgoingCall())
		{
			_incoming_call = sc;
			return true;
		}

		return false;
	}

	// get the incoming call
	// thread : NETWORK / UI
	public SipCall getIncomingCall()
	{
		return _incoming_call;
	}

	// set the outgoing call
	// thread : NETWORK
	void setOutgoingCall(SipCall sc)
	{
		// Same rule as setIncomingCall, but a refusal is silent.
		if (sc != null && hasIncomingOrOutgoingCall())
		{
			return;
		}

		_outgoing_call = sc;
	}

	// get the outgoing call
	// thread : NETWORK / UI
	public SipCall getOutgoingCall()
	{
		return _outgoing_call;
	}

	// set the bxfered call
	// thread : NETWORK / UI
	public void setBXferCall(SipCall sc)
	{
		// A second bxfer call is ignored until the slot is cleared with null.
		if (sc != null && _bxfer_call != null)
		{
			return;
		}

		_bxfer_call = sc;
	}


	// get the bxfered call
	// thread : NETWORK / UI
	public SipCall getBXferCall()
	{
		return _bxfer_call;
	}

	// group managing

	// return groups in the manager
	// thread : NETWORK / UI
	public List<SipCallGroup> getGroups()
	{
		// callers must not modify the returned list
		return _groups;
	}

	// add a SipCallGroup to _groups list
	// thread : NETWORK
	private void addGroup(SipCallGroup scg)
	{
		// Already registered groups get no second onAddGroup.
		if (_groups.contains(scg))
		{
			return;
		}

		_groups.add(scg);
		onAddGroup(scg);
	}

	// remove a SipCallGroup from _groups
	// don't call from your application
	// you must use putCallInGroup to add/remove call groups
	// thread : NETWORK
	private void removeGroup(SipCallGroup scg)
	{
		// Listeners are told only when the group was really in _groups.
		if (_groups.remove(scg))
		{
			clearFromSpecialGroups(scg);
			onRemoveGroup(scg);
		}
	}

	// remove group from special call groups if present
	// thread : NETWORK
	private void clearFromSpecialGroups(SipCallGroup scg)
	{
		// Groups are compared by reference.
		if (_listened_group == scg)
		{
			_listened_group = null;
		}

		if (_saved_group == scg)
		{
			_saved_group = null;
		}
	}

	// get current listened group
	// thread : NETWORK / UI
	public SipCallGroup getListenedGroup()
	{
		return _listened_group;
	}

	// save group
	// thread : NETWORK / UI
	public void setSavedGroup(SipCallGroup scg)
	{
		// Not checked against _groups. It is still cleared when the group is removed.
		_saved_group = scg;
	}

	// get saved group
	// thread : NETWORK / UI
	public SipCallGroup getSavedGroup()
	{
		return _saved_group;
	}

	// listen to a group (put in on hold if there was one already)
	// thread : NETWORK / UI
	public void listenGroup(SipCallGroup scg)
	{
		// group is listened yet, nothing to do
		if (scg == _listened_group)
		{
			// Listening again to the current group sends no callbacks. listenGroup(null) with no
			// listened group is also a no-op.
			return;
		}

		// put current group in on hold
		if (_listened_group != null)
		{
			// The previous group is held even when scg turns out to be unusable below. In that
			// case no group is left listened.
			_listened_group.putOnHold(true);
            onHoldGroup(_listened_group);
		}
		_listened_group = null;

		// update listened group
		if (scg != null && _groups.contains(scg))
		{
			_listened_group = scg;
			_listened_group.putOnHold(false);
			onListenGroup(_listened_group);
		}
	}

	// place a SipCall in a given group
	// - if the group doesn't exist in _groups, the manager adds it
	// - if SipCall wasn't in a group, it is added in this group
	// - if SipCall was in a group, it is removed from it and added in this group
	// thread : NETWORK / UI
	synchronized public void putCallInGroup(SipCall sc, SipCallGroup scg)
	{
		if (sc == null)
		{
			Log.e(TAG, "putCallInGroup: sc == null ...");
			return;
		}
		
		Log.d(TAG, "putCallInGroup " + sc.getJSCCall().getRemoteAlias());
		
		// call already in given group
		SipCallGroup sc_group = sc.getCallGroup();
		// Moving a call to its own group changes nothing. A null scg with no current group goes on
		// to create a new group.
		if (sc_group != null && sc_group == scg)
		{
			return;
		}

		// create a group to be assign to this call
		if (scg == null)
		{
			// A null group means the call gets a new group of its own.
			scg = new SipCallGroup();
		}

		// register group in _groups if necessary
		addGroup(scg);

		// affect SipCall to its SipCallGroup
		sc.setCallGroup(scg);

		// if SipCall was assigned to its group, and that group is empty :
		// removed from _groups
		// clear from special groups (listened group and saved group)
		if (sc_group != null && sc_group.isEmpty())
		{
			// The old group is checked only after the call has left it, so isEmpty() reflects the
			// move. The check above guarantees sc_group differs from scg.
			removeGroup(sc_group);
		}
	}

	// listeners management

	// warn all listeners that a SipCall has been killed
	// thread : NETWORK
	private void onRemoveCall(SipCall sc)
	{
		synchronized (_listeners)
		{
			// Listeners must not register or unregister from inside a callback. Changing the list
			// during this iteration throws ConcurrentModificationException.
			for(Listener l : _listeners)
			{
				l.onRemoveCall(sc);
			}
		}
	}

	// test if one of the listeners is interested into calls that have
	// been removed from LineManager
	// thread : NETWORK
	boolean areRemovedCallsTreated()
	{
		synchronized (_listeners)
		{
			boolean res = false;
			for(Listener l : _listeners)
			{
				// |= asks every listener, with no short circuit. The result is false when there
				// are no listeners.
				res |= l.doesTreatRemovedCalls();
			}
			return res;
		}
	}

	// warn all listeners that a SipCallGroup has been removed
	// thread : NETWORK
	private void onRemoveGroup(SipCallGroup scg)
	{
		synchronized (_listeners)
		{
			for(Listener l : _listeners)
			{
				l.onRemoveGroup(scg);
			}
		}
	}

	// warn all listeners that a SipCallGroup has been added
	// thread : NETWORK
	private void onAddGroup(SipCallGroup scg)
	{
		synchronized (_listeners)
		{
			for(Listener l : _listeners)
			{
				l.onAddGroup(scg);
			}
		}
	}

	// warn all listeners that a SipCallGroup has been listened
	// thread : NETWORK
	private void onListenGroup(SipCallGroup scg)
	{
		synchronized (_listeners)
		{
			for(Listener l : _listeners)
			{
				l.onListenGroup(scg);
			}
		}
	}

	// warn all listeners that a SipCallGroup has been put in hold state
	// thread : NETWORK
	private void onHoldGroup(SipCallGroup scg)
	{
		synchronized (_listeners)
		{
			for(Listener l : _listeners)
			{
				l.onHoldGroup(scg);
			}
		}
	}

	// register a Listener
	// Note we won't broadcast the current state to listeners !
	// thread : NETWORK
	public void registerListener(Listener listener)
	{
		// we can deal with null listener
		synchronized (_listeners)
		{
			// null and duplicate listeners are ignored, and a new listener gets no initial
			// callbacks.
			if (listener == null || _listeners.contains(listener))
			{
				return;
			}
			_listeners.add(listener);
		}
	}

	// unregister a Listener
	// thread : NETWORK / UI
	public void unregisterListener(Listener listener)
	{
		synchronized (_listeners)
		{
			// Removing an unknown listener does nothing.
			_listeners.remove(listener);
		}
	}

}
