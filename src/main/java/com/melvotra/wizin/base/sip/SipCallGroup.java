package com.melvotra.wizin.base.sip;

import android.util.Log;

import com.melvotra.wizin.base.audio.AudioDevices;
import com.melvotra.wizin.base.audio.AudioDispatcher;
import com.melvotra.wizin.base.ui.MainActivity;

import brariTra.JSC_Config;

import java.util.ArrayList;
import java.util.List;

/**
* A group of calls heard together (a "line"): one call, or a conference; owns their AudioDispatcher
*/
public class SipCallGroup
{
	// traces
	private static final String TAG = "SipCallGroup";

	// sample rate the audio devices run at, 0 when stopped (shared by all groups)
	private static int _devicesRate = 0;

	// data
	private final List<SipCall> _calls = new ArrayList<SipCall>();
	private boolean _held = true; // a new group is held until LineManager listens to it
	private boolean _been_conf = false;
	private volatile AudioDispatcher _dispatcher = null;
	private int _rate = 8000; // sample rate of _dispatcher
	private final List<Listener> _listeners = new ArrayList<Listener>();

	// listener
	public interface Listener
	{
		void onAddCall(SipCallGroup scg, SipCall sc);

		void onRemoveCall(SipCallGroup scg, SipCall sc);
	}

	SipCallGroup()
	{
		// nothing
	}

	// calls

	boolean isEmpty()
	{
		return _calls.isEmpty();
	}

	boolean isSingleCall()
	{
		return _calls.size() == 1;
	}

	SipCall getFirstCall()
	{
		return _calls.get(0);
	}

	public int nbCalls()
	{
		return _calls.size();
	}

	// returns a copy, callers may move calls while looping
	public synchronized List<SipCall> getCalls()
	{
		return new ArrayList<SipCall>(_calls);
	}

	// thread : NETWORK / UI
	void addCall(SipCall sc)
	{
		synchronized (this)
		{
			_calls.add(sc);
			if (_calls.size() > 1)
			{
				_been_conf = true;
			}
		}
		synchronized (_listeners)
		{
			for (Listener l : _listeners)
			{
				l.onAddCall(this, sc);
			}
		}
	}

	// thread : NETWORK / UI
	void removeCall(SipCall sc)
	{
		synchronized (this)
		{
			_calls.remove(sc);
		}
		synchronized (_listeners)
		{
			for (Listener l : _listeners)
			{
				l.onRemoveCall(this, sc);
			}
		}
	}

	public boolean isConference()
	{
		return _calls.size() > 1;
	}

	public boolean hasBeenAConf()
	{
		return _been_conf;
	}

	// a label for a conference : the participants' displays
	public String generateConfLookupString()
	{
		StringBuilder sb = new StringBuilder();
		for (SipCall sc : getCalls())
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(sc.getDisplay(true));
		}
		return sb.toString();
	}

	// hold state

	public boolean isHeld()
	{
		return _held;
	}

	// a held group gives up the audio devices; conference calls stay retrieved so the conference keeps mixing
	void putOnHold(boolean held)
	{
		_held = held;
		if (!isConference())
		{
			for (SipCall sc : getCalls())
			{
				sc.putChannelOnHold(held);
			}
		}

		AudioDispatcher ad = _dispatcher;
		if (ad == null)
		{
			return;
		}
		if (held)
		{
			ad.unjoinAudioDevices();
		}
		else
		{
			joinAudioDevices(ad);
		}
	}

	// audio

	public AudioDispatcher getAudioDispatcher()
	{
		return _dispatcher;
	}

	// called once the call's RTP session and codec are ready
	// thread : NETWORK
	void addCallInAudioDispatcher(SipCall sc)
	{
		if (_dispatcher == null)
		{
			// G.722 runs at 16 kHz, 2 x 80 samples per 10 ms
			int nbComp = sc.getJSCCall().getCodec() == JSC_Config.CODEC_G722 ? 2 : 1;
			AudioDispatcher ad = new AudioDispatcher();
			ad.resize(sc.getJSCCall().getPtime(), nbComp);
			_rate = nbComp * 8000;
			_dispatcher = ad;
			MainActivity.increaseNbAudioDispatcher();
		}
		_dispatcher.addCall(sc);
		// the dispatcher mixes two calls or more at 8 kHz
		if (_dispatcher.getCallsList().size() > 1)
		{
			_rate = 8000;
		}
		// joining again also resizes the microphone reads to the dispatcher
		if (!_held)
		{
			joinAudioDevices(_dispatcher);
		}
	}

	// called before the call's RTP session is closed
	// thread : NETWORK
	void removeCallFromAudioDispatcher(SipCall sc)
	{
		AudioDispatcher ad = _dispatcher;
		if (ad == null)
		{
			return;
		}
		ad.removeCall(sc);
		if (!ad.isEmpty())
		{
			return;
		}
		ad.unjoinAudioDevices();
		_dispatcher = null;
		MainActivity.decreaseNbAudioDispatcher();
		synchronized (SipCallGroup.class)
		{
			if (MainActivity.getNbAudioDispatcher() == 0 && _devicesRate != 0)
			{
				MainActivity.getAudioDevices().stop();
				_devicesRate = 0;
			}
		}
	}

	// start the audio devices at this group's rate (restart them if they run at another one), then join them
	private void joinAudioDevices(AudioDispatcher ad)
	{
		synchronized (SipCallGroup.class)
		{
			if (_devicesRate != _rate)
			{
				AudioDevices adev = MainActivity.getAudioDevices();
				if (_devicesRate != 0)
				{
					adev.stop();
				}
				Log.d(TAG, "audio devices start rate=" + _rate);
				adev.start(_rate / 1000 * ad.getPtime(), _rate);
				_devicesRate = _rate;
			}
		}
		ad.joinAudioDevices();
	}

	// listeners

	public void registerListener(Listener l)
	{
		synchronized (_listeners)
		{
			if (l == null || _listeners.contains(l))
			{
				return;
			}
			_listeners.add(l);
		}
	}

	public void unregisterListener(Listener l)
	{
		synchronized (_listeners)
		{
			_listeners.remove(l);
		}
	}
}
