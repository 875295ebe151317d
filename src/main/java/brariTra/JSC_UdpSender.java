package brariTra;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * ===========================================================================================================<br>
 * This thread sends one packet over UDP.<br>
 * ===========================================================================================================<br>
 */
public class JSC_UdpSender extends Thread {
	/** Our socket */
	private DatagramSocket _sock = null;	
	/** Packet to send */
	private DatagramPacket _paq = null;	
	/** Main */
	private JSC_Main _main = null;	
	
	/**
	 * Constructor.<br>
	 * 
	 * @param sock socket to use
	 * @param paq paquet to send
	 * @param main main object
	 */
	protected JSC_UdpSender(DatagramSocket sock, DatagramPacket paq, JSC_Main main) {
		_sock = sock;
		_paq = paq;
		_main = main;
	}
	
	/** {@inheritDoc} */
	@Override
    public void run() {
    	try { 
    		// Each packet gets its own thread, so packets started close together may leave in any
    		// order.
    		_sock.send(_paq);
    	} catch (Exception e) {
			// A send failure is only logged, with both ends. The caller gets no signal.
			_main.flog("TX: JSC_UdpSender.exception : Err="+e+
					"  local="+_sock.getLocalAddress()+":"+_sock.getLocalPort()+
					"  remote="+_paq.getAddress()+":"+_paq.getPort()+
					"  paqSock="+_paq.getSocketAddress()); 
    	}
    }

}
