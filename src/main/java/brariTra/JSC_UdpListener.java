package brariTra;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * ===========================================================================================================<br>
 * This thread receive packet on UDP listen port.<br>
 * ===========================================================================================================<br>
 */
public class JSC_UdpListener extends Thread {
	/** Our socket */
	private DatagramSocket _sock = null;
	/** Control */
	private boolean _active = false;
	/** local IP */
	private String _localIp = null;
	/** local port */
	private int _localPort = -1;
	/** endpoint */
	private JSC_Endpoint _epoint = null;

	/**
	 * This create the listener.<br>
	 * 
	 * @param localIp local IP
	 * @param localPort local port
	 * @param epoint our managing endpoint
	 */
	protected JSC_UdpListener(String localIp, int localPort, JSC_Endpoint epoint) {
		_localIp = localIp;
		_localPort = localPort;
		_epoint = epoint;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		// Datagrams larger than 2048 bytes are cut to 2048 by receive and the excess is lost.
		byte[] data = new byte[2048];
		DatagramPacket paq = new DatagramPacket(data, data.length);
		_active = true;
		try {
			if (_localIp != null) {
				InetAddress localAddr = InetAddress.getByName(_localIp);
				_sock = new DatagramSocket(_localPort, localAddr);
			} else
				_sock = new DatagramSocket(_localPort);
		} catch (Exception e) {
			// On failure the endpoint never gets a socket. Callback code 15 reports it and the
			// thread ends.
			_epoint.getMain().flog("JSC_TcpListener exception on createSSLSocket e=" + e);
			((JSC_SipCallBack)(_epoint.getMain().getCallbackObject())).processClientCallBack(JSC_Main.EVT_LOG, "Create UDP socket failed: "+e, null);
			return;
		}

		// The endpoint gets the bound socket before the first receive.
		_epoint.setUdpSocket(_sock);
		
		/* ========================================================== */
		/*  Set UDP type of service */
		/* ========================================================== */
		if(_epoint.getIpTos() > 0 && _epoint.getIpTos() < 255) {
			try { 
				// Only values 1 to 254 are applied. A failure is only logged and receiving still
				// starts.
				_sock.setTrafficClass(_epoint.getIpTos());
			}
			catch(Exception e) { 
				_epoint.getMain().flog("JSC_UDPListener exception on setTrafficClass "+_epoint.getIpTos()+" err="+e);
			}
		}

		
		/* ========================== */
		/* Loop to wait for incoming  */
		/* UDP paquets.               */
		/* ========================== */
		while (_active) {
			// Receive shrinks the packet length to the last datagram's size. Resetting it restores
			// the full 2048 capacity for the next one.
			paq.setLength(data.length); 
			try {
				_sock.receive(paq);
				// stopMe closes the socket, so a datagram returned after stop is dropped here.
				if (_active == false) return;
				int rxlen = paq.getLength();
				// Empty datagrams are ignored. Only the first rxlen bytes are valid, and the same
				// array is overwritten by the next receive.
				if (_epoint != null && rxlen > 0) _epoint.processReceivedPaquet(paq.getData(), rxlen, paq.getAddress().getHostAddress(), paq.getPort());
			} catch (Exception e) { 
				// Any error ends the loop and the thread, including the one raised when stopMe
				// closes the socket.
				_active = false; 
			}
		}
	}

	/**
	 * Stop the thread and close the socket.<br>
	 */
	protected void stopMe()  {
		// The flag is cleared before closing, so the woken receive exits instead of looping.
		_active = false;
		if(_sock != null) _sock.close();
	}

}
