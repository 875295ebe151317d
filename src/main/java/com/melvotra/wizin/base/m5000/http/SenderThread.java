/*
 * Connects the session's socket off the calling thread and reports the outcome to the session: -1
 * when the connect fails for any reason, including an unresolvable address or a timeout, and 0
 * when it succeeds.
 */
package com.melvotra.wizin.base.m5000.http;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

class SenderThread extends Thread {
	private static final String TAG = "HttpSenderThread";

	private HttpSession _parent = null;
	private Socket _sock = null;
	private String _serverAddress = null;
	private int _serverPort = -1;

	SenderThread(HttpSession parent, Socket sock, String serverAddr, int serverPort) {
		_parent = parent;
		_sock = sock;
		_serverAddress = serverAddr;
		_serverPort = serverPort;
	}
	@Override
	public void run() {
		// Blocking operation here
		try {
			InetSocketAddress sockAddr = new InetSocketAddress(_serverAddress, _serverPort);
			// The timeout is in milliseconds, so the connect waits at most three seconds.
			_sock.connect(sockAddr, 3000);
		} catch (Exception e) {
			Log.v(TAG, "XXXX Socket connection failed: " + e);
			_parent.connectCallBackResult(-1);
			return;
		}
		// tell the parent that step is completed
		_parent.connectCallBackResult(0);
	}
}
