package com.melvotra.wizin.base.m5000.http;

import android.util.Log;

import java.net.Socket;

/**
 * Writes one byte array to the socket on its own thread so the caller never blocks, once the
 * session's previous packet is written. Errors are only logged.
 */
public class HttpSender extends Thread {
	private static final String TAG = "HttpSender";

	private Socket _sock = null;
	private byte[] _b = null;
	private Thread _prev = null;	// sender of the session's previous packet
	
	HttpSender(Socket sock, byte[] b, Thread prev) {
		_sock = sock;
		_b = b;
		_prev = prev;
	}

	@Override
	public void run() {
		try {
			if (_prev != null)
				_prev.join();
			_prev = null;
			_sock.getOutputStream().write(_b);
		} catch (Exception e) {
			Log.d(TAG, "HTTP socket write error=" + e);
		}
	}
}
