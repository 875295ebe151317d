/*
 * Runs a thread that blocks on the RTCP socket and passes each received datagram to the session.
 * It stops when stopIt is called or when receive throws, as it does once close shuts the socket.
 */
package ixroNo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class JRC_RtcpReceiver extends Thread {
	private DatagramSocket _sock = null;
	private JRC_Session _main = null;
	private boolean _isRunning = false;

	protected JRC_RtcpReceiver(DatagramSocket sock, JRC_Session main) {
		_sock = sock;
		_main = main;
	}

	@Override
	public void run() {
		_isRunning = true;
		byte[] dataRx = new byte[256];

		DatagramPacket paq = new DatagramPacket(dataRx, dataRx.length);

		while (_isRunning) {
			try {
				_sock.receive(paq);
				if (dataRx.length > 12) {
					_main.processRtcpEvent(paq);
				}
			} catch (Exception ex) {
				_isRunning = false;
			}
		}
	}

	public void stopIt() {
		_isRunning = false;
	}
}
