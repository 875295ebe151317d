/*
 * Carries the settings for a SIP endpoint: local interface and SIP port, server domain, proxy,
 * port and transport, identity and credentials, registration timing and mode, the RTP port base,
 * audio and video codec lists, packet times, a directory service, logging, custom SIP header
 * attributes, IP TOS, SMS charset and SRTP policy. Callers build one with the no-argument
 * constructor and use the public setters to change whatever differs from the field defaults. Other
 * code reads the values back through the getters. The int constants name the accepted values for
 * protocol, codecs, registration mode and SRTP; the setters store whatever they receive without
 * checks.
 */
package brariTra;

import java.util.ArrayList;
import java.util.Vector;

public class JSC_Config 
{
    /**
     * Transport values for setProtocol; the default is PROTO_UDP.
     */
    public static final int PROTO_UDP    = 0;
    public static final int PROTO_TCP    = 1;
    public static final int PROTO_TLS    = 2;
    
    public static final String CHARSET_ISO_8859_1  = "ISO_8859_1";
    public static final String CHARSET_UTF_8        = "UTF-8";
    
    /**
     * Values 0 to 18 match the static RTP payload type numbers for these codecs, while the iLBC
     * and video values lie in the dynamic range 96 to 127.
     */
    public static final int CODEC_PCMU     =  0;
    public static final int CODEC_PCMA     =  8;
    public static final int CODEC_G723     =  4;
    public static final int CODEC_G729     = 18;
    public static final int CODEC_G722     =  9;
    public static final int CODEC_GSM      =  3;
    public static final int CODEC_ILBC_20  =112;
    public static final int CODEC_ILBC_30  =113;
    
    public static final int CODEC_H264     =100;
    public static final int CODEC_VP9      =122;
    public static final int CODEC_VP8      =120;
    
    
    /**
     * Registration modes for setRegistrationMode; REG_MANUAL is the default.
     */
    public static final int REG_MANUAL     = 0;
    public static final int REG_AUTO       = 1;
    public static final int REG_PTTOPT     = 2;
    
    
    /**
     * SRTP policy levels for setSrtp; SRTP_NONE is the default.
     */
    public static final int SRTP_NONE      = 0;
    public static final int SRTP_PREFFERRED= 1;
    public static final int SRTP_MANDATORY = 2;
   
    
    private String _localInterfaceName = null;
    /**
     * The local SIP port defaults to 38090, and the server side defaults to 5060.
     */
    private int    _localSipPort       = 38090;
    
    private String _domain             = null;
    private String _outboundProxy      = null;
    private int    _serverSipPort      = 5060;
    private int	   _protocol           = PROTO_UDP;
    
    private String _alias              = "2201";
    private String _display            = null;
    private boolean _anonymous         = false;
    
    /**
     * Field initializers run in declaration order, so login copies the alias default "2201" and
     * password then copies that login. A later setAlias changes neither, so login and password
     * need their own setters.
     */
    private String _login              = _alias;
    private String _password           = _login; 
    
    /**
     * Registration defaults are a ttl of 30, a retry timer of 3 and 2 retries. Each is stored as
     * given, with no range check.
     */
    private int    _ttl                = 30;
    private int    _retryRegTimer      = 3;
    private int    _retryRegNb         = 2;
    
    private int    _firstRtpPort       = 24000;
    private boolean _rfc2833           = true;
   
    private String _timezone           = "Europe/Paris";
    
    /**
     * Both codec lists stay null until set, so readers must handle null as well as an empty list.
     */
    private Vector<Integer> _codecList = null;
    private Vector<Integer> _vidCodecList = null;
    
    /**
     * Packet time defaults to 20, with a separate value kept for G.729 and read through
     * getPtimeG729.
     */
    private int		_ptime             = 20;
    private int		_ptimeG729         = 20;
   
    private String  _directoryURL      = null;
    private String  _directoryPwd      = null;
    private int     _registrationMode  = REG_MANUAL;
    private boolean _discoveryAccepted = false;
    
    private String _voiceMessagingNumber = null;
    
    private String _logFile            = "sipStackLog"; 
   
    /**
     * The list is created with the object, so getCustomHeaderList never returns null, and entries
     * keep their insertion order.
     */
    private ArrayList<SipCustomHeader> _customHdrList = new ArrayList<SipCustomHeader>(); 
    
    private int    _ipTos              = 0;
       
    private String _smsCharset         = CHARSET_UTF_8;
    
    private int    _srtp               = SRTP_NONE;
    
   
    /**
     * This is an inner, non-static class, so each instance holds a reference to the JSC_Config
     * that created it. Its fields are protected and have no getters.
     */
    protected class SipCustomHeader
    {
        protected String _method;
        protected String _attribute;
        protected String _value;
        
        @SuppressWarnings("unused")
		public SipCustomHeader( String m, String a, String v )
        {
            _method    = m;
            _attribute = a;
            _value     = v;
        }
    }
    
    public JSC_Config( )
    {
        
    }

    /**
     * Appends without checking for duplicates or nulls, so adding the same method and attribute
     * twice yields two entries.
     */
    public void addSipHeaderAttribute( String method, String attribute, String value )
    {
        SipCustomHeader sipCustHeader;
        sipCustHeader = new SipCustomHeader( method, attribute, value );
       _customHdrList.add( sipCustHeader );
    }
    
    public String getAlias() {  return _alias; }
    
    public Vector<Integer> getCodecList() { return _codecList; };

    /**
     * Returns the live list, not a copy, so changes made through it alter this config.
     */
    protected ArrayList<SipCustomHeader> getCustomHeaderList() { return _customHdrList; } 
    
    public String getDirectoryPwd() { return _directoryPwd; }
    
    public String getDirectoryURL() { return _directoryURL; }
        
    public String getDisplay() { return _display; };
    
    public String getDomain()  { return _domain; }
    
    public int   getFirstRtpPort() { return _firstRtpPort;  }
    
    public int getIpTos() { return _ipTos; }
    
    public String getLocalInterface()  {  return _localInterfaceName; } 
    
    public int getLocalSipPort()  {  return _localSipPort;  }
    
    public String getLogFile()  {  return _logFile; }
    
    public String getLogin()  {  return _login; }
    
    public String getOutboundProxy()  {  return _outboundProxy;  }
    
    public String getPassword()  {  return _password;  }
    
    public int getProtocol() {  return _protocol;  }

    public int getPtime()  { return _ptime; }
    
    public int getPtimeG729()  { return _ptimeG729; }
    
    public int getRegistrationMode() {  return _registrationMode; }
    
    public int getRetryRegNb() {  return _retryRegNb; }

    public int getRetryRegTimer() {  return _retryRegTimer; }
    
    public int getServerSipPort()  {  return _serverSipPort;  }
    
    public String getSmsCharset() { return _smsCharset; }
    
    public int getSrtp() { return _srtp; }
    
    public String getTimezone() { return _timezone; }
    
    public  int  getTtl() {  return _ttl; };
          
    public Vector<Integer> getVidCodecList() { return _vidCodecList; };

    public  String  getVoiceMessagingNumber() { return _voiceMessagingNumber; }
    
    public boolean isAnonymous() { return _anonymous; }  
    
    public boolean isDiscoveryAccepted() { return _discoveryAccepted; }
    
    public boolean isRfc2833()  { return _rfc2833; }   
    
    /* ========================================================================================
     * 
     *   !¡!    SETTERS METHODS    !!!!
     * 
     =========================================================================================*/
    
    public void setAlias( String alias)  {  _alias = alias; }

    public void setAnonymous( boolean flag ) { _anonymous = flag; }

    public void setCodecList( Vector<Integer> codecList ) {  _codecList = codecList; }   
       
    public void setDirectoryPwd( String directoryPwd ) { _directoryPwd = directoryPwd; }  

    public void setDirectoryURL( String directoryURL ) { _directoryURL = directoryURL; }  

    public void setDiscoveryAccepted( boolean flag ) { _discoveryAccepted = flag; }
    
    public void setDisplay( String aDisplay )  {  _display = aDisplay; }
        
    public void setDomain( String aDomain ) {  _domain = aDomain; }
    
    public void setFirstRtpPort( int port ) { _firstRtpPort = port; }
    
    public void setIpTos( int ipTos ) { _ipTos = ipTos; }
    
    public void setLocalInterface( String localInterface )  {  _localInterfaceName = localInterface; }
    
    public void	setLocalSipPort( int port ) {  _localSipPort = port;  }  

    public void setLogFile( String file )  {  _logFile = file; }
    
    public void setLogin( String login )  {  _login = login;  }
   
    public void setOutboundProxy( String aProxy ) {  _outboundProxy = aProxy;  }
    
    public void setPassword( String pwd )  {  _password = pwd;  }
    
    /**
     * Expects one of the PROTO_ constants. No range check is
     * made.
     */
    public void setProtocol( int protocol ) { _protocol = protocol;  }
    
    public void setPtime( int pt )  { _ptime = pt; }

    public void setPtimeG729( int pt )  { _ptimeG729 = pt; }

    public void setRegistrationMode( int mode )  { _registrationMode = mode; }
    
    public void setRetryRegNb( int nbRetry ) {  _retryRegNb = nbRetry;  }

    public void setRetryRegTimer( int secs ) {  _retryRegTimer = secs;  }

    public void  setRfc2833( boolean bool)  {   _rfc2833 = bool; };
    
    public void	 setServerSipPort( int port )  { _serverSipPort = port;  }
    
    public void setSmsCharset( String charSet )  {  _smsCharset = charSet; }
    
    public void setSrtp( int srtp ) { _srtp = srtp; }
    
    public void setTimezone( String tz ) { _timezone = tz; }
    
    public void	 setTtl( int ttl )  {  _ttl = ttl;  };  
    
    public void setVidCodecList( Vector<Integer> vidCodecList ) {  _vidCodecList= vidCodecList; }
    
    public void	 setVoiceMessagingNumber( String telNumber ) {  _voiceMessagingNumber = telNumber;  }
   
}
