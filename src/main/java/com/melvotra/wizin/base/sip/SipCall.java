package com.melvotra.wizin.base.sip;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.audio.AudioCodecG722;
import com.melvotra.wizin.base.audio.AudioCodecG729A;
import com.melvotra.wizin.base.audio.AudioDispatcher;
import com.melvotra.wizin.base.contacts.Contact;
import com.melvotra.wizin.base.contacts.ContactManager;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.misc.CallHistory;
import com.melvotra.wizin.base.ui.MainActivity;

import ixroNo.JRC_Session;

import brariTra.JSC_Call;
import brariTra.JSC_Config;

import java.util.ArrayList;
import java.util.List;

/**
* Represents a SipCall
*/
public class SipCall
{
	// traces
	private static final String TAG = "SipCall";

	// constants
	// direction
	public static final int IN = 1; // direction, not a state
	static final int OUT = 2; // direction, not a state

	// public state
	public static final int CONNECTED = 5;
	public static final int TERMINATED = 6;

	// private state
	private static final int INIT = 0;
	/**
	 * State values overlap the IN and OUT values (1 and 2), so direction and state must never be
	 * compared with each other.
	 */
	static final int DIALOUT = 1;
	static final int RINGING = 2;
	static final int DIALIN = 3;
	static final int DROPPED = 4;

	// endstates
	static final int ES_GRACEFULLY_CLOSED = 0;
	static final int ES_MISSED_INCOMING = 1;
	static final int ES_REJECTED_INCOMING = 2;
	static final int ES_OSIDE_TIMEOUT = 3;
	static final int ES_OSIDE_BUSY = 4;
	static final int ES_FAILCODEC = 5;
	static final int ES_UNKNOWN = 6;
	static final int ES_OSIDE_DOESNTEXIST = 7;
	static final int ES_CANCELLED = 8;
	static final int ES_BTRANSFERRED = 9;
	static final int ES_TRANSFERRED = 10;

	// data
	private final JSC_Call		_jscCall;
	private SipCallGroup		_group = null;
	private int					_state = INIT;
	private int					_endstate = ES_GRACEFULLY_CLOSED;
	private Contact				_contact = null;
	private boolean				_closed_by_us = false;
	private boolean				_held = false; // stores hold state of the call
	/**
	 * Nothing here resets this flag. Once set, putChannelOnHold does nothing for this call.
	 */
	private boolean				_hold_lock = false; // locks hold state when the call is removed
	private long				_base_time = 0;
    private long                _duration = 0;
	private Time				_call_time = null;
	private JRC_Session			_rtp = null;
    /**
     * Sized as _nbSeg segments of 80 shorts each.
     */
    private final short[]       _mix = new short[AudioDispatcher._nbSeg * 80];
    private int                 _mixLen = 0;
    private final short[]       _pcmBuf = new short[AudioDispatcher._nbSeg * 80];
    private int                 _pcmBufLen = 0;
    private Object 				_codecContext = null;
    private long 				_rxCount = 0;
    private float 				_rxRate = 0;
    private long 				_txCount = 0;
    private float 				_txRate = 0;
    private final int			_direction; // IN or OUT
    private final short[]		_decodedBuf = new short[1024];
    private boolean				_jitstart = true;
    /**
     * Example: a ptime of 20 gives 160.
     */
    private int					_pdu = 0;
    private final List<Listener>	_listeners = new ArrayList<Listener>();


	/**
	 * Polls every 2000 ms. It ends at the first tick after the call leaves CONNECTED, so it can
	 * outlive the call by up to 2 s.
	 */
	private class CallControlTime extends Thread
	{
		// members
		private boolean _active = false;
		private SipCall _sc = null;

		// constructor
		CallControlTime(SipCall sc)
		{
			super();

			_sc = sc;
		}

		public void run()
		{
			_active = true;
			while(_active)
			{
				try
				{
					// check the call every 2 seconds
					Thread.sleep(2000);

					long al = SystemClock.elapsedRealtime();
					// Time is counted in milliseconds since setState(CONNECTED) set _base_time.
					long time = (al - _base_time);

					if (_state != CONNECTED)
					{
						_active = false;
					}
					else if (getJSCCall().getRemoteAddress().equals(MainActivity.DEMO_ACCOUNT_SERVER) && !MainActivity.isPro() && time >= 60000)
					{
						// calls via the demo server are limited to 60 seconds outside the Pro version
						SipStackWrapper.getInstance().closeCall(_sc);
						MainActivity.setAlertOnEndCall("The call with " + getJSCCall().getRemoteAlias() +
								" via Example demo server has been interrupted after 60 sec.\n" +
								"To call via this server without delay limitation please download WiZiN Pro.");
						_active = false;
					}
					else synchronized (SipCall.this)
					{
						// update rates
						_rxRate = (_rxCount*8)/(float)(2000);
						_rxCount = 0;
						_txRate = (_txCount*8)/(float)(2000);
						_txCount = 0;
					}
				}
				catch(Exception e)
				{
					// Exceptions, including interrupts, are only logged. The loop carries on until
					// _active is false.
					Log.d(TAG, "CallControlTime thread error=" + e);
				}
			}
		}
	}

	// public methods - instance
	public SipCall(JSC_Call jsc_call, int direction)
	{
		_jscCall = jsc_call;
		_call_time = new Time(Time.getCurrentTimezone());
		_call_time.setToNow();
		_direction = direction;

		// find contact if any
		_contact = ContactManager.findContact(_jscCall.getRemoteAlias(), _jscCall.getRemoteDisplay(), true);

		// init pdu once and for all
		_pdu = _jscCall.getPtime() * 8;
	}

	public SipCall(JSC_Call jsc_call, int direction, Contact ct)
	{
		_jscCall = jsc_call;
		_call_time = new Time(Time.getCurrentTimezone());
		_call_time.setToNow();
		_direction = direction;

		// contact may be provided by caller
		// it is looked up again when it has no photo
		_contact = ct.getPhoto() == null ? ContactManager.findContact(_jscCall.getRemoteAlias(), _jscCall.getRemoteDisplay(), true) : ct;

		// init pdu once and for all
		_pdu = _jscCall.getPtime() * 8;
	}

	// get JSCCall
	// thread : NETWORK / UI
	public JSC_Call getJSCCall()
	{
		return _jscCall;
	}
	
	// set endstate
	// thread : NETWORK
	void setEndState(int def)
	{
		_endstate = def;
	}
	
	// mark this side as closure initiator
	// thread : NETWORK
	void setClosedByThisSide()
	{
		_closed_by_us = true;
	}

	// returns true if this side has initiated the termination of this call
	// thread : NETWORK / UI
	public boolean hasBeenClosedByThisSide()
	{
		return _closed_by_us;
	}

	// lock hold state
	// this method must be called before closing a call to prevent call from being messed up
	// when audio is detached ..
	public void lockHoldState()
	{
		_hold_lock = true;
	}
	
	// return true if hold state is locked
	private boolean isHoldStateLocked()
	{
		return _hold_lock;
	}

	// get base time
	public long getBaseTime()
	{
		return _base_time;
	}

	// get contact
	public Contact getContact()
	{
		return _contact;
	}

	// get call group
	// thread : NETWORK / UI
	public SipCallGroup getCallGroup()
	{
		return _group;
	}

	// set call group (called by LineManager)
	// thread : NETWORK
	void setCallGroup(SipCallGroup scg)
	{
		// group not modified
		if (scg == _group)
		{
			// No change means no audio restart and no hold update.
			return;
		}

		// stop Audio
		// we will restart it at the end if the call is connected
		if (_state == CONNECTED)
		{
			// Audio must stop while _group still points to the old group, because stopAudio
			// removes the call from that group's dispatcher.
			stopAudio();
		}

		// remove Call from _group
		if (_group != null)
		{
			_group.removeCall(this);
			
			// put back the last remaining call in _group in the group's hold state
			if (_group.isSingleCall())
			{
				// The call left behind takes the group's hold state.
				SipCall sc = _group.getFirstCall();
				if (sc.getState() == SipCall.CONNECTED)
				{
					sc.putChannelOnHold(_group.isHeld());
				}
			}

			_group = null;
		}

		// test if we have to add some audio
		if (scg != null)
		{
			// _group is set before startAudio, which relies on it.
			_group = scg;
			_group.addCall(this);
            if (_state == CONNECTED)
            {
                startAudio();
            }
			
			// retrieve all calls of a conference, or apply the group's hold state to this call
			if (_group.isConference())
			{
				List<SipCall> lc = _group.getCalls();
				for (SipCall sc : lc)
				{
					// Joining a conference retrieves every call in it, not only this one.
					sc.putChannelOnHold(false);
				}
			}
			else
			{
				putChannelOnHold(_group.isHeld());
			}
		}
		else
		{
			// With no group, only the RTP session is closed. A connected call is held unless its
			// hold state is locked, as it is during removeCall.
			stopAudio();
			if (_state == CONNECTED)
			{
				putChannelOnHold(true);
			}
		}
	}

	// start audio
	// thread : NETWORK
	// note : this method assumes _group != null
	private void startAudio()
	{
		Log.v(TAG, "startAudio entering call=" + hashCode() + "  group=" + _group.hashCode());
		_rtp = new JRC_Session(MainActivity.getRtpProcessor(), this);
		_rtp.setCodec(_jscCall.getCodec());
		_rtp.setPayloadType(_jscCall.getPayloadType());
		_rtp.setPtime(_jscCall.getPtime());
		_rtp.setRfc2833Payload(_jscCall.getRfc2833Payload());
		_rtp.setLocalPort(_jscCall.getChannel().getLocalRtpPort());
		_rtp.setRemoteAddress(_jscCall.getChannel().getRemoteRtpAddress());
		_rtp.setRemotePort(_jscCall.getChannel().getRemoteRtpPort());
		_rtp.setAesTx(_jscCall.getAesTx());
		_rtp.setAesRx(_jscCall.getAesRx());
		_rtp.open();
		
		// instantiate codec when necessary, set to null otherwise to help garbage collector
		switch(_jscCall.getCodec())
		{
		// These are RTP static payload types 18 (G.729) and 9 (G.722). The G.729 codec gets
		// ptime/10 frames of 10 ms, e.g. 2 for a ptime of 20.
		case JSC_Config.CODEC_G729: // G729A
			_codecContext = new AudioCodecG729A(_jscCall.getPtime()/10);
			break;
		case JSC_Config.CODEC_G722: // G722
			_codecContext = new AudioCodecG722();
			break;
		default: _codecContext = null; break;
		}

        // add call into dispatcher
		if (_group != null)
		{
        	_group.addCallInAudioDispatcher(this);
		}
	}

	// stop audio
	// thread : NETWORK
	private void stopAudio()
	{
		Log.v(TAG, "stopAudio entering call=" + hashCode());

		// remove call from its audio dispatcher before closing _rtp
		if (_group != null)
		{
			// The dispatcher stops using this call before its session closes.
			_group.removeCallFromAudioDispatcher(this);
		}
		
		// stop audio
		if (_rtp != null)
		{
			// _rtp is kept after close, so getRtpSession() can return a closed session.
			_rtp.close();
		}
	}

	// get RTP session
	// thread : NETWORK / UI
	public JRC_Session getRtpSession()
	{
		return _rtp;
	}

    public short[] getMix()
    {
    	synchronized(_mix)
    	{
    		return _mix;
    	}
    }

    public int getMixLen()
    {
    	synchronized(_mix)
    	{
    		return _mixLen;
    	}
    }

    public void setMixLen(int s)
    {
    	synchronized(_mix)
    	{
    		_mixLen = s;
    	}
    }

    public short[] getPcmBuf()
    {
    	synchronized(_pcmBuf)
    	{
    		return _pcmBuf;
    	}
    }

    public int getPcmBufLen()
    {
    	synchronized(_pcmBuf)
    	{
    		return _pcmBufLen;
    	}
    }

    public void setPcmBufLen(int s)
    {
    	synchronized(_pcmBuf)
    	{
    		_pcmBufLen = s;
    	}
    }

    public short[] getDecodedBuf()
    {
    	synchronized(_decodedBuf)
    	{
    		return _decodedBuf;
    	}
    }

    // get jitstart flag
    public boolean isJitstart()
    {
    	return _jitstart;
    }

    // set jitstart flag
    public void setJitstart(boolean ok)
    {
    	_jitstart = ok;
    }

	// send dtmfs
	public void sendDtmfRfc2833(String digits)
	{
		_rtp.sendDtmf(digits);
	}

	// send RTCP Goodbye packet
	public void sendRtcpGoodbye()
	{
		_rtp.sendRtcpGoodBye();
	}


	// add to Rx counter (necessary for call statistics)
	public synchronized void addRxCount(int count)
	{
		_rxCount += count;
	}

	// get Rx rate
	public float getRxRate()
	{
		return _rxRate;
	}

	// add to Tx Counter (necessary for call statistics)
	public synchronized void addTxCount(int count)
	{
		_txCount += count;
	}

	// get Tx rate
	public float getTxRate()
	{
		return _txRate;
	}
	
	// called when a new media configuration is detected
	// This method closes and reopen rtp sessions to renegociate its parameters (remote address, port, codec)
	void onMediaUpdate()
	{
		// Runs only after startAudio has created a session.
		if (_rtp == null)
		{
			return;
		}
		_rtp.close();
		_rtp.setRemoteAddress(_jscCall.getChannel().getRemoteRtpAddress());
		_rtp.setRemotePort(_jscCall.getChannel().getRemoteRtpPort());
		_rtp.setCodec(_jscCall.getCodec());
		_rtp.setPayloadType(_jscCall.getPayloadType());
		_rtp.setPtime(_jscCall.getPtime());
		_rtp.setRfc2833Payload(_jscCall.getRfc2833Payload());
		_rtp.setAesTx(_jscCall.getAesTx());
		_rtp.setAesRx(_jscCall.getAesRx());
		// the answer may have changed the codec or the ptime: codec context and pdu follow them
		_codecContext = _jscCall.getCodec() == JSC_Config.CODEC_G729 ? new AudioCodecG729A(_jscCall.getPtime()/10)
				: _jscCall.getCodec() == JSC_Config.CODEC_G722 ? new AudioCodecG722() : null;
		_pdu = _jscCall.getPtime() * 8;
		_rtp.open();
	}

	// manage call states
	void setState(int new_state)
	{
		// nothing to do
		if (_state == new_state)
		{
			return;
		}

		// called before state update
		switch(new_state)
		{
		case CONNECTED:
			// set calltime and start thread
			_base_time = SystemClock.elapsedRealtime();
			new CallControlTime(this).start();
			// Recomputed here from the ptime in use when the call connects.
			_pdu = _jscCall.getPtime() * 8;
			break;
		case TERMINATED:
			// Calls that never connected keep a duration of 0, stored as "00:00".
			if (_state == CONNECTED)
			{
				// compute call duration
				_duration = SystemClock.elapsedRealtime() - _base_time;
			}
			// History is written before audio stops and before listeners see TERMINATED.
			saveCallToHistory();
			stopAudio();
			break;
		}

		// update state and dispatch
		_state = new_state;
		// Listeners run before audio starts. One of them must give the call a group.
		dispatchState(_state);

		// called after dispatch, when listeners have given the call a group
		if (_state == CONNECTED)
		{
			// a connected call must always have a group
			if (_group == null)
			{
				// A connected call with no group is a hard error.
				throw new  RuntimeException("A call said \"I'm connected\" and no listeners gave him a group ..");
			}
			// a listener that gave the group during the dispatch has already started audio
			if (_rtp == null)
			{
				startAudio();
			}
			
			// retrieve the call in a conference, or apply the group's hold state
			if (_group.isConference())
			{
				// A call connecting into a conference is always retrieved.
				putChannelOnHold(false);
			}
			else
			{
				putChannelOnHold(_group.isHeld());
			}
		}
	}

	// get state
	public int getState()
	{
		return _state;		
	}

	// get display
	// display can be the contact's name or contact number
	public String getDisplay(boolean use_alias)
	{
		String res = null;

		if (_contact != null)
		{
			res = _contact.name();
		}
		else
		{
			res = _jscCall.getRemoteDisplay();
		}

		// The alias is used only when neither the contact nor the remote party gives a name.
		if (res == null && use_alias)
		{
			res = _jscCall.getRemoteAlias();
		}

		return res;
	}

	// get full display
	// returned string may be "display (alias)" or display only
	public String getFullDisplay()
	{
		String res = getDisplay(true);

		String ra = _jscCall.getRemoteAlias();
		if (!res.equals(ra))
		{
			res += " (" + ra + ")";
		}

		return res;
	}

	// save call to CallHistory
	private void saveCallToHistory()
	{
		// no history entry when the other side doesn't exist
		if (_endstate == ES_OSIDE_DOESNTEXIST)
		{
			return;
		}

		// display and server are used to store and print appropriate info
		String alias = _jscCall.getRemoteAlias();
		// The server becomes "address:port", or null when the address is missing or the port is
		// -1.
		String server = _jscCall.getRemoteAddress() == null || _jscCall.getRemotePort() == -1 ? null : _jscCall.getRemoteAddress() + ":" + _jscCall.getRemotePort();

		if (SipStackWrapper.getInstance().getRegisteredServer() != null && server != null && !SipStackWrapper.getInstance().getRegisteredServer().equals(server))
		{
			// The server is added to the alias only when it differs from the registered server.
			alias += "@" + server;
		}

		String alias_disp = getDisplay(true);

		int calltype = -1;
		// Rejected incoming calls are recorded as missed too.
		if (_endstate == ES_MISSED_INCOMING || _endstate == ES_REJECTED_INCOMING)
		{
			calltype = CallHistory.MISSED;
		}
		else
		{
			if (_direction == OUT)
			{
				calltype = CallHistory.OUT;
			}
			else
			{
				calltype = CallHistory.IN;
			}
		}
		// Milliseconds become whole seconds. Example: 65000 gives "01:05".
		String duration = DateUtils.formatElapsedTime(_duration/1000);
		// add call to history
		CallHistory.addEntry(alias, alias_disp, _call_time.format("%d/%m/%Y - %H:%M"), duration, calltype);

		// flag the missed call
		if (calltype == CallHistory.MISSED)
		{
			CallHistory.setNewMissedCall(true);
		}
	}

	// get removed call description
	// thread : NETWORK
	public String getRemovedCallMsg()
	{
		// End call reason
		String res = getTerminatedCallStateAsString();

		res += " : " + getDisplay(true);
		
		return res;
	}

	// return the 'end status' as a string
	// thread : NETWORK / UI
	public String getTerminatedCallStateAsString()
	{
		// An unlisted endstate yields an empty string.
		String res = "";
		Context ctx = AppContext.get();

		// tuning end reason
		switch(_endstate)
		{
		case ES_GRACEFULLY_CLOSED:
			res = ctx.getString(R.string.terminated);
			break;
		case ES_MISSED_INCOMING:
			res = ctx.getString(R.string.missed);
			break;
		case ES_REJECTED_INCOMING:
			res = ctx.getString(R.string.rejected);
			break;
		case ES_CANCELLED:
			res = ctx.getString(R.string.cancelled);
			break;
		case ES_OSIDE_BUSY:
			res = ctx.getString(R.string.busy);
			break;
		case ES_FAILCODEC:
			res = ctx.getString(R.string.codec_error);
			break;
		case ES_OSIDE_TIMEOUT:
			res = ctx.getString(R.string.no_answer);
			break;
		case ES_OSIDE_DOESNTEXIST:
			res = ctx.getString(R.string.not_allocated);
			break;
		case ES_BTRANSFERRED:
			res = ctx.getString(R.string.transferred_blind);
			break;
		case ES_TRANSFERRED:
			res = ctx.getString(R.string.transferred_superv);
			break;
		case ES_UNKNOWN:
			res = ctx.getString(R.string.failed);
			break;
		}

		return res;
	}

	// put channel on hold (never manages audio, it's the job of setCallGroup() ..)
	// hold state can't be changed once it is locked
	// thread : NETWORK
	public void putChannelOnHold(boolean state)
	{
		// hold state not changed or hold state locked, nothing to do
		if (_held == state || (_state != CONNECTED || isHoldStateLocked()))
		{
			return;
		}

		char c = '0';
		if (state)
		{
			c = '1';
		}

		if (c == '1')
		{
			Log.d(TAG, getDisplay(true) + " : putChannelOnHold(true)");
		}
		else
		{
			Log.d(TAG, getDisplay(true) + " : putChannelOnHold(false)");
		}

		// Only a connected, unlocked call whose state really changes gets here. _held is updated
		// before the stack is asked to hold or retrieve.
		_held = state;

		if (_held)
		{
			SipStackWrapper.getInstance().holdCall(this);
		}
		else
		{
			SipStackWrapper.getInstance().retrieveCall(this);
		}
	}

	private void dispatchState(int state)
	{
		synchronized (_listeners)
		{
			for (Listener l : _listeners)
			{
				dispatchState(l, state);
			}
		}
	}

	private void dispatchState(Listener l, int state)
	{
		switch (_state)
		{
			case INIT:
				break;
			case DIALOUT:
				l.onCalling(this);
				break;
			case RINGING:
				l.onRingingBack(this);
				break;
			case DIALIN:
				l.onRinging(this);
				break;
			case CONNECTED:
				l.onCallEstablished(this);
				break;
			case TERMINATED:
				l.onCallEnded(this);
				break;
			default:
				Log.d(TAG, "dispatchState: unknown _state=" + _state + " state=" + state);
				break;
		}
	}

	// register a listener and send it the current state
	public void registerListener(Listener l)
	{
		synchronized (_listeners)
		{
			if (l == null)
			{
				return;
			}
			if (!_listeners.contains(l))
			{
				_listeners.add(l);
			}
			try
			{
				// The current state is sent right away, even to a listener already registered.
				// Errors are only logged.
				dispatchState(l, _state);
			}
			catch (Throwable e)
			{
				Log.e(TAG, "registerListener()", e);
			}
		}
	}

	public void unregisterListener(Listener l)
	{
		synchronized (_listeners)
		{
			_listeners.remove(l);
		}
	}
	
	public String getCodecString()
	{
		// 112 and 113 are dynamic payload numbers mapped here to iLBC frame modes. Any other value
		// shows "???".
		switch (_jscCall.getCodec())
		{
			case JSC_Config.CODEC_PCMU:
				return "PCMU";
			case JSC_Config.CODEC_PCMA:
				return "PCMA";
			case JSC_Config.CODEC_GSM:
				return "GSM";
			case JSC_Config.CODEC_G729:
				return "G729";
			case JSC_Config.CODEC_G723:
				return "G723";
			case JSC_Config.CODEC_G722:
				return "G722";
			case JSC_Config.CODEC_ILBC_20:
				return "ILBC_20";
			case JSC_Config.CODEC_ILBC_30:
				return "ILBC_30";
			default:
				return "???";
		}
	}

	public int getDirection()
	{
		return _direction;
	}

	public Object getCodecContext()
	{
		return _codecContext;
	}

	// get privately stored number of PCM frames per pdu
	public int getPdu()
	{
		return _pdu;
	}


	/**
	 * Every callback defaults to onChanged. onCalling, onRinging and onChanged are
	 * package-private, so only subclasses in this package can override them.
	 */
	public static class Listener
	{
		void onCalling(SipCall c)
		{
			onChanged(c);
		}
		
		public void onRingingBack(SipCall c)
		{
			onChanged(c);
		}

		void onRinging(SipCall c)
		{
			onChanged(c);
		}

		public void onCallEstablished(SipCall c)
		{
			onChanged(c);
		}

		public void onCallEnded(SipCall c)
		{
			onChanged(c);
		}

		void onChanged(SipCall c)
		{
			Log.d(TAG, "onChanged call=" + c);
		}
	}
}
