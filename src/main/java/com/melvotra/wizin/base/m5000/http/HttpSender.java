package com.melvotra.wizin.base.m5000.http;

import android.util.Log;

import java.net.Socket;

/**
 * Writes one byte array to the socket on its own thread so the caller never blocks. Errors are
 * only logged.
 */
public class HttpSender extends Thread {
	private static final String TAG = "HttpSender";

	private Socket _sock = null;
	private byte[] _b = null;
	
	HttpSender(Socket sock, byte[] b) {
		_sock = sock;
		_b = b;
	}

	@Override
	public void run() {
		try {
			_sock.getOutputStream().write(_b);
		} catch (Exception e) {
			Log.d(TAG, "HTTP socket write error=" + e);
		}
	}
}
