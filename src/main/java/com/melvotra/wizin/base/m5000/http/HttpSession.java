/*
 * Keeps one TCP session for a MsgFragment or PaFragment parent. open() connects on a SenderThread,
 * which reports the result through connectCallBackResult. run() is the listener loop and hands
 * each chunk read to the parent's processReceivedPacket. send() queues chained HttpSender threads
 * so writes go out in call order. The binary-transfer fields are only stored here for callers to
 * read and update.
 */
package com.melvotra.wizin.base.m5000.http;

import android.util.Log;

import com.melvotra.wizin.base.m5000.MsgFragment;
import com.melvotra.wizin.base.m5000.PaFragment;

import java.net.Socket;

public class HttpSession extends Thread {
	private static final String TAG = "HttpSession";
	
	private Socket _sock = null;
	private boolean _active = true;			// dialog active mode

	/**
	 * Only a MsgFragment or PaFragment parent gets callbacks and packets; any other type is
	 * silently ignored.
	 */
	private Object _parent = null;
	
	private boolean _transferModeBinary = false;
	private long _binarySize = 0L;
	private long _binaryPos = 0L;
	private HttpSender _lastSender = null;	// packets are written one after the other, in order

	public HttpSession(Object parent) {
		_parent = parent;
		_sock = new Socket();
	}

	public void open(String serverAddr, int serverPort) {
		new SenderThread(this, _sock, serverAddr, serverPort).start();
	}
	
	void connectCallBackResult(int status) {
		if(_parent instanceof MsgFragment){
			((MsgFragment) _parent).connectCallBackResult(status);
		}else
			if(_parent instanceof PaFragment){
				((PaFragment) _parent).connectCallBackResult(status);
			}
	}

	@Override
	public void run() {
		// The same buffer is reused for every read, so the parent must use the first b_len bytes
		// before it returns; the next read overwrites them.
		byte[] b = new byte[3501];
		int b_len;

		// The loop only runs while the socket is connected, so if the session is started before
		// the connect completes, run() returns at once.
		while(_active && _sock != null && _sock.isConnected()) {
			try {
				b_len = _sock.getInputStream().read(b);

				if(b_len == -1) {
					// Reading from a disconnected socket does not throw an Exception and returns with -1 instead.
					stopMe();
					break;
				} else {
					if(_parent instanceof MsgFragment){
						((MsgFragment) _parent).processReceivedPacket(b, b_len);
					}else
						if(_parent instanceof PaFragment){
							((PaFragment) _parent).processReceivedPacket(b, b_len);
						}
				}
			} catch (Exception e) {
				Log.v(TAG, "Listener Thread error: " + e);
				// A read error ends the loop without closing the socket; close() does that.
				_active = false;
			}
		}
	}
	
	private void stopMe() {
		try {
			// try to close socket
			if (_sock != null) {
				if(_sock.isConnected()) {
					_sock.close();
				}
				_active = false;
			}
		} catch (Exception e) {
			Log.v(TAG, "Http socket closing error=" + e);
		}
	}

	/**
	 * Synchronized so _lastSender is chained in call order; each sender joins the previous one
	 * before writing. When the socket is not connected, the packet is dropped without notice.
	 */
	public synchronized void send(byte[] b) {
		if(_sock != null && _sock.isConnected()) {
			_lastSender = new HttpSender(_sock, b, _lastSender);
			_lastSender.start();
		}
	}

	public void close() {
		stopMe();
	}

	public boolean isTransferModeBinary() {
		return _transferModeBinary;
	}

	public void setTransferModeBinary() {
		_transferModeBinary = true;
	}

	public long getBinarySize() {
		return _binarySize;
	}

	public void setBinarySize(long size) {
		_binarySize = size;
	}

	public long getBinaryPos() {
		return _binaryPos;
	}

	public void setBinaryPos(long binaryPos) {
		_binaryPos = binaryPos;
	}
}
