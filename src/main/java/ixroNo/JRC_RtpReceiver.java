/*
 * Receives RTP on one thread and drains it on another. run reads datagrams, SRTP-decrypts them
 * when the session has a receive key, strips the 12-byte header and queues the payload bytes with
 * payload type and sequence number. The thread started by processPaqBuffer hands queued blocks one
 * at a time to the session, and both threads share _paqBuffer under its own lock.
 */
package ixroNo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;

public class JRC_RtpReceiver extends Thread {
	protected class RtpBloc {
		protected byte[] _data = null;
		protected Integer _len = 0;
		protected int _payload = -1;
		protected Integer _seqNum = -1;

		protected RtpBloc(byte[] data, Integer len, int payload, Integer seqNum) {
			_data = data;
			_len = len;
			_payload = payload;
			_seqNum = seqNum;
		}
	}

	private DatagramSocket _sock = null;
	private JRC_Session _main = null;
	private boolean _isRunning = false;
	private ArrayList<RtpBloc> _paqBuffer = new ArrayList<RtpBloc>();
	private int _maxBuff = 0;
	private int _maxCountDelay = 0;

	protected JRC_RtpReceiver(DatagramSocket sock, JRC_Session main) {
		_sock = sock;
		_main = main;
		// Limits scale with ptime, which must be nonzero: at 20 ms, _maxBuff is 20 packets (400 ms
		// of audio) and _maxCountDelay is 200.
		_maxBuff = 400 / _main.getPtime();
		_maxCountDelay = 4000 / _main.getPtime();
	}

	private void processPaqBuffer() {
		Thread t = new Thread() {
			public void run() {
				int countDelay = 0;
				while (_isRunning) {
					RtpBloc bloc = null;

					int sizeBuff = 0;
					synchronized (_paqBuffer) {
						sizeBuff = _paqBuffer.size();
						if (sizeBuff > 0) {
							bloc = _paqBuffer.remove(0);
							sizeBuff--;
							// countDelay counts drains that leave a backlog and resets only when
							// the queue is flushed, so a lasting backlog is dropped after
							// _maxCountDelay of them.
							if (sizeBuff > 0) {
								countDelay++;
								if (countDelay > _maxCountDelay) {
									countDelay = 0;
									sizeBuff = 0;
									_paqBuffer.clear();
								}
							}
							if (sizeBuff > _maxBuff) {
								countDelay = 0;
								sizeBuff = 0;
								_paqBuffer.clear();
							}
						}
					}
					if (bloc != null) { _main.processRtpEvent(bloc); }

					int timeSleep = 10;
					// Polls faster while packets are waiting, so a backlog catches up.
					if (sizeBuff > 0) { timeSleep = 4; }
					try {Thread.sleep(timeSleep);} catch (Exception ex) {}
				}
			}
		};
		t.start();
	}

	@Override
	public void run() {
		_isRunning = true;
		byte[] dataRx = new byte[512];

		DatagramPacket paq = new DatagramPacket(dataRx, dataRx.length);

		processPaqBuffer();
		while (_isRunning) {
			try {
				_sock.receive(paq);
				Integer len = paq.getLength();
				// New packets are dropped while the queue is within two of _maxBuff.
				if (len > 12 && _paqBuffer.size() < (_maxBuff - 2)) {
					synchronized (_paqBuffer) {
						if (_main.getAesRx() != null) {
							if (len < 42) { continue; }
							byte[] dataPaq = Arrays.copyOfRange(dataRx, 0, len);
							dataPaq = _main.getAesRx().srtpDecrypt(dataPaq);
							if (dataPaq == null) { continue; }
							len = dataPaq.length;
							System.arraycopy(dataPaq, 0, dataRx, 0, len);
						}
						Integer pdu = len - 12;
						byte[] data = new byte[pdu];
						// Payload type is the low seven bits of byte 1, with the marker bit masked
						// off; the sequence number is bytes 2 and 3, big-endian.
						int payload = dataRx[1] & 0x7f;
						Integer seqNum = ((dataRx[2] & 0xff) << 8) + (dataRx[3] & 0xff);
						System.arraycopy(dataRx, 12, data, 0, pdu);
						_paqBuffer.add(new RtpBloc(data, pdu, payload, seqNum));
					}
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
