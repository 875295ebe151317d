/*
 * Holds the settings of one RTP session and owns its workers. open binds RTP on the local port and
 * RTCP on the next port, then starts both receivers and the paced sender; close sends an RTCP BYE
 * and shuts them down. Outgoing media and DTMF are framed here with one shared sequence counter, a
 * timestamp derived from it and a fixed SSRC, optionally SRTP-encrypted. Incoming packets return
 * through processRtpEvent and processRtcpEvent to the callback. Codec, ptime and addresses must be
 * set before open.
 */
package ixroNo;

import brariTra.JSC_Aes;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class JRC_Session {
	public static final int EVT_MEDIA = 0;
	public static final int EVT_DTMF = 1;
	public static final int EVT_RTCP = 2;
	public static final int EVT_LOG = 3;
	private int _codec = 8;
	/**
	 * Written into outgoing media headers and matched against incoming payload types to select
	 * EVT_MEDIA.
	 */
	private int _payloadType = 8;
	private int _rfc2833Payload = 97;
	/**
	 * Packet duration in milliseconds; it also sets sender pacing, receiver queue limits and the
	 * timestamp step of 8 per millisecond.
	 */
	private int _ptime = 20;
	private String _localAddress = null;
	private int _localPort = 0;
	private String _remoteAddress = "127.0.0.1";
	private int _remotePort = 0;
	/**
	 * Media bytes copied into each outgoing packet; zero until open runs.
	 */
	private int _pdu = 0;
	private DatagramSocket _rtpSock = null;
	private DatagramSocket _rtcpSock = null;
	private JRC_RtpReceiver _rtpReceiver = null;
	private JRC_RtcpReceiver _rtcpReceiver = null;
	private JRC_RtpSender _rtpSender = null;
	private JRC_RtcpSender _rtcpSender = null;
	private int _txSeqNum = 0;
	private byte[] _txSsrc = new byte[4];
	/**
	 * End bit of the previous DTMF packet, so that repeated end packets report only one key.
	 */
	private boolean _previousEnd = false;
	private JRC_RtpCallBack _callBackObject = null;
	private Object _reference = null;
	private JSC_Aes _aesTx = null;
	private JSC_Aes _aesRx = null;

	public JRC_Session(JRC_RtpCallBack callBackObject, Object reference) {
		_callBackObject = callBackObject;
		_reference = reference;
		// The SSRC is 0x0a followed by the low 24 bits of this object's hash code.
		_txSsrc[0] = 0xa;
		_txSsrc[1] = (byte) ((hashCode() & 0xff0000) >> 16);
		_txSsrc[2] = (byte) ((hashCode() & 0xff00) >> 8);
		_txSsrc[3] = (byte) (hashCode() & 0xff);
	}

	// Media bytes per packet for the codec's payload type; unknown codecs keep the previous value
	private void determinatePDU() {
		switch (_codec) {
			case 0:
			case 8:
			// For example, codec 8 at ptime 20 gives 160 bytes, and codec 18 gives 20.
			case 9: _pdu = _ptime * 8; break;
			case 18: _pdu = _ptime; break;
			case 112: _pdu = 38; break;
			case 113: _pdu = 50; break;
		}
	}

	public void close() {
		sendRtcpGoodBye();
		if (_rtpReceiver != null) { _rtpReceiver.stopIt(); }
		if (_rtcpReceiver != null) { _rtcpReceiver.stopIt(); }
		if (_rtpSender != null) { _rtpSender.stopIt(); }
		// Closing the sockets makes the blocked receive calls throw, which ends both receiver
		// loops.
		if (_rtpSock != null) { _rtpSock.close(); }
		if (_rtcpSock != null) { _rtcpSock.close(); }
		// A closed socket frees its port once its receiver has left receive, so open can bind it again.
		try {
			if (_rtpReceiver != null) { _rtpReceiver.join(); }
			if (_rtcpReceiver != null) { _rtcpReceiver.join(); }
		} catch (InterruptedException ex) {}
	}

	public JSC_Aes getAesRx() {
		return _aesRx;
	}

	public JSC_Aes getAesTx() {
		return _aesTx;
	}

	protected int getPtime() {
		return _ptime;
	}

	public void open() {
		determinatePDU();
		try {
			if (_localAddress != null) {
				InetAddress localAddr = InetAddress.getByName(_localAddress);
				_rtpSock = new DatagramSocket(_localPort, localAddr);
				_rtcpSock = new DatagramSocket(_localPort + 1, localAddr);
			}
			else {
				_rtpSock = new DatagramSocket(_localPort);
				_rtcpSock = new DatagramSocket(_localPort + 1);
			}
		} catch (Exception ex) { processRtpLog("open: " + ex); }
		
		_rtpReceiver = new JRC_RtpReceiver(_rtpSock, this);
		_rtpReceiver.start();
		_rtcpReceiver = new JRC_RtcpReceiver(_rtcpSock, this);
		_rtcpReceiver.start();
		_rtpSender = new JRC_RtpSender(_rtpSock, _ptime, _remoteAddress, _remotePort);
		_rtpSender.start();
		// RTCP goes to the remote RTP port plus one.
		_rtcpSender = new JRC_RtcpSender(_rtcpSock, _remoteAddress, _remotePort + 1);
	}

	protected void processRtcpEvent(DatagramPacket paq) {
		if (_callBackObject != null) {
			int len = paq.getLength();
			if (len <= 12) { return; }
			// The array is the receiver's reused buffer and may hold bytes beyond len, so the
			// callback must copy whatever it keeps.
			_callBackObject.processRtpCallBack(EVT_RTCP, _reference, null, len, paq.getData());
		}
	}

	protected void processRtpEvent(JRC_RtpReceiver.RtpBloc bloc) {
		if (_callBackObject != null) {
			if (bloc._len <= 0) { return; }
			if (bloc._payload == _payloadType) {
				_callBackObject.processRtpCallBack(EVT_MEDIA, _reference, bloc._seqNum, bloc._len, bloc._data); }
			else if (bloc._payload == _rfc2833Payload) {
				// Telephone-event payload: byte 0 is the event number and the high bit of byte 1
				// is the end flag.
				if (bloc._data == null || bloc._data.length < 2) { return; }
				// A key is reported only for an end packet that follows one without the end flag:
				// event 10 becomes "*", 11 becomes "#", and 5 stays "5".
				boolean end = !_previousEnd && (bloc._data[1] & 0x80) == 0x80;
				if (end) {
					int dtmf = bloc._data[0] & 0xff;
					String key = dtmf + "";
					if (dtmf == 10) { key = "*"; }
					else if (dtmf == 11) { key = "#"; }
					_callBackObject.processRtpCallBack(EVT_DTMF, _reference, key, null, null);
				}
				_previousEnd = (bloc._data[1] & 0x80) == 0x80;
			}
		}
	}

	protected void processRtpLog(String log) {
		_callBackObject.processRtpCallBack(EVT_LOG, _reference, log, null, null);
	}

	public void sendDtmf(String dtmf) {
		if (_rfc2833Payload < 96) { return; }
		ArrayList<byte[]> dataList = new ArrayList<byte[]>();
		String key = dtmf;
		if (dtmf.equals("*")) { key = "10"; }
		else if (dtmf.equals("#")) { key = "11"; }
		// One timestamp marks the start of the whole event; for example, sequence 100 at ptime 20
		// gives 16000.
		long timestamp = _txSeqNum * _ptime * 8;
		int accumulative = 0;
		// Builds five packets with consecutive sequence numbers; duration rises 0, 240, 480, 720,
		// 960, and only the fifth has the end bit set.
		for (int c = 0; c <= 4; c++) {
			byte[] data = new byte[16];
			data[0] = (byte) 0x80;
			data[1] = (byte) (_rfc2833Payload & 0xff);
			data[2] = (byte) ((_txSeqNum & 0xff00) >> 8 & 0xff);
			data[3] = (byte) (_txSeqNum & 0xff);
			_txSeqNum++;
			data[4] = (byte) ((timestamp & 0xff000000) >> 24 & 0xff);
			data[5] = (byte) ((timestamp & 0xff0000) >> 16 & 0xff);
			data[6] = (byte) ((timestamp & 0xff00) >> 8 & 0xff);
			data[7] = (byte) (timestamp & 0xff);
			data[8] = _txSsrc[0];
			data[9] = _txSsrc[1];
			data[10] = _txSsrc[2];
			data[11] = _txSsrc[3];
			// Only "*", "#" or a number from -128 to 127 parses; anything else throws
			// NumberFormatException.
			data[12] = Byte.parseByte(key);
			if (c == 4) { data[13] = (byte) 0x80; }
			else { data[13] = 0; }
			data[14] = (byte) ((accumulative & 0xff00) >> 8 & 0xff);
			data[15] = (byte) (accumulative & 0xff);
			accumulative += 240;
			if (_aesTx != null) { data = _aesTx.srtpEncrypt(data); }
			dataList.add(data);
		}
		// The sender then drops any media still queued.
		_rtpSender.sendDtmf(dataList);
	}

	public void sendMedia(byte[] data) {
		sendMedia(data, false);
	}

	public void sendMedia(byte[] data, boolean sendNow) {
		if (data == null || data.length <= 0) { return; }
		// Does nothing before open has created the sender and socket.
		if (_rtpSender == null || _rtpSock == null) { return; }
		byte[] dataMedia = new byte[_pdu + 12];
		dataMedia[0] = (byte) 0x80;
		dataMedia[1] = (byte) (_payloadType & 0xff);
		dataMedia[2] = (byte) ((_txSeqNum & 0xff00) >> 8 & 0xff);
		dataMedia[3] = (byte) (_txSeqNum & 0xff);
		// The timestamp uses the sequence number before the increment: sequence 50 at ptime 20
		// gives 8000.
		long timestamp = _txSeqNum * _ptime * 8;
		dataMedia[4] = (byte) ((timestamp & 0xff000000) >> 24 & 0xff);
		dataMedia[5] = (byte) ((timestamp & 0xff0000) >> 16 & 0xff);
		dataMedia[6] = (byte) ((timestamp & 0xff00) >> 8 & 0xff);
		dataMedia[7] = (byte) (timestamp & 0xff);
		_txSeqNum++;
		dataMedia[8] = _txSsrc[0];
		dataMedia[9] = _txSsrc[1];
		dataMedia[10] = _txSsrc[2];
		dataMedia[11] = _txSsrc[3];
		// data must hold at least _pdu bytes; any extra bytes are ignored.
		System.arraycopy(data, 0, dataMedia, 12, _pdu);
		if (_aesTx != null) { dataMedia = _aesTx.srtpEncrypt(dataMedia); }
		if (sendNow) { _rtpSender.sendNow(dataMedia); }
		else { _rtpSender.sendData(dataMedia); }
	}

	public void sendMediaNow(byte[] data) {
		sendMedia(data, true);
	}

	public void sendRtcp(byte[] data) {
		if (data == null || data.length <= 0) { return; }
		if (_rtpSender == null || _rtpSock == null) { return; }
		_rtcpSender.send(data);
	}

	public void sendRtcpGoodBye() {
		// RTCP BYE: version 2 with one source, packet type 203, a length of one word after the
		// header, then this session's SSRC.
		byte[] data = {(byte) 0x81, (byte) 0xcb, 0, 1, _txSsrc[0], _txSsrc[1],
				_txSsrc[2], _txSsrc[3]};
		sendRtcp(data);
	}

	public void setAesRx(JSC_Aes aesRx) {
		_aesRx = aesRx;
	}

	public void setAesTx(JSC_Aes aesTx) {
		_aesTx = aesTx;
	}

	public void setCodec(int codec) {
		_codec = codec;
	}

	public void setLocalAddress(String localAddress) {
		_localAddress = localAddress;
	}

	public void setLocalPort(int localPort) {
		_localPort = localPort;
	}

	public void setPayloadType(int payloadType) {
		_payloadType = payloadType;
	}

	public void setPtime(int ptime) {
		_ptime = ptime;
	}

	public void setRemoteAddress(String remoteAddress) {
		_remoteAddress = remoteAddress;
	}

	public void setRemotePort(int remotePort) {
		_remotePort = remotePort;
	}

	public void setRfc2833Payload(int rfc2833Payload) {
		_rfc2833Payload = rfc2833Payload;
	}
}
