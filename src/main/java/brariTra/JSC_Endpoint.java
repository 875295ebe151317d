/*
 * Holds one SIP endpoint's identity and network settings, opens the receiving side of the chosen
 * transport, and carries messages in both directions. The constructor copies settings from the
 * JSC_Main configuration, picks a local IPv4 address and works out the server host and port. It
 * then calls startListener, which starts the UDP, TCP or TLS listener and, if enabled, a multicast
 * discovery listener. Received bytes come back through processReceivedPaquet or
 * processReceivedStream and go on to JSC_Main.processSipMessage. send writes through the socket
 * handed in earlier by setUdpSocket or setTcpLocalSock, and sends nothing while that socket is
 * null. Registration state, namely the CSeq counter, the Via branch and the digest and
 * unregistration flags, is kept here for other classes to read and set.
 */
package brariTra;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSC_Endpoint
{
	private String _e164Alias = null;
	private String _display = null;
	private int _ttl = 30;
	private int _retryRegTimer=3;
	private int _retryRegNb = 2;
	private String _domain = null;
	private String _serverIP =null;
	/**
	 * Defaults to 5060 but is always overwritten in the constructor, either from a ":port" suffix
	 * on the domain or from the configured server SIP port.
	 */
	private int _serverPort =5060;	
	/**
	 * First non-loopback IPv4 address found; stays null if no interface has one, and is then
	 * passed as is to the UDP listener.
	 */
	private String _localAddress =null;
	private int _localPort = 5060;
	/**
	 * Set by getAvailableIpAddress to the name of the interface whose address was picked.
	 */
	private String _localInterface=null;
	private boolean _rfc2833 = false;
	private JSC_Main _main = null;
	private boolean _digestRequest = false;
	private boolean _unregistrationRequest = false;
	/**
	 * Both sockets arrive later through setUdpSocket and setTcpLocalSock; send does nothing on a
	 * transport whose socket is still null.
	 */
	private DatagramSocket _udpLocalSock=null;
	private Socket _tcpLocalSock=null;
	private JSC_UdpListener _udpListener=null;
	private JSC_TcpListener _tcpListener=null;
	private JSC_TlsListener _tlsListener=null;
	private MulticastSocket _discoveryLocalSock=null;
	private JSC_DiscoveryListener _discoveryListener=null;
	private boolean _discoveryAccepted = false;
	private int _protocol = JSC_Config.PROTO_UDP;
	/**
	 * Starts at 1; getCSeqRegister_and_increase hands out the current value and then bumps it, so
	 * successive callers get 1, 2, 3 and so on.
	 */
	private long _cseqRegister = 1;
	private String _voiceMessagingNumber = null;
	private String _registerViaBranch = null;
	private ArrayList<JSC_Config.SipCustomHeader> _customHdrList=null;
	private int _ipTos = 0;
	private String _smsCharset = "UTF-8";
	private int _srtp = JSC_Config.SRTP_NONE;
	/**
	 * Created only when the configured SRTP mode is above zero; otherwise getSecureRandom returns
	 * null.
	 */
	private SecureRandom _secureRandom = null;

	/**
	 * Multicast group and port that the discovery socket joins when discovery is accepted.
	 */
	protected static final String DISCOVERYADDRESS = "224.0.0.84";
	protected static final int DISCOVERYPORT = 25084;
	protected static final String FROMTAG = "m2mjsclient";

		
	/** Reads the endpoint settings from the configuration,
	 * retrieves the network local address,
	 * starts the listener of the configured protocol
	 * and, if Discovery is accepted, the multicast listener
	 */
	protected JSC_Endpoint(JSC_Main jsiMain)
	{
		_main = jsiMain;
		_e164Alias = _main.getConfig().getAlias();
		_display = _main.getConfig().getDisplay();
		
		// Tries the configured interface first; when that setting is null, every interface is
		// scanned.
		_localAddress = getAvailableIpAddress(_main.getConfig().getLocalInterface());
		if ((_localAddress == null) && (_main.getConfig().getLocalInterface()!=null)) // no ip found on desired interface: try default
		{
			_localAddress = getAvailableIpAddress(null);
		}
		
		_localPort = _main.getConfig().getLocalSipPort();
		_serverIP = _main.getConfig().getOutboundProxy();
		_domain = _main.getConfig().getDomain();
		
		// Outbound proxy and domain stand in for each other: if only one is configured, both take
		// that value.
		if ((_serverIP==null) && (_domain!=null)) _serverIP=_domain;
		if ((_serverIP!=null) && (_domain==null)) _domain=_serverIP;
		
		_ttl = _main.getConfig().getTtl();
		_rfc2833 = _main.getConfig().isRfc2833();
		_retryRegTimer = _main.getConfig().getRetryRegTimer();
		_retryRegNb = _main.getConfig().getRetryRegNb();
		
		// A domain of the form "host:5080" gives server port 5080 and domain "host"; the split
		// happens only when the colon is past index 0, and a non-numeric suffix makes parseInt
		// throw out of the constructor.
		if ((_domain!=null) && (_domain.indexOf(':')>0)) // portnumber added to domainname
		{
			_serverPort = Integer.parseInt(_domain.substring(_domain.indexOf(':')+1));
			_domain = _domain.substring(0, _domain.indexOf(':'));
		}
		else
		{
			_serverPort = _main.getConfig().getServerSipPort();
		}

		_protocol = _main.getConfig().getProtocol();

		_discoveryAccepted = _main.getConfig().isDiscoveryAccepted();
		_voiceMessagingNumber = _main.getConfig().getVoiceMessagingNumber();
		_customHdrList = _main.getConfig().getCustomHeaderList();
		_ipTos = _main.getConfig().getIpTos();
		_smsCharset = _main.getConfig().getSmsCharset();
		_srtp = _main.getConfig().getSrtp();
		// Callers must check getSrtp before using getSecureRandom, because the generator exists
		// only for SRTP modes above zero.
		if (_srtp>0) _secureRandom = new SecureRandom();
		// The listener starts last, so every field that it and the listeners read is already set.
		startListener();
	}

	/**
	 * Returns the first IPv4, non-loopback address of the named interface, or of any interface
	 * when ifaceName is null, in the order NetworkInterface lists them. A first pass only logs
	 * every address. Returns null if nothing matches or the interface scan throws.
	 */
	private String getAvailableIpAddress(String ifaceName) 
	{
		try 
		{
			_main.flog("Interfaces scan...");

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) // Loop over the interfaces
			{
				NetworkInterface iface = interfaces.nextElement();
				_main.flog(" -> Interf "+iface.getName());

				Enumeration<InetAddress> addresses = iface.getInetAddresses();// Loop over the IP addresses
				while (addresses.hasMoreElements()) 
				{
					InetAddress address = addresses.nextElement();
					_main.flog("  -> IP="+address.getHostAddress().toString()+"  : "+((address instanceof java.net.Inet4Address)?"IPV4":"NOT IPV4"));
				}
			}

			_main.flog("Interface selection...");

			// The enumeration from the logging pass is used up, so a fresh one is fetched.
			interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) // Loop over the interfaces
			{
				NetworkInterface iface = interfaces.nextElement();
				_main.flog(" -> Interf "+iface.getName()+" pref="+ifaceName);

				if ((ifaceName==null) || (iface.getName().equals(ifaceName)))
				{
					Enumeration<InetAddress> addresses = iface.getInetAddresses();// Loop over the IP addresses
					while (addresses.hasMoreElements()) 
					{
						InetAddress address = addresses.nextElement();
						String s = address.getHostAddress().toString();
						_main.flog("  -> IP="+s+"  : "+((address instanceof java.net.Inet4Address)?"IPV4":"NOT IPV4"));
						if ((address instanceof Inet4Address) && !address.isLoopbackAddress()) 
						{
							_main.flog("   -> selected");
							_localInterface = iface.getName();
							return s;
						}
					}
				}
			}
		} 
		catch (SocketException e) 
		{
		}
		return null;
	}

	private void startListener()
	{
		// UDP binds on the local address and port, while TCP and TLS are given the server address
		// and port; an unknown protocol starts no listener.
		switch(_protocol)
		{
		case JSC_Config.PROTO_UDP:
			_udpListener = new JSC_UdpListener(_localAddress, _localPort, this);
			_udpListener.start();
			break;
			
		case JSC_Config.PROTO_TCP:
			_tcpListener = new JSC_TcpListener(_serverIP, _serverPort, this);
			_tcpListener.start();
			break;
			
		case JSC_Config.PROTO_TLS:
			_tlsListener = new JSC_TlsListener(_serverIP, _serverPort, this);
			_tlsListener.start();
			break;
			
		default:
			break;
		}

		// If opening or joining the group throws, the exception is swallowed and the discovery
		// listener is still started with whatever socket was created, which may be null.
		if (_discoveryAccepted)
		{
			//Opens a multicast socket on discovery port
			try 
			{
				_discoveryLocalSock = new MulticastSocket(DISCOVERYPORT);
				// A multicast TTL of 5 limits how many router hops discovery packets may cross.
				_discoveryLocalSock.setTimeToLive(5);
				InetAddress group = InetAddress.getByName(DISCOVERYADDRESS);
				_discoveryLocalSock.joinGroup(group);
			} 
			catch (Exception e) 
			{
			}
			_discoveryListener = new JSC_DiscoveryListener(_discoveryLocalSock, this);
			_discoveryListener.start();
		}
	}
	
	protected String getAlias()
	{
		return _e164Alias;
	}

	protected long getCSeqRegister()
	{
		return _cseqRegister;
	}

	/**
	 * Post-increment: the first call returns 1 and leaves 2 for the next.
	 */
	protected long getCSeqRegister_and_increase()
	{
		return _cseqRegister++;
	}

	protected ArrayList<JSC_Config.SipCustomHeader> getCustomHeaderList()
	{
		return _customHdrList;
	}

	protected String getDisplay()
	{
		return _display;
	}
	
	protected String getDomain()
	{
		return _domain;
	}

	protected int getIpTos()
	{
		return _ipTos;
	}

	protected String getLocalAddress()
	{
		return _localAddress;
	}

	protected String getLocalInterface()
	{
		return _localInterface;
	}

	protected int getLocalPort()
	{
		return _localPort;
	}

	protected JSC_Main getMain()
	{
		return _main;
	}

	protected int getProtocol()
	{
		return _protocol;
	}

	protected String getRegisterViaBranch()
	{
		return _registerViaBranch;
	}

	protected int getRetryRegNb()
	{
		return _retryRegNb;
	}

	protected int getRetryRegTimer()
	{
		return _retryRegTimer;
	}

	protected SecureRandom getSecureRandom()
	{
		return _secureRandom;
	}

	protected String getServerIP()
	{
		return _serverIP;
	}

	protected int getServerPort()
	{
		return _serverPort;
	}

	protected String getSmsCharset()
	{
		return _smsCharset;
	}

	protected int getSrtp()
	{
		return _srtp;
	}

	protected int getTTL()
	{
		return _ttl;
	}

	protected String getVoiceMessagingNumber()
	{
		return _voiceMessagingNumber;
	}

	protected boolean isDigestRequest()
	{
		return _digestRequest;
	}

	protected boolean isRfc2833()
	{
		return _rfc2833;
	}
	
	protected boolean isUnregistrationRequest()
	{
		return _unregistrationRequest;
	}

	protected void processReceivedPaquet(byte[] b, int length, String ip, int port)
	{
		// Decodes the first length bytes with the platform default charset, logs them only when a
		// log file is configured, and passes both the text and the raw bytes on.
		String s = new String(b, 0, length);
		if ((_main.getConfig()!=null) && (_main.getConfig().getLogFile()!=null)) 
				_main.flog("RX: from "+ip+":"+port+"\n"+s);
		_main.processSipMessage(s, ip, port, b, length);
	}

	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^(?:content-length|l)[ \t]*:[ \t]*(\\d+)");

	/**
	 * A read from a TCP or TLS stream may hold several SIP messages: each is handed on by itself, its end
	 * found from the blank line after its headers and its Content-Length. What is left is handed on as it is.
	 */
	protected void processReceivedStream(byte[] b, int length, String ip, int port)
	{
		// Because of this, every index found in s is also a byte offset into b, which lets the
		// copyOfRange calls below use them directly.
		String s = new String(b, 0, length, StandardCharsets.ISO_8859_1); // one char a byte
		int start = 0, end;
		// The loop stops once no further header terminator is found; any remaining bytes are
		// handled after the loop.
		while (start < length && (end = s.indexOf("\r\n\r\n", start)) != -1)
		{
			// Content-Length, or its compact form l, is searched only inside this message's
			// headers, case-insensitively and at the start of a line; without it the body is taken
			// as empty.
			Matcher m = CONTENT_LENGTH.matcher(s.substring(start, end));
			// Example: headers ending at index 200 with Content-Length 30 give end = 200 + 4 + 30
			// = 234; a length running past the read is clipped to length, so that message is
			// handed on cut short.
			end = Math.min(length, end + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0));
			processReceivedPaquet(Arrays.copyOfRange(b, start, end), end - start, ip, port);
			start = end;
		}
		// Bytes after the last complete message, for example a partial header block, go on as one
		// more packet.
		if (start < length)
			processReceivedPaquet(Arrays.copyOfRange(b, start, length), length - start, ip, port);
	}
	

	/**
	 * Sends a SIP message over the configured transport
	 * @param b byte[] message to be send
	 * @param address destination address, null to send to the server
	 * @param port destination port, -1 to send to the server
	 * @param forceUdp forces sending over UDP
	 */
	protected void send(final byte[] b, final String address, final int port, boolean forceUdp)
	{
		int prot=_protocol;
		if (forceUdp) prot=JSC_Config.PROTO_UDP; // send a udp message even if protocol=TCP
		
		switch(prot)
		{
		// ------------------------------------------------------------------------------------------
		case JSC_Config.PROTO_UDP:

			// UDP sending runs on its own thread, so the DNS lookups and pauses below do not block
			// the caller.
			new Thread()
			{
				@Override
				public void run() 
				{
					DatagramPacket paquet = new DatagramPacket(b, b.length);
					String s = address;
					int port2 = port;
							
					// Either a null address or port -1 routes the message to the configured
					// server.
					if ((s==null) || (port2==-1)){ s=_serverIP; port2 = _serverPort;}
					
					InetAddress ia =null;
					// Up to five lookups, 100 ms apart; a successful lookup breaks out before the
					// pause.
					for (int i=0;i<5;i++)
					{
						try
						{
							ia = InetAddress.getByName(s);
							_main.flog("TX: JSC_Endpoint.send DNS (retry="+i+"): ia="+ia);
							if (ia!=null) break;
						}
						catch (Exception e)
						{
							_main.flog("TX: JSC_Endpoint.send DNS (retry="+i+"): exception : "+e);
						}
						try
						{
							sleep(100);
						}
						catch (Exception e){}
					}
					// If every lookup failed, nothing is sent beyond the log lines above.
					if (ia!=null)
					{
						try
						{
							paquet.setAddress(ia);
							paquet.setPort(port2);
							// The actual write happens on a JSC_UdpSender thread using the socket
							// given through setUdpSocket.
							if (_udpLocalSock!=null)
							{
								if ((_main.getConfig()!=null) && (_main.getConfig().getLogFile()!=null)) 
										_main.flog("TX: to "+paquet.getAddress().getHostAddress()+":"+paquet.getPort()+"\n"+new String(paquet.getData(), 0, paquet.getLength()));
								(new JSC_UdpSender(_udpLocalSock, paquet, _main)).start();
							}
						}
						catch (Exception e)
						{
							_main.flog("TX: JSC_Endpoint.send UDP exception : "+e);
						}
					}
				}
			}.start();				
			break;
			
			// ------------------------------------------------------------------------------------------
		case JSC_Config.PROTO_TCP:
		// TCP and TLS share one path: both write to the socket given through setTcpLocalSock and
		// ignore the address and port arguments.
		case JSC_Config.PROTO_TLS:
			try
			{
				if (_tcpLocalSock!=null)
				{
					// An unconnected socket is reported to the client callback as a log event, and
					// the message is not sent.
					if (_tcpLocalSock.isConnected())
					{
						if (_main.getConfig().getLogFile()!=null) 
							_main.flog("TX: to "+_tcpLocalSock.getInetAddress().getHostAddress()+":"+_tcpLocalSock.getPort()+"\n"+new String(b, 0, b.length));
						(new JSC_TcpSender(_tcpLocalSock, b)).start();
					}
					else
					{
						((JSC_SipCallBack)_main.getCallbackObject()).processClientCallBack(JSC_Main.EVT_LOG,"sendSip TCP sock="+_tcpLocalSock+" NOT CONNECTED", null);
					}
				}
			}
			catch (Exception e) 
			{
				_main.flog("TX: JSC_Endpoint.send TCP exception e="+e);
			}
			
			break;
			
			// ------------------------------------------------------------------------------------------
			// unknown protocol type
		default:
			break;
		}
	}

	protected void setDigestRequest(boolean value)
	{
		this._digestRequest = value;
	}

	protected void setRegisterViaBranch(String registerViaBranch)
	{
		this._registerViaBranch = registerViaBranch;
	}

	protected void setTcpLocalSock(Socket tcpLocalSock)
	{
		this._tcpLocalSock = tcpLocalSock;
	}

	protected void setTTL(int ttl)
	{
		this._ttl = ttl;
	}

	protected void setUdpSocket(DatagramSocket udpLocalSock)
	{
		this._udpLocalSock = udpLocalSock;
	}

	protected void setUnregistrationRequest(boolean value)
	{
		this._unregistrationRequest = value;
	}

	protected void stopListener()
	{
		// Stops the listener matching _protocol, then the discovery listener if one was started;
		// the sockets given through the setters are not closed here.
		switch(_protocol)
		{
		case JSC_Config.PROTO_UDP:
			if (_udpListener!=null) _udpListener.stopMe();
			break;
			
		case JSC_Config.PROTO_TCP:
			if (_tcpListener!=null) _tcpListener.stopMe();
			break;
			
		case JSC_Config.PROTO_TLS:
			if (_tlsListener!=null) _tlsListener.stopMe();
			break;
			
		default:
			break;
		}

		if (_discoveryListener!=null) _discoveryListener.stopMe();
	}
}
