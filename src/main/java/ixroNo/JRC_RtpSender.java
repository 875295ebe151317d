/*
 * Paces outgoing RTP: sendData queues packets and run sends the oldest one every ptime
 * milliseconds, while sendNow sends at once. A DTMF list handed over by sendDtmf takes priority:
 * run sends it with 10 ms spacing, then discards it along with all queued media. A negative remote
 * port suppresses every send.
 */
package ixroNo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

public class JRC_RtpSender extends Thread {
	private static final int OP_ADD_DATA = 0;
	private static final int OP_DELETEFIRST_DATA = 1;
	private static final int OP_GETFIRST_DATA = 2;
	private DatagramSocket _sock = null;
	private int _ptime = 0;
	private String _remoteAddress = null;
	private int _remotePort = 0;
	private boolean _isRunning = false;

	private Vector<byte[]> _msgList = new Vector<byte[]>();
	private ArrayList<byte[]> _dtmfList = new ArrayList<byte[]>();

	protected JRC_RtpSender(DatagramSocket sock, int ptime, String remoteAddress, int remotePort) {
		_sock = sock;
		_ptime = ptime;
		_remoteAddress = remoteAddress;
		_remotePort = remotePort;
	}

	/**
	 * run reads the head and then deletes it in two separate calls; the pair stays consistent
	 * because only run removes entries.
	 */
	private synchronized byte[] msgListOperations(int op, byte[] data) {
		switch (op) {
			case OP_ADD_DATA:
				_msgList.addElement(data);
				break;
			case OP_DELETEFIRST_DATA:
				if (_msgList.size() > 0) { _msgList.removeElementAt(0); }
				break;
			case OP_GETFIRST_DATA:
				if (_msgList.size() > 0) { return _msgList.elementAt(0); }
		}
		return null;
	}

	@Override
	public void run() {
		_isRunning = true;
		int timeSleep = _ptime;
		int sizeList = 0;
		while (_isRunning) {
			int c = 0;
			if (_dtmfList.size() > 0) {
				while (c < _dtmfList.size()) {
					byte[] dataAux = _dtmfList.get(c);
					try {Thread.sleep(10);} catch (Exception ex) {}
					sendNow(dataAux);
					c++;
				}
				_dtmfList.clear();
				_msgList.clear();
				continue;
			}

			// sizeList comes from the previous pass; with more than four packets queued the wait
			// halves, e.g. from 20 ms to 10 ms, to drain the backlog.
			if (sizeList > 4) { timeSleep = _ptime / 2; }
			else { timeSleep = _ptime; }
			try {Thread.sleep(timeSleep);} catch (Exception ex) {}

			sizeList = _msgList.size();
			if (sizeList > 0) {
				sendNow(msgListOperations(OP_GETFIRST_DATA, null));
				msgListOperations(OP_DELETEFIRST_DATA, null);
			}
		}
	}

	protected void sendData(byte[] data) {
		msgListOperations(OP_ADD_DATA, data);
	}

	protected void sendDtmf(ArrayList<byte[]> dataList) {
		// Replaces the list reference, and run picks it up on its next pass.
		_dtmfList = dataList;
	}

	protected void sendNow(byte[] data) {
		if (_remotePort >= 0) {
			DatagramPacket paq = new DatagramPacket(data, data.length);
			try {
				InetAddress addr = InetAddress.getByName(_remoteAddress);
				paq.setAddress(addr);
				paq.setPort(_remotePort);
				_sock.send(paq);
			} catch (Exception ex) {}
		}
	}

	protected void stopIt() {
		_isRunning = false;
	}
}
