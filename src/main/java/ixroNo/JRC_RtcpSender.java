/*
 * Sends RTCP datagrams to a fixed remote host and port over the session's RTCP socket. Each send
 * runs on a new short-lived thread, so the caller never waits on name lookup or the socket, and
 * any failure is silently dropped.
 */
package ixroNo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class JRC_RtcpSender {
	private String _remoteAddress = null;
	private int _remotePort = 0;
	private DatagramSocket _sock;

	protected JRC_RtcpSender(DatagramSocket sock, String remoteAddress, int remotePort) {
		_sock = sock;
		_remoteAddress = remoteAddress;
		_remotePort = remotePort;
	}

	protected void send(byte[] data) {
		Thread t = new Thread() {
			public void run() {
				DatagramPacket paq = new DatagramPacket(data, data.length);
				try {
					InetAddress addr = InetAddress.getByName(_remoteAddress);
					paq.setAddress(addr);
					paq.setPort(_remotePort);
					_sock.send(paq);
				} catch (Exception ex) {
				}
			}
		};
		t.start();
	}
}
