/*
 * Shows one call at a time and keeps its controls in step with LineManager. resetFromStatus picks
 * the incoming call, else the outgoing call, else the first call of the listened or saved group,
 * and rebuilds labels and button visibility from it. LineManager and SipCall callbacks arrive on
 * the network thread and only post _reset or a toast to _handler. Reads and actions on line state
 * run under SipStackWrapper.DATA_LOCK. onResume must run first: it registers with LineManager and
 * sets _active, without which resetFromStatus does nothing; onPause undoes both and stops the
 * one-second duration tick.
 */
package com.melvotra.wizin.base.ui.call;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvotra.wizin.base.R;
import com.melvotra.wizin.base.core.AppContext;
import com.melvotra.wizin.base.sip.LineManager;
import com.melvotra.wizin.base.sip.SipCall;
import com.melvotra.wizin.base.sip.SipCallGroup;
import com.melvotra.wizin.base.sip.SipStackWrapper;
import com.melvotra.wizin.base.ui.MainActivity;

/**
 * In-call screen: the incoming, outgoing or listened call, with answer/reject, hang up, hold, mute, DTMF and lines.
 */
public class CallFragment extends Fragment implements LineManager.Listener, View.OnClickListener {
	private static final String TAG = "CallFragment";
	/**
	 * Keypad order; key i gets the single character at index i as both text and tag, giving 12
	 * keys.
	 */
	private static final String DIGITS = "123456789*0#";

	// true when ManagerFragment sits beside this fragment
	private static boolean _hasRightFrag = false;

	public interface Listener {
		void onNoShowableCall();
		void onNoMoreCall();
	}

	public interface onOpenLinesClickListener {
		void onOpenLinesClick();
	}

	private Listener _listener = null;
	private onOpenLinesClickListener _linesListener = null;
	private SipStackWrapper _sipstack = null;
	private final Handler _handler = new Handler();
	private boolean _active = false;
	private boolean _muted = false;
	private int _empty = 0; // 0: a call is shown, 1: no showable call, 2: no call
	private SipCall _call = null;
	private SipCallGroup _group = null;

	private TextView _display, _state, _duration;
	private Button _answer, _reject, _hangup, _hold, _mute, _dtmf, _lines;
	private View _keypad;

	/**
	 * Posted by every callback, so one posted refresh reruns resetFromStatus off the network
	 * thread.
	 */
	private final Runnable _reset = new Runnable() {
		public void run() {
			resetFromStatus();
		}
	};

	/**
	 * Re-posts itself every 1000 ms, so the duration refreshes each second until onPause removes
	 * it.
	 */
	private final Runnable _tick = new Runnable() {
		public void run() {
			updateDuration();
			_handler.postDelayed(this, 1000);
		}
	};

	// state changes of the call shown (thread : NETWORK)
	private final SipCall.Listener _callListener = new SipCall.Listener() {
		// Only the call last passed to setCall has this listener registered.
		@Override
		public void onRingingBack(SipCall c) {
			_handler.post(_reset);
		}

		@Override
		public void onCallEstablished(SipCall c) {
			_handler.post(_reset);
		}

		@Override
		public void onCallEnded(SipCall c) {
			_handler.post(_reset);
		}
	};

	public static boolean hasRightFrag() {
		return _hasRightFrag;
	}

	public void setListener(Listener l) {
		_listener = l;
	}

	public void setOnOpenLinesClickListener(onOpenLinesClickListener l) {
		_linesListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.call_fragment, container, false);
		Log.v(TAG, "onCreateView()");

		_display = (TextView) v.findViewById(R.id.call_display);
		_state = (TextView) v.findViewById(R.id.call_state);
		_duration = (TextView) v.findViewById(R.id.call_duration);
		_answer = (Button) v.findViewById(R.id.call_answer);
		_reject = (Button) v.findViewById(R.id.call_reject);
		_hangup = (Button) v.findViewById(R.id.call_hangup);
		_hold = (Button) v.findViewById(R.id.call_hold);
		_mute = (Button) v.findViewById(R.id.call_mute);
		_dtmf = (Button) v.findViewById(R.id.call_dtmf);
		_lines = (Button) v.findViewById(R.id.call_lines);
		for (Button b : new Button[] {_answer, _reject, _hangup, _hold, _mute, _dtmf, _lines}) {
			b.setOnClickListener(this);
		}

		// keypad keys carry their digit as tag
		GridLayout grid = (GridLayout) v.findViewById(R.id.call_keypad);
		// The tag is what onClick uses to tell keypad keys from the other buttons.
		for (int i = 0; i < DIGITS.length(); i++) {
			Button b = new Button(getActivity());
			b.setText(DIGITS.substring(i, i + 1));
			b.setTag(DIGITS.substring(i, i + 1));
			b.setOnClickListener(this);
			grid.addView(b);
		}
		_keypad = grid;

		// call_layout holds manager_fragment on large screens (layout-large). Set here, because
		// ManagerFragment asks while the same layout is being inflated.
		_hasRightFrag = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
		_sipstack = SipStackWrapper.getInstance();
		return v;
	}

	@Override
	public void onResume() {
		// Calls that reached TERMINATED while no screen treated removed calls are removed and
		// announced now, before listening, so they are not shown as current.
		synchronized (SipStackWrapper.DATA_LOCK) {
			super.onResume();
			Log.v(TAG, "onResume()");
			LineManager lm = _sipstack.getLineManager();

			// calls ended while no screen treated removed calls
			for (SipCall sc : lm.getCallsByState(SipCall.TERMINATED)) {
				lm.removeCall(sc);
				Toast.makeText(AppContext.get(), sc.getRemovedCallMsg(), Toast.LENGTH_LONG).show();
			}

			lm.registerListener(this);
			// _active must be set before resetFromStatus, which returns early otherwise; _empty is
			// cleared so the listener is told again about an empty state.
			_active = true;
			_empty = 0;
			resetFromStatus();
		}
		_handler.post(_tick);
	}

	@Override
	public void onPause() {
		synchronized (SipStackWrapper.DATA_LOCK) {
			super.onPause();
			Log.v(TAG, "onPause()");
			// Clearing _active makes any _reset still queued do nothing; setCall(null) drops the
			// call listener.
			_active = false;
			_sipstack.getLineManager().unregisterListener(this);
			setCall(null);
		}
		_handler.removeCallbacks(_tick);
		_handler.removeCallbacks(_reset);
	}

	// re-read the line state and rebuild the view
	// thread : UI
	public void resetFromStatus() {
		synchronized (SipStackWrapper.DATA_LOCK) {
			if (!_active) {
				return;
			}
			LineManager lm = _sipstack.getLineManager();

			// incoming call first, then outgoing call, then the listened (or held by us) group
			SipCall sc = lm.getIncomingCall();
			if (sc == null) {
				sc = lm.getOutgoingCall();
			}
			SipCallGroup scg = lm.getListenedGroup();
			if (scg == null) {
				scg = lm.getSavedGroup();
			}
			// With no incoming or outgoing call, the first call of the group stands for the whole
			// line.
			if (sc == null && scg != null) {
				sc = scg.getCalls().get(0);
			}

			// setCall clears _group when the call changes, so _group is set again below from the
			// chosen call.
			setCall(sc);
			getView().setVisibility(sc == null ? View.INVISIBLE : View.VISIBLE);
			if (sc == null) {
				// tell the listener once per change of emptiness
				int empty = lm.isThereUnterminatedCall() ? 1 : 2;
				// _empty only changes when a listener exists. Example: no call shown but one
				// unterminated gives 1 and onNoShowableCall; later resets with 1 do nothing; once
				// all calls end, 2 gives onNoMoreCall.
				if (_listener != null && empty != _empty) {
					_empty = empty;
					if (empty == 1) {
						_listener.onNoShowableCall();
					} else {
						_listener.onNoMoreCall();
					}
				}
				return;
			}
			_empty = 0;

			_group = sc.getCallGroup();
			boolean incoming = sc == lm.getIncomingCall();
			// Hold, mute and DTMF are only offered on a CONNECTED call; otherwise the keypad is
			// also hidden.
			boolean connected = sc.getState() == SipCall.CONNECTED;
			boolean held = _group != null && _group.isHeld();

			// A conference shows the label string followed by each participant's display, joined
			// by ", ".
			if (_group != null && _group.isConference()) {
				_display.setText(getString(R.string.config) + ' ' + _group.generateConfLookupString());
			} else {
				_display.setText(sc.getFullDisplay());
			}
			_state.setText(stateText(sc, held));
			show(_answer, incoming);
			show(_reject, incoming);
			show(_hangup, !incoming);
			show(_hold, connected);
			_hold.setText(held ? R.string.call_resume : R.string.call_hold);
			show(_mute, connected);
			_mute.setText(_muted ? R.string.call_unmute : R.string.call_mute);
			show(_dtmf, connected);
			if (!connected) {
				show(_keypad, false);
			}
			// The lines button only shows when a lines listener was set.
			show(_lines, _linesListener != null);
			updateDuration();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Lines needs no line state, so it is handled outside the lock and skips the refresh.
		if (id == R.id.call_lines) {
			if (_linesListener != null) {
				_linesListener.onOpenLinesClick();
			}
			return;
		}

		synchronized (SipStackWrapper.DATA_LOCK) {
			LineManager lm = _sipstack.getLineManager();
			// Keypad keys are the only views tagged in onCreateView, so a tag means a digit.
			if (v.getTag() != null) {
				sendDtmf((String) v.getTag());
			} else if (id == R.id.call_answer) {
				_sipstack.acceptCall(_call);
			} else if (id == R.id.call_reject) {
				_sipstack.rejectCall(_call);
			} else if (id == R.id.call_hangup) {
				// When the setting asks for it, a DTMF 0 goes to the group's connected calls
				// before they are closed.
				if (MainActivity.isGoodByeDtmf0()) {
					sendDtmf("0");
				}
				for (SipCall c : _group.getCalls()) {
					_sipstack.closeCall(c);
				}
			} else if (id == R.id.call_hold) {
				// hold keeps the group as saved group so that it stays shown
				if (_group.isHeld()) {
					lm.listenGroup(_group);
				} else {
					lm.setSavedGroup(_group);
					lm.listenGroup(null);
				}
			} else if (id == R.id.call_mute) {
				// Mute is tracked here only; the audio devices are muted for every call, not just
				// this group.
				_muted = !_muted;
				MainActivity.getAudioDevices().setMute(_muted);
			} else if (id == R.id.call_dtmf) {
				show(_keypad, _keypad.getVisibility() != View.VISIBLE);
			}
		}
		// Refreshes labels and visibility after any action, e.g. Hold becomes Resume once the
		// group is held.
		resetFromStatus();
	}

	// LineManager.Listener (thread : NETWORK)

	@Override
	public void onRemoveCall(final SipCall sc) {
		// The removed call's message is shown as a short toast, then the screen picks its next
		// call.
		_handler.post(new Runnable() {
			public void run() {
				Toast.makeText(AppContext.get(), sc.getRemovedCallMsg(), Toast.LENGTH_SHORT).show();
				resetFromStatus();
			}
		});
	}

	@Override
	public boolean doesTreatRemovedCalls() {
		// Returning true tells LineManager this screen announces removed calls, so SipService need
		// not post them.
		return true;
	}

	@Override
	public void onRemoveGroup(SipCallGroup scg) {
		_handler.post(_reset);
	}

	@Override
	public void onAddGroup(SipCallGroup scg) {
		_handler.post(_reset);
	}

	@Override
	public void onListenGroup(SipCallGroup scg) {
		_handler.post(_reset);
	}

	@Override
	public void onHoldGroup(SipCallGroup scg) {
		_handler.post(_reset);
	}

	// private

	// follow the state of the call shown
	private void setCall(SipCall sc) {
		// Re-registering the same call would add a second listener, so an unchanged call is left
		// as is.
		if (sc == _call) {
			return;
		}
		if (_call != null) {
			_call.unregisterListener(_callListener);
		}
		_call = sc;
		_group = null;
		if (_call != null) {
			_call.registerListener(_callListener);
		}
	}

	// to every connected call of the group shown
	private void sendDtmf(String digits) {
		for (SipCall c : _group.getCalls()) {
			if (c.getState() != SipCall.CONNECTED) {
				continue;
			}
			// The stack setting chooses between in-band RFC 2833 events and SIP messages, for
			// every call alike.
			if (_sipstack.isRfc2833()) {
				c.sendDtmfRfc2833(digits);
			} else {
				_sipstack.sendDtmfViaSip(c, digits);
			}
		}
	}

	private String stateText(SipCall sc, boolean held) {
		switch (sc.getState()) {
		case 0:
		case 1: // dialing out
			return getString(R.string.call_calling);
		case 2: // ringing back
			return getString(R.string.call_ringing);
		case 3: // dialing in
			return getString(R.string.call_incoming);
		case SipCall.CONNECTED:
			// A connected call shows on hold or in call from its group's hold state; states past
			// CONNECTED use the call's own ended text.
			return getString(held ? R.string.call_on_hold : R.string.in_call);
		default:
			return sc.getTerminatedCallStateAsString();
		}
	}

	private void updateDuration() {
		SipCall sc = _call;
		if (sc != null && sc.getState() == SipCall.CONNECTED) {
			// Elapsed milliseconds since the call's base time become whole seconds, e.g. 125000 ms
			// gives 125 and shows as 02:05.
			_duration.setText(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - sc.getBaseTime()) / 1000));
		} else {
			_duration.setText("");
		}
	}

	private static void show(View v, boolean visible) {
		// GONE rather than INVISIBLE, so hidden buttons take no room in the layout.
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
