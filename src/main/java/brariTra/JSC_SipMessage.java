/*
 * Holds one SIP message as parts, fills them by parsing text and turns them back into wire bytes.
 * Headers sit in two parallel vectors in the order added, and Content-Length, Content-Type, To,
 * From, CSeq and the authentication headers are also copied into fields that the getters and
 * body-type checks read. decodeSipRequest and decodeSipResponse take a tokenizer already past the
 * start line's first token. They store every header first, then read the body in the form the
 * stored Content-Type selects. build writes the same state back according to _type, and emits a
 * body only while the _contentLength counter is positive.
 */
package brariTra;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

//----------------------------------------------------------------------------

public class JSC_SipMessage
{  
  // SIP methods  
  protected static final String INVITE = "INVITE";
  protected static final String ACK = "ACK";
  protected static final String OPTIONS = "OPTIONS";
  protected static final String BYE = "BYE";
  protected static final String CANCEL = "CANCEL";
  protected static final String REGISTER = "REGISTER";
  protected static final String INFO = "INFO";
  protected static final String REFER = "REFER";
  protected static final String NOTIFY = "NOTIFY";
  protected static final String SUBSCRIBE = "SUBSCRIBE";
  protected static final String MESSAGE = "MESSAGE";
  protected static final String UPDATE = "UPDATE";
  protected static final String PRACK = "PRACK";
  
  // SIP headers
  
  protected static final byte ACCEPT = 0;
  /**
   * Each header constant is a slot in _headerValue and _headerValueUpperCase; values must stay
   * below 52, where the constructor puts the table's end marker.
   */
  protected static final byte ACCEPT_ENCODING = 1;
  protected static final byte ACCEPT_LANGUAGE = 2;
  protected static final byte CALL_ID = 3;
  protected static final byte CONTACT = 4;
  protected static final byte CSEQ = 5;
  protected static final byte DATE = 6;
  protected static final byte ENCRYPTION = 7;
  protected static final byte KEY = 8;
  /**
   * KEY is only used here to index the SDP letter table, where slot 8 holds k; in the header table
   * slot 8 is Expires.
   */
  protected static final byte EXPIRES = 8;
  protected static final byte FROM = 9;
  protected static final byte RECORD_ROUTE = 10;
  protected static final byte TIMESTAMP = 11;
  protected static final byte TO = 12;
  protected static final byte VIA = 13;
  protected static final byte MAXFORWARDS = 14;
  protected static final byte MAXSUPPORTED_FUNC = 14;
  protected static final byte CONTENT_ENCODING = 15;
  protected static final byte CONTENT_TYPE = 16;
  protected static final byte CONTENT_LENGTH = 17;
  protected static final byte USER_AGENT = 18;
  protected static final byte SERVER = 19;
  protected static final byte ALLOW = 20;
  protected static final byte SUPPORTED = 21;
  protected static final byte MINSE = 22;
  protected static final byte WWWAUTHENTICATE = 23;
  protected static final byte AUTHORIZATION = 24;
  protected static final byte PROXYAUTHENTICATE = 25;
  protected static final byte REFERTO = 26;
  protected static final byte REFERREDBY = 27;
  protected static final byte EVENT = 28;
  protected static final byte P_HINT = 29;
  protected static final byte ROUTE = 30;
  protected static final byte SUBSCRIPTIONSTATE = 31;
  protected static final byte P_ASSERTED_IDENTITY = 32;
  protected static final byte PRIVACY = 33;
  protected static final byte PROXYAUTHORIZATION = 34;
  protected static final byte M2MATTR1 = 35;
  protected static final byte REPLACES = 36;
  protected static final byte P_PREFERRED_IDENTITY = 37;
  protected static final byte SESSION_EXPIRES = 38;
  protected static final byte ALERT_INFO = 39;
  protected static final byte CALL_INFO = 40;
  protected static final byte REQUIRE = 41;
  protected static final byte ALLOW_EVENTS = 42;
  protected static final byte REASON = 43;
  protected static final byte M2MATTR2 = 44;
  protected static final byte M2MATTR3 = 45;
  protected static final byte REMOTE_PARTYID = 46;  
  protected static final byte WARNING = 47;  
  protected static final byte RESOURCE_PRIORITY = 48;    
  protected static final byte ACCEPT_RESOURCE_PRIORITY = 49;    
  protected static final byte PRIORITY = 50;    
  protected static final byte DIVERSION = 51;    
  
  // MessageType
  protected static final int REQUEST = 1; //!< Request type
  /**
   * Values for _type; build returns null when _type holds neither, as it does until setType is
   * called.
   */
  protected static final int RESPONSE = 2; //!< Response type
    
  /**
   * INFORMATIONAL and TRYING share 100, and SUCCESS and OK share 200, so getReasonPhrase's TRYING
   * and OK cases answer for both names.
   */
  protected static final int INFORMATIONAL = 100; //!< Informational code
  protected static final int TRYING = 100; //!< Trying code
  protected static final int RINGING = 180; //!< Ringing code
  protected static final int SESSIONPROGRESS = 183; //!< Session progress code
  protected static final int SUCCESS = 200; //!< Success code
  protected static final int OK = 200; //!< Success code
  protected static final int ACCEPTED = 202; //!< Accepted code
  protected static final int QUEUED = 182; //!< Queued code
  protected static final int REDIRECTION = 300; //!< Redirection code
  protected static final int MOVEDPERMANENTLY = 301; //!< Moved permanently code
  protected static final int MOVEDTEMPORARILY = 302; //!< Moved temporarily code
  protected static final int USEPROXY = 305; //!< Reply code
  protected static final int ALTERNATIVESERVICE = 380; //!< Reply code
  protected static final int CLIENTERROR = 400; //!< Client error code
  protected static final int UNAUTHORIZED = 401; //!< Unauthorized code
  protected static final int PROXYAUTHENTICATIONREQUIRED = 407; //!< Proxy authentication required code 
  protected static final int REQUESTTIMEOUT = 408; //!< Request time out code
  protected static final int GONE = 410; //!< Gone code
  protected static final int MESSAGETOOBIG = 413; //!< Message too big code
  protected static final int ADDRESSINCOMPLETE = 484; //!< Address incomplete code
  protected static final int FORBIDDEN = 403; //!< Forbidden code
  protected static final int NOTFOUND = 404; //!< Not found code
  protected static final int TEMPORARYUNAVAILABLE = 480; //!< Temporary unavailable code
  protected static final int BUSYHERE = 486; //!< Busy here code
  protected static final int REQUESTTERMINATED = 487; //!< Request terminated code
  protected static final int NOTACCEPTABLEHERE = 606; //!< Not acceptable here code
  protected static final int UNSUPPORTEDMEDIATYPE = 415; //!< Unsupported media type code
  protected static final int LOOPDETECTED = 482; //!< Loop detected code
  protected static final int SERVERERROR = 500; //!< Server error code
  protected static final int NOTIMPLEMENTED = 501; //!< Not implemented code
  protected static final int BADGATEWAY = 502; //!< Badgateway code
  protected static final int SERVUNAVAILABLE = 503; //!< Service unavailable code
  protected static final int SERVERTIMEOUT = 504; //!< Server time out code
  protected static final int VERSIONNOTSUPPORTED = 505; //!< Version not supported code
  protected static final int CALLLEGDOESNOTEXIST = 481; //!< Call/Leg does not exist code
  protected static final int INTERVALTOOSMALL = 422; //!< Interval too small
  protected static final int INTERVALTOOBRIEF = 423; //!< Interval too brief
  protected static final int REQUESTPENDING = 491; //!< Request pending
  protected static final int UNABLETOAGREE = 488; //!< Unable to agree
  protected static final int GLOBALFAILURE = 600; //!< Global failure code
  protected static final int DECLINE = 603; //!< Decline code
  protected static final int DOESNOTEXISTANYW = 604; //!< Does not exist anywhere code
  /**
   * build always writes this version on the start line; the version parsed from a request is kept
   * separately in _sipVersion.
   */
  protected static final String SIPVERSION = "SIP/2.0"; //!< Sip version
  
  /**
   * CRLF ends every built line; CR holds only a line feed and is the tokenizer delimiter when
   * parsing, so parsed lines keep their trailing carriage return until trimmed.
   */
  protected static final String CRLF = "\r\n";
  protected static final String CR   = "\n";
  protected static final String SP   = " ";
  
  protected static final String REGISTER_OK_SPECIFIC_REASON_PHRASE = "<new_client_accepted>";
  protected static final String REGISTER_OK_DEFAULT_REASON_PHRASE = "OK";
  
  /**
   * Slots of _sdpHeaderValue holding each SDP line letter; KEY (8) supplies the k slot.
   */
  protected static final byte SDP_VERSION = 0;
  protected static final byte OWNER = 1;
  protected static final byte SESSION_NAME = 2;
  protected static final byte CONNECTIONINFO = 3;
  protected static final byte BANDWIDTHINFO = 4;
  protected static final byte TIMEDESCR = 5;
  protected static final byte MEDIADESCR = 6;
  protected static final byte MEDIAATTR = 7;
  
  protected static final String KEEPALIVE = "\r\n\r\n";
  /**
   * Slots of _dtmfHeaderValue for the two DTMF body field names.
   */
  protected static final byte SIGNAL = 0; 
  protected static final byte DURATION = 1; 
  
  /**
   * Encode a string with the given charset, failing on unmappable characters
   * @param input - The string to encode
   * @param chartsetArg - The name of the charset
   * @return The array of bytes
   * @throws CharacterCodingException 
   */
  static byte[] GetEncodedBytes(String input, String chartsetArg) throws CharacterCodingException
  {
	 // Charset.forName throws for an unknown or illegal charset name; the encoder reports
	 // unmappable characters as a CharacterCodingException instead of substituting a replacement
	 // byte, so callers learn that the text doesn't fit the charset.
	 Charset charset = Charset.forName(chartsetArg);
	 CharBuffer buffer = CharBuffer.wrap(input); // Wrap the String in a CharBuffer, because the CharSet Encoder uses Input as a CharBuffer
	 CharsetEncoder encoder = charset.newEncoder().onUnmappableCharacter(CodingErrorAction.REPORT);
	 // encode runs the whole encoding and returns a buffer positioned at 0 whose limit is the
	 // encoded length.
	 ByteBuffer b = encoder.encode(buffer);
	 
	 byte[] res = new byte[b.remaining()]; // only the encoded bytes, not the buffer's spare room
	 b.get(res);
	 return res;  
  }

  /**
   * Canonical header spellings indexed by the header constants; addAttribute(byte) stores these
   * names and normalizeHeader maps parsed names back onto them.
   */
  private String[] _headerValue = null;
  /**
   * Upper-case copy of each _headerValue entry at the same index, built once in the constructor so
   * normalizeHeader compares case-insensitively without converting the table again.
   */
  private String[] _headerValueUpperCase = null;  
  /**
   * SDP line letters indexed by the SDP constants, used by addSDPAttribute to name lines and to
   * choose how a line is handled.
   */
  private String[] _sdpHeaderValue = null;
  /**
   * DTMF field names indexed by SIGNAL and DURATION; normalizeDtmfHeader maps parsed names onto
   * them.
   */
  private String[] _dtmfHeaderValue = null;
  
  /**
   * Thirteen method names plus an end marker; isRequest scans all fourteen slots.
   */
  private String[] _methodsList = new String[14];
  
  /**
   * REQUEST or RESPONSE, chosen by setType; build picks the start line from it.
   */
  private int _type = 0;
  private String _method = null; ///< The sip method
  private String _requestURI = null; ///< The sip request URI
  private String _sipVersion = null; ///< The sip version
  private int _statusCode = 0; ///< The sip status code
  private String _reasonPhrase = null; ///< The sip reason phrase
  
  private JSC_Authorization _authorization = null;    
  private JSC_Challenge _wwwAuthenticate = null;
  private JSC_Challenge _proxy_authenticate = null;
  
  
  /**
   * Header names and values are parallel: the entries at index i of the two vectors form one
   * header, in the order added, and a name may repeat (Via, Route, Record-Route). Both vectors are
   * created together on the first add. build, getAttribute and the route and Via getters read them
   * as a pair.
   */
  private Vector<String> _attributesHeaders = null; ///< The sip headers
  private Vector<String> _attributesValues = null; ///< The sip values
  
  /**
   * Last field of the SDP o= line, used by getMediaAddress when no c= line gave an address.
   */
  private String _mediaAddressOwner = null;
  /**
   * Address taken from the c= line, after its network and address types.
   */
  private String _mediaAddress = null;
  
  /**
   * SDP line letters and values, parallel like the header vectors; build writes the body from
   * these, not from _sipSDPBodyAttributes.
   */
  private Vector<String> _sdpAttributesHeaders = null; ///< The sdp headers
  private Vector<String> _sdpAttributesValues = null; ///< The sdp values
  
  /**
   * Media sections completed while parsing or set by setSdpMedia; getCodecVal, getProfileID,
   * getVideoCodec and the hasCodec methods iterate it without a null check.
   */
  private Vector<JSC_SdpMedia> _sdpMedia = null; ///< The sdp media
  /**
   * Set once any SDP value contains the word, and never cleared by this class.
   */
  private boolean _isSendOnly = false; ///< Sendonly sdp
  private boolean _isRecvOnly = false; ///< Recvonly sdp
  
  /**
   * Cache for getSdpMediaAUDIO, reset by setSdpMedia.
   */
  private JSC_SdpMedia _sdpMediaAUDIO = null; ///< Audio media  
  
  /**
   * Each line added through addSDPAttribute(String, String, boolean) as key=value plus CRLF,
   * appended alongside the vectors.
   */
  private StringBuffer _sipSDPBodyAttributes = null; ///< Buffer of sdp
  
  
  /**
   * DTMF field names and values, parallel by index; build writes the DTMF body from these.
   */
  private Vector<String> _dtmfAttributesHeaders = null;
  private Vector<String> _dtmfAttributesValues = null;
  
  /**
   * Text of the DTMF body as key=value lines, returned by getDTMFBody; only
   * addDTMFAttribute(String, String) appends to it.
   */
  private StringBuffer _sipDtmfBodyAttributes = null; ///< Buffer of SIPDTMFINFO attributes
  
  /**
   * Body lines of sipfrag, plain text, HTML and message-summary bodies, and of private bodies
   * parsed from requests; build writes it for sipfrag and text bodies.
   */
  private Vector<String> _sipfragAttributes = null;
  /**
   * Private body text; addSIPPRIVATEAttribute keeps only the first value given, and when set it
   * takes the place of the SDP body in build.
   */
  private String _sipPrivateAttributes = null;   
  
  /**
   * Drives build: no body is written unless it is positive. It comes from the Content-Length
   * header and is shifted by setSdpMedia, changeAddressInSDPHeaders and contentLengthAdd.
   */
  private int _contentLength = 0; ///< The sip content length
  private String _contentType = null; ///< The sip content type
  private String _to = null; ///< The sip to
  private String _from = null; ///< The sip from
  private String _fromDisplayName = null; ///< The sip from display name
  private String _contactURI = null;
  
  /**
   * Media section being filled by a= lines after its m= line; stopSdpAddAttribute or the next m=
   * line stores it.
   */
  private JSC_SdpMedia _currentSdpMedia = null;
  
  /**
   * Leading number of the CSeq header, 0 until one parses.
   */
  private long _seqNum = 0;
  
  private String _senderAddress = null;
  /**
   * -1 until setSenderPort records a port.
   */
  private int _senderPort = -1;
  
  /**
   * Charset for text/plain and text/html bodies in build; if getBytes throws for this name, build
   * leaves the text body out.
   */
  private String _smsCharset = "UTF-8";
  
  /**
   * Crypto suite and inline key text from the last SDP value containing crypto:1, read by
   * getCryptoKey.
   */
  private String _crypteType = null;
  private String _crypteKey = null;  
  
  
  protected JSC_SipMessage()
  {    
    // Size 64 leaves spare slots. The end marker at 52 sits right after the last header index, and
    // every slot before it must hold a name, because the loop below and normalizeHeader call
    // compareTo on each one.
    _headerValue= new String[64];
    
    _headerValue[ACCEPT] = "Accept";
    _headerValue[ACCEPT_ENCODING] = "Accept-Encoding";
    _headerValue[ACCEPT_LANGUAGE] = "Accept-Language";
    _headerValue[CALL_ID] = "Call-ID";
    _headerValue[CONTACT] = "Contact";
    _headerValue[CSEQ] = "CSeq";
    _headerValue[DATE] = "Date";
    _headerValue[ENCRYPTION] = "ENCRYPTION";
    _headerValue[EXPIRES] = "Expires";
    _headerValue[FROM] = "From";
    _headerValue[RECORD_ROUTE] = "Record-Route";
    _headerValue[TIMESTAMP] = "TIMESTAMP";
    _headerValue[TO] = "To";
    _headerValue[VIA] = "Via";
    _headerValue[MAXFORWARDS] = "Max-Forwards";
    _headerValue[CONTENT_ENCODING] = "Content-Encoding";
    _headerValue[CONTENT_TYPE] = "Content-Type";
    _headerValue[CONTENT_LENGTH] = "Content-Length";
    _headerValue[USER_AGENT] = "User-Agent";
    _headerValue[SERVER] = "Server";
    _headerValue[ALLOW] = "Allow";
    _headerValue[SUPPORTED] = "Supported";
    _headerValue[MINSE] = "Min-SE";
    _headerValue[WWWAUTHENTICATE] = "WWW-Authenticate";
    _headerValue[AUTHORIZATION] = "Authorization";
    _headerValue[PROXYAUTHENTICATE] = "Proxy-Authenticate";
    _headerValue[REFERTO] = "Refer-To";
    _headerValue[REFERREDBY] = "Referred-By";
    _headerValue[EVENT] = "Event";
    _headerValue[P_HINT] = "P-hint";
    _headerValue[ROUTE] = "Route";
    _headerValue[SUBSCRIPTIONSTATE] = "Subscription-State";
    _headerValue[P_ASSERTED_IDENTITY] = "P-Asserted-Identity";
    _headerValue[PRIVACY] = "Privacy";
    _headerValue[PROXYAUTHORIZATION] = "Proxy-Authorization";
    _headerValue[M2MATTR1] = "m2mattr1";
    _headerValue[REPLACES] = "Replaces";
    _headerValue[P_PREFERRED_IDENTITY] = "P-Preferred-Identity";
    _headerValue[SESSION_EXPIRES] = "Session-Expires";
    _headerValue[ALERT_INFO] = "Alert-Info";
    _headerValue[CALL_INFO] = "Call-Info";
    _headerValue[REQUIRE] = "Require";
    _headerValue[ALLOW_EVENTS] = "Allow-Events";
    _headerValue[REASON] = "Reason";
    _headerValue[M2MATTR2] = "m2mattr2";
    _headerValue[M2MATTR3] = "m2mattr3";
    _headerValue[REMOTE_PARTYID] = "Remote-Party-ID";
    _headerValue[WARNING] = "Warning";
    _headerValue[RESOURCE_PRIORITY] = "Resource-Priority";
    _headerValue[ACCEPT_RESOURCE_PRIORITY] = "Accept-Resource-Priority";
    _headerValue[PRIORITY] = "Priority";
    _headerValue[DIVERSION] = "Diversion";
    _headerValue[52] = "NULL";//To stop while
    
    _headerValueUpperCase = new String[64];
      
    // Walks up to the marker, so the upper-case table gets exactly the indices 0 to 51.
    int i = 0;
    while (_headerValue[i].compareTo("NULL") != 0)
    {
   	 _headerValueUpperCase[i] = _headerValue[i].toUpperCase();
	 i++;
    }
    
    // Slots 0 to 8 hold SDP letters, with KEY filling 8; slot 9 holds the end marker.
    _sdpHeaderValue = new String[50]; 
    
    _sdpHeaderValue[SDP_VERSION] = "v";
    _sdpHeaderValue[OWNER] = "o";
    _sdpHeaderValue[SESSION_NAME] = "s";
    _sdpHeaderValue[CONNECTIONINFO] = "c";
    _sdpHeaderValue[BANDWIDTHINFO] = "b";
    _sdpHeaderValue[TIMEDESCR] = "t";
    _sdpHeaderValue[MEDIADESCR] = "m";
    _sdpHeaderValue[MEDIAATTR] = "a";
    _sdpHeaderValue[KEY] = "k";
    _sdpHeaderValue[9] = "NULL";//To stop while       
    
    // normalizeDtmfHeader scans these slots up to the marker in slot 2.
    _dtmfHeaderValue = new String[50];
    
    _dtmfHeaderValue[SIGNAL] = "Signal";   
    _dtmfHeaderValue[DURATION] = "Duration";       
    _dtmfHeaderValue[2] = "NULL";//To stop while
    
    _methodsList[0] = INVITE;
    _methodsList[1] = ACK;
    _methodsList[2] = OPTIONS;
    _methodsList[3] = BYE;
    _methodsList[4] = CANCEL;
    _methodsList[5] = REGISTER;
    _methodsList[6] = INFO;
    _methodsList[7] = REFER;
    _methodsList[8] = NOTIFY;
    _methodsList[9] = SUBSCRIBE;
    _methodsList[10] = MESSAGE;
    _methodsList[11] = UPDATE;
    _methodsList[12] = PRACK;
    _methodsList[13] = "NULL";//To stop while
  }
  
  private void addSIPPRIVATEAttribute(String attribute)
  {
	  // Only the first private body is kept; later calls leave it unchanged.
	  if (_sipPrivateAttributes == null)  
	  {
		  _sipPrivateAttributes = attribute;
	  }	  
  }
  
  
  //**************************************************************************
  
  /**
   * Concat bytes arrays
   * @param a - The first array
   * @param b - The second array
   * @param count - The number of bytes of b to copy, all of b when not positive
   * @return The array of bytes <code>byte[]</code> contains the set of data
   */
  public static byte[] concat(byte[] a, byte[] b, int count) 
  {
	  // A null a counts as empty. A count of zero or less copies all of b, so a 3-byte a and a
	  // 5-byte b with -1 yield 8 bytes, a's 3 then b's 5. A positive count copies only b's first
	  // count bytes, so b must hold at least that many.
	  int aLen = a != null ? a.length : 0;
	  int bLen = b != null ? b.length : 0;
	  if (count <= 0) count = bLen;
	  byte[] c = new byte[aLen + count];
	  if (a != null) System.arraycopy(a, 0, c, 0, aLen);
	  System.arraycopy(b, 0, c, aLen, count);
	  return c;
  }
  
//**************************************************************************  
  
  private boolean exists(String item, Vector<String> _vector)
  {
    // Exact, case-sensitive match against each element; a missing vector means no match.
    if (_vector == null)
    {
      return false;
    }
    
    for (int i=0; i<_vector.size(); i++)
    {
      if (item.compareTo(_vector.elementAt(i)) == 0)
      {
	return true;
      }
    }
    
    return false;
  }
  
//**************************************************************************  
  
  private String getTag(String s)
  {
    // Returns the tag parameter including its ';tag=' prefix, or an empty string when there is
    // none or it sits at position 0. Example: '<sip:a@h>;tag=x9;lr' becomes ';tag=x9'.
    int index = s.indexOf(";tag=");
    
    if (index > 0)
    {    
      s = s.substring(index);
      
      // offset starts at 4 and grows with i, so it ends at the first ';' or space after the
      // prefix, or at the string's end.
      int offset = 4;
      
      for (int i=offset; i<s.length(); i++)
      {
      	if (s.charAt(i) == ';' || s.charAt(i) == ' ')
      	{
          break;
      	}
      	
      	else
      	{
	  offset++;
      	}
      }
      
      s = s.substring(0, offset);
      return s;
    }
    
    return "";
  }  
  
//**************************************************************************  
  
  protected static String getURIAlias(String s_uri)
  {
	  // Takes the text after the first 'sip:' up to '@' or '>': '<sip:alice@host>' gives 'alice',
	  // and '<sip:host>' gives 'host'. nextToken throws NoSuchElementException when only
	  // delimiters follow 'sip:'.
	  if (s_uri == null)
	  {
		  return null;
	  }

	  int index = s_uri.indexOf("sip:");

	  if (index == -1)
	  {
		  return null;
	  } //if

	  index+=4;
	  s_uri = s_uri.substring(index);

	  StringTokenizer st = new StringTokenizer(s_uri);
	  String s_alias = st.nextToken("@>");

	  return s_alias;  
  }
  
  
//**************************************************************************
  
  protected static String getURIAliasAndDomain(String s_uri)
  {
    // Keeps user and host together and stops at ';' or '>': '<sip:alice@host;transport=udp>' gives
    // 'alice@host'.
    if (s_uri == null)
    {
      return null;
    }
    
    int index = s_uri.indexOf("sip:");
    
    if (index == -1)
    {
      return null;
    }
    
    index+=4;
    s_uri = s_uri.substring(index);
    
    StringTokenizer st = new StringTokenizer(s_uri);
    String s_alias = st.nextToken(";>");
    
    return s_alias;
  }
 
//**************************************************************************
  
  private String normalizeDtmfHeader(String s)
  {
    // Case-insensitive lookup that returns the table spelling, so 'signal' becomes 'Signal';
    // unknown names come back unchanged.
    String s_upper = s.toUpperCase();
    
    boolean b_end = false;
    int i_index = 0;
    
    while (!b_end)
    {
      String s_header = _dtmfHeaderValue[i_index];
      
      if (s_header.compareTo("NULL") == 0)
      {
      	b_end = true;
      }
      
      if (s_upper.compareTo(s_header.toUpperCase()) == 0)
      {
	return s_header;
      }
      
      i_index++;
    }
    
    return s;
  }  
  
//**************************************************************************
  
  private String normalizeHeader(String s)
  {
    // Returns the canonical spelling of a known header, so 'CALL-ID' or 'call-id' becomes
    // 'Call-ID'. Any other name comes back unchanged, so custom headers keep the case they arrived
    // with.
    String s_upper = s.toUpperCase();
    
    // An empty name would fail at charAt(0) below.
    if (s_upper.length() == 0)
    {
      return s;
    }
    
    char cFirst = s_upper.charAt(0);
    
    int i_index = 0;
    
    while (true)
    {
      String s_header = _headerValue[i_index];
      
      if (s_header.compareTo("NULL") == 0)
      {
      	break;
      }
      
      String s_headerUpperCase = _headerValueUpperCase[i_index];
      
      // Comparing the first letter first skips the full string compare for most table entries.
      if (cFirst == s_headerUpperCase.charAt(0))
      {
	if (s_upper.compareTo(s_headerUpperCase) == 0)
	{
	  return s_header;
	}
      }
      
      i_index++;
    }
    
    return s;
  }  
  
//**************************************************************************

  protected static final String replaceAll(String s_original, String s_replace, String s_replaceBy)
  {    
    // Literal, case-sensitive replacement of every occurrence, with no regular expressions. The
    // search resumes after the inserted text, so a replacement that contains the search string
    // isn't matched again: replacing '%23' by '#' in 'a%23b%23' gives 'a#b#'.
    StringBuffer sb = new StringBuffer(s_original);
    
    boolean b_end = false;
    int i_index = 0;
    
    while (!b_end)
    {
      i_index = sb.toString().indexOf(s_replace, i_index);
      
      if (i_index >= 0)
      {
      	sb.replace(i_index, i_index+s_replace.length(), s_replaceBy);
      	i_index+=s_replaceBy.length();
      }
      
      else
      {
	b_end = true;
      }
    }
    
    return sb.toString();
  }    
  
//**************************************************************************
  
  /**
   * Add the attribute to the header of sip message
   * @param header - The index of the header
   * @param attribute - The value of the header
   */
  protected void addAttribute(byte header, String attribute)
  {
    // A null value adds nothing.
    if (attribute == null)
    {
      return;
    }
        
    if (_attributesHeaders == null)
    {
      _attributesHeaders = new Vector<String>();
      _attributesValues = new Vector<String>();
    }    
    
    // A Via value already present is skipped; the getAttributesVIA call works here only because
    // the vectors were created just above.
    if (header == VIA)
    {
      if (exists(attribute, getAttributesVIA()))
      {
	return;
      }
    }
    
    // The header is stored before any field is copied, so a Content-Length that fails to parse
    // stays in the header list while _contentLength keeps its old value.
    _attributesHeaders.addElement(_headerValue[header]);
    _attributesValues.addElement(attribute);
    
    try
    {      
      if (header == CONTENT_LENGTH)
      {
	_contentLength = Integer.parseInt(attribute);
	return;
      }
      
      else if (header == CONTENT_TYPE)
      {
	_contentType = attribute;
	return;
      }
      
      else if (header == TO)
      {
	_to = attribute;
	return;
      }
      
      else if (header == FROM)
      {
	_from = attribute;
	return;
      }
      
      else if (header == CSEQ)
      {
		// setSeqNumL keeps only the number before the first space of the CSeq value.
		setSeqNumL(attribute);
		return;
      }      
    }
    
    catch (Exception e)
    {
      return;
    }
  }
  
//** ************************************************************************
  
  protected void addAttribute(String headerName, String attribute)
  {
    if (_attributesHeaders == null)
    {
      _attributesHeaders = new Vector<String>();
      _attributesValues = new Vector<String>();      
    }
    
    
    // Map the parsed name onto its canonical spelling, so that later lookups by _headerValue
    // entries, which compare exactly, find it.
    headerName = normalizeHeader(headerName);
    
    if (headerName.compareTo(_headerValue[VIA]) != 0) 
    {
      // Refer-To values get these percent escapes decoded before storing, so '%40' becomes '@' and
      // '%3B' becomes ';'; any other escapes stay encoded.
      if (headerName.compareTo(_headerValue[REFERTO]) == 0) 
      {
	_attributesHeaders.addElement(headerName);
	
	attribute = replaceAll(attribute, "%23", "#");
	attribute = replaceAll(attribute, "%2C", ",");
	attribute = replaceAll(attribute, "%2B", "+");
	attribute = replaceAll(attribute, "%2D", "-");
	attribute = replaceAll(attribute, "%2E", ".");
	attribute = replaceAll(attribute, "%3B", ";");
	attribute = replaceAll(attribute, "%3D", "=");
	attribute = replaceAll(attribute, "%40", "@");
      }
      
      else if (headerName.compareTo(_headerValue[TO]) == 0) 
      {
	_attributesHeaders.addElement(headerName);
	// To values only get '?' and '#' decoded; the _to copy below receives the decoded text.
	attribute = replaceAll(attribute, "%3F", "?");    
	attribute = replaceAll(attribute, "%23", "#");    
      }
      
      else
      {
	_attributesHeaders.addElement(headerName);
      }
      
      _attributesValues.addElement(attribute);
    }
    
    else
    {
      // A Via value with a comma is stored as two Via entries, split at the first comma only: 'A,
      // B, C' gives 'A' and 'B, C'. A comma at position 0 keeps the value whole.
      int i_index = attribute.indexOf(",");
      
      if (i_index > 0)
      {	
	_attributesHeaders.addElement(headerName); 
	_attributesValues.addElement(attribute.substring(0, i_index));
	attribute = attribute.substring(i_index+1);
	
	if (attribute != null)
	{
	  _attributesHeaders.addElement(headerName);
	  _attributesValues.addElement(attribute.trim());
	}
      }
      
      else
      {
	_attributesHeaders.addElement(headerName); 
	_attributesValues.addElement(attribute);      
	
      }
    }
    
    // Copy selected headers into fields from the stored value; a Content-Length that doesn't parse
    // leaves _contentLength as it was.
    if (headerName.compareTo(_headerValue[CONTENT_LENGTH]) == 0)
    {
      try
      {
		_contentLength = Integer.parseInt(attribute);
      }
      
      catch (Exception e)
      {
      }
      return;
    }
    
    else if (headerName.compareTo(_headerValue[CONTENT_TYPE]) == 0)
    {
		_contentType = attribute;
		return;
    }
    
    else if (headerName.compareTo(_headerValue[TO]) == 0)
    {
		_to = attribute;
		return;
    }
    
    else if (headerName.compareTo(_headerValue[FROM]) == 0)
    {
		_from = attribute;
		return;
    }
    
    else if (headerName.compareTo(_headerValue[CSEQ]) == 0)
    {
		setSeqNumL(attribute);
		return;
    }
    
    else if (headerName.compareTo(_headerValue[AUTHORIZATION]) == 0)
    {
		// Each authentication header is parsed into an object, and a later header of the same kind
		// replaces the earlier object.
		_authorization = new JSC_Authorization(attribute);
		return;
    } 
    
    else if (headerName.compareTo(_headerValue[WWWAUTHENTICATE]) == 0)
    {
		_wwwAuthenticate = new JSC_Challenge(attribute);      
		return;
    } 
    
    else if (headerName.compareTo(_headerValue[PROXYAUTHENTICATE]) == 0)
    {
		_proxy_authenticate = new JSC_Challenge(attribute);
		return;
    } 
  }
  
//**************************************************************************  
  
  protected void addDTMFAttribute(byte header, String attribute)
  {
    // Unlike the string overload, this one doesn't append to _sipDtmfBodyAttributes, so
    // getDTMFBody won't show fields added here; build still writes them from the vectors.
    if (_dtmfAttributesHeaders == null)
    {
      _dtmfAttributesHeaders = new Vector<String>();
      _dtmfAttributesValues = new Vector<String>();
    }
    
    _dtmfAttributesHeaders.addElement(_dtmfHeaderValue[header]);
    _dtmfAttributesValues.addElement(attribute);
  }  
  
//**************************************************************************
  
  protected void addDTMFAttribute(String attributeName, String attributeValue)
  {
    // Canonical spelling first, so 'SIGNAL' is stored as 'Signal'.
    attributeName = normalizeDtmfHeader(attributeName);
    
    if (_dtmfAttributesHeaders == null)
    {
      _dtmfAttributesHeaders = new Vector<String>();
      _dtmfAttributesValues = new Vector<String>();
    }
    
    _dtmfAttributesHeaders.addElement(attributeName); 
    _dtmfAttributesValues.addElement(attributeValue);
    
    // Copy the field as 'name=value' plus CRLF for getDTMFBody.
    if (_sipDtmfBodyAttributes == null)
    {
      _sipDtmfBodyAttributes = new StringBuffer();
    }
    
    _sipDtmfBodyAttributes.append(attributeName);
    _sipDtmfBodyAttributes.append("=");
    _sipDtmfBodyAttributes.append(attributeValue);
    _sipDtmfBodyAttributes.append(CRLF);
  }    
  
//**************************************************************************
  
  protected void addSDPAttribute(byte header, String attribute)
  {
    // Stores only the letter and the value; unlike the string overload it neither tracks media
    // sections nor appends to _sipSDPBodyAttributes.
    if (_sdpAttributesHeaders == null)
    {
      _sdpAttributesHeaders = new Vector<String>();
      _sdpAttributesValues = new Vector<String>();
    }
    _sdpAttributesHeaders.addElement(_sdpHeaderValue[header]);
    _sdpAttributesValues.addElement(attribute);
  }
  
//**************************************************************************
  
  protected void addSDPAttribute(String attributeName, String attributeValue, boolean delayCreateInitMediaToNextAudioM)
  {
    if (_sdpAttributesHeaders == null)
    {
      _sdpAttributesHeaders = new Vector<String>();
      _sdpAttributesValues = new Vector<String>();
    }
    
    _sdpAttributesHeaders.addElement(attributeName);
    
    // For o= lines, k counts field boundaries (a space followed by a non-space) and indexNoSpace
    // remembers the second one. Six fields give five boundaries; more mean the user name holds
    // spaces.
    if (attributeName.compareTo(_sdpHeaderValue[OWNER]) == 0)
    {
	  char[] cChars = attributeValue.toCharArray();
	  int k = 0;
      int indexNoSpace = 0;
      for(int i = 0; i < cChars.length - 1; i++)
      {
    	  if(cChars[i] == ' ' && cChars[i + 1] != ' ')
    	  {
    		  if(++k == 2)
    		  {
    			  indexNoSpace = i;
    		  }
    	  }
      }
      
      // More fields than expected: the user name holds spaces, replace them by '_'
      if(k > 5)
      {
    	 String noSpaceStr =  attributeValue.substring(indexNoSpace);
    	 String fixNameStr =  attributeValue.substring(0,indexNoSpace);
    	 attributeValue = replaceAll(fixNameStr," ","_") + noSpaceStr;
      }
      
      _mediaAddressOwner = attributeValue.substring(attributeValue.lastIndexOf(" ") + 1).trim();
    }
    
    else if (attributeName.compareTo(_sdpHeaderValue[SESSION_NAME]) == 0)
    {
      
    }
    
    // rtpmap values are lower-cased so that codec names compare without regard to case; the stored
    // and built line change too.
    if (attributeValue.indexOf("rtpmap") >= 0)
    {
      attributeValue = attributeValue.toLowerCase();
    }
    
    _sdpAttributesValues.addElement(attributeValue);
    
    // Any value containing these words sets the flags, whatever the line letter.
    if (attributeValue.indexOf("sendonly") >= 0)
    {
      _isSendOnly = true;
    }
    
    if (attributeValue.indexOf("recvonly") >= 0)
    {
      _isRecvOnly = true;
    }
    
    // Expects the value to start with 'crypto:1 '. The suite is the word after it, and the key is
    // the text after 'inline:' up to the next space: 'crypto:1 SUITE_X inline:abc def' gives type
    // 'SUITE_X' and key 'abc'.
    if (attributeValue.indexOf("crypto:1 ") >= 0)
    {
    	String encodeSt1 = attributeValue.substring("crypto:1 ".length());
    	int p = encodeSt1.indexOf(' ');
    	if (p > 0)
    	{
    		_crypteType = encodeSt1.substring(0, p);
    	}
    	int inlineStart = encodeSt1.indexOf("inline:") + "inline:".length();
    	String encodeSt2 = inlineStart <= encodeSt1.length() ? encodeSt1.substring(inlineStart) : "";
    	p = encodeSt2.indexOf(' ');
    	if (p > 0)
    		_crypteKey = encodeSt2.substring(0, p);
    	else
    		_crypteKey = encodeSt2;
    }
    
    // An m= line stores the section in progress. It then starts a new section unless
    // delayCreateInitMediaToNextAudioM is true, in which case no section is open and following a=
    // lines attach to nothing.
    if (attributeName.compareTo(_sdpHeaderValue[MEDIADESCR]) == 0)
    {
      if (_currentSdpMedia != null)
      {
	if (_sdpMedia == null)
	{
	  _sdpMedia = new Vector<JSC_SdpMedia>();
	}
	
	_sdpMedia.addElement(_currentSdpMedia);
      }
      if (!delayCreateInitMediaToNextAudioM)
      {
	  _currentSdpMedia = new JSC_SdpMedia(attributeValue);
      }
    }
    
    else if (attributeName.compareTo(_sdpHeaderValue[MEDIAATTR]) == 0)
    {
      // Only these attribute kinds are copied into the open section; other a= values stay in the
      // SDP lists only.
      if (attributeValue.indexOf("rtpmap") >= 0 ||
	  attributeValue.indexOf("sendrecv") >= 0 ||
	  attributeValue.indexOf("recvonly") >= 0 ||
	  attributeValue.indexOf("rtcp") >= 0 ||
	  attributeValue.indexOf("fmtp") >= 0)
      {
	if (_currentSdpMedia != null)
	{
	  _currentSdpMedia.addAttribute(attributeValue);
	}
      }
    }
    
    else if (attributeName.compareTo(_sdpHeaderValue[BANDWIDTHINFO]) == 0 || attributeName.compareTo(_sdpHeaderValue[KEY]) == 0)
    {
    }
    
    else if (attributeName.compareTo(_sdpHeaderValue[CONNECTIONINFO]) == 0)
    {
      String tmpString = new String(attributeValue);
      
      int index = tmpString.indexOf(" "); 
      
      if (index >= 0)
      {
		tmpString = tmpString.substring(index+1);
		index = tmpString.indexOf(" "); 
		
		if (index >= 0)
		{
		  tmpString = tmpString.substring(index+1);
		  _mediaAddress = tmpString;
		}
      }
    }    
    
    else
    {
      // Any other letter, including v, o, s and t, drops the open section without storing it, so a
      // section's lines must follow its m= line directly.
      _currentSdpMedia = null;
    }
    
    // Every line is appended to the body buffer, whatever its handling above.
    if (_sipSDPBodyAttributes == null)
    {
      _sipSDPBodyAttributes = new StringBuffer();
    }
    
    _sipSDPBodyAttributes.append(attributeName);
    _sipSDPBodyAttributes.append("=");
    _sipSDPBodyAttributes.append(attributeValue);
    _sipSDPBodyAttributes.append(CRLF);  
  }  
  
//**************************************************************************  
  
  protected void addSIPFRAGAttribute(String attribute)
  {
    // Lines are kept in order; sipfrag, text, message-summary and request private bodies all use
    // this list.
    if (_sipfragAttributes == null)
    {
      _sipfragAttributes = new Vector<String>();
    }
    
    _sipfragAttributes.addElement(attribute);
  }        
  
//**************************************************************************

  /**
   * Build the message to be sent in the socket
   * @return The message bytes, or null when the message can't be built
   */
  protected byte[] build()
  {
	 // Text bodies are returned as two separately encoded parts joined with concat; every other
	 // message is converted once at the end with the platform default charset.
	 byte[] returnB = null;
	 byte[] returnTex = null;
    StringBuffer sb = null;
    
    Enumeration<String> attributesValues = null;
    Enumeration<String> attributesHeaders = null;
    
    switch (_type)
    {
      case REQUEST:
	      
		// Start line: method, request URI and the fixed SIPVERSION.
		sb = new StringBuffer(_method);
		sb.append(SP);
		sb.append(_requestURI);
		sb.append(SP);
		sb.append(SIPVERSION);
		sb.append(CRLF);
		
		// A request with no headers can't be built and yields null.
		if (_attributesValues == null)
		{
			return null;
		}
		
		if (_attributesHeaders == null)
		{
			return null;
		} 
		
		attributesValues = _attributesValues.elements();
		attributesHeaders = _attributesHeaders.elements();
		// Each header is written as 'Name: value' plus CRLF, in the order it was added.
		for (int i=0; i<_attributesHeaders.size(); i++)
		{
			String headerName = attributesHeaders.nextElement();
			String headerValue = attributesValues.nextElement();
			
			sb.append(headerName);
			sb.append(":");
			sb.append(SP);
			sb.append(headerValue);
			sb.append(CRLF);
		}

		// A body is written only for a positive _contentLength; each body block below emits the
		// blank line that separates it from the headers.
		if (_contentLength > 0)
		{
			// A private body takes the place of an SDP body.
			if (isSDPBody() && _sipPrivateAttributes == null)
			{
			  sb.append(CRLF);
			  
			  attributesValues = _sdpAttributesValues.elements();
			  attributesHeaders = _sdpAttributesHeaders.elements();
			  for (int i=0; i<_sdpAttributesHeaders.size(); i++)
			  {
				String headerName = attributesHeaders.nextElement();
				String headerValue = attributesValues.nextElement();
				
				sb.append(headerName);
				sb.append("=");
				sb.append(headerValue);
				sb.append(CRLF);
			  }
			}
			
			if (isDTMFBody())
			{
			  sb.append(CRLF);
			  attributesValues = _dtmfAttributesValues.elements();
			  attributesHeaders = _dtmfAttributesHeaders.elements();
			  
			  for (int i=0; i<_dtmfAttributesHeaders.size(); i++)
			  {
				String headerName = attributesHeaders.nextElement();
				String headerValue = attributesValues.nextElement();
				
				sb.append(headerName);
				sb.append("=");
				sb.append(headerValue);
				sb.append(CRLF);
			  }
			}
			
			if (isSIPFRAGBody())
			{
			  sb.append(CRLF);
			  
			  attributesValues = _sipfragAttributes.elements();
			  for (int i=0; i<_sipfragAttributes.size(); i++)
			  {
				sb.append(attributesValues.nextElement());
				sb.append(CRLF);
			  }
			}
			
			// Written when the type looks private or when private text was stored, even under
			// another type.
			if (isSIPPRIVATEBody() || _sipPrivateAttributes != null)
			{
			  sb.append(CRLF);
			  sb.append(_sipPrivateAttributes);
			  sb.append(CRLF);
			}

			// Text bodies are encoded with the sms charset
			if (isTEXTPLAINBody() || isTEXTHTMLBody())
			{
				// The text body starts with the blank line, joins its lines with a bare line feed
				// and ends without one.
				StringBuffer sbTex = new StringBuffer();
				sbTex.append(CRLF);

				attributesValues = _sipfragAttributes.elements();
				for (int i=0; i<_sipfragAttributes.size(); i++)
				{
					sbTex.append(attributesValues.nextElement());
					if (attributesValues.hasMoreElements())	sbTex.append(CR);
				}
				
				if (sbTex != null)
				{
					// Headers use the platform default charset and the text part uses _smsCharset;
					// if that charset is unknown, the headers are returned alone.
					returnB = sb.toString().getBytes();

					try
		            {
						returnTex = sbTex.toString().getBytes(_smsCharset);
		            }
		            catch (Exception e)
		            {
		            	
		            }
		            
					if(returnTex != null)
					{
						// concat with -1 appends all of the encoded text.
						return concat(returnB, returnTex, -1);
					}
					else
					{
						return returnB;
					}
				}
			}
		}
		
		else
		{
			// Without a body, the blank line ends the message.
			sb.append(CRLF);
		}
		break;
	   
      case RESPONSE:
        // Response start line: version, status code and reason phrase. This branch expects headers
        // to be present.
        sb = new StringBuffer(SIPVERSION);
        sb.append(SP);
        sb.append(_statusCode);
        sb.append(SP);
        sb.append(_reasonPhrase);
        sb.append(CRLF);
        
        attributesValues = _attributesValues.elements();
        attributesHeaders = _attributesHeaders.elements();
        
        for (int i=0; i<_attributesHeaders.size(); i++)
        {
          String headerName = attributesHeaders.nextElement();
          String headerValue = attributesValues.nextElement();
          
          sb.append(headerName);
          sb.append(":");
          sb.append(SP);
          sb.append(headerValue);
          sb.append(CRLF);
        }
        
        // Responses carry only SDP or private bodies.
        if (_contentLength > 0)
        {
          if ( isSDPBody() && _sipPrivateAttributes == null)
          {
	    sb.append(CRLF);
	    	    
	    attributesValues = _sdpAttributesValues.elements();
	    attributesHeaders = _sdpAttributesHeaders.elements();
	    for (int i=0; i<_sdpAttributesHeaders.size(); i++)
	    {
	      String headerName = attributesHeaders.nextElement();
	      String headerValue = attributesValues.nextElement();
	      
	      sb.append(headerName);
	      sb.append("=");
	      sb.append(headerValue);
	      sb.append(CRLF);
	    }
          }
          
          // With only an SDP body, the message ends after its last line without an extra CRLF.
          if (!isSIPPRIVATEBody() && _sipPrivateAttributes == null)
          {
	    break;
          }
          
	  sb.append(CRLF);
	  
	  sb.append(_sipPrivateAttributes);            
        }
	
	// Reached without a body, where it forms the blank line, or after a private body.
	sb.append(CRLF);
	
	break;
	
      default:
        // No type set: nothing to build.
        return null;
    }
    
    return sb.toString().getBytes();
  }
  
//**************************************************************************  
  
  protected void changeAddressInSDPHeaders(String from, String to)
  {
    int i_sub = 0;
    
    Vector<String> vect = _sdpAttributesValues;
    
    if (_sdpAttributesHeaders == null)
    {
      return;
    }
    
    if (vect == null)
    {
      return;
    }
    
    // The loop bound is the header vector's size, so both SDP vectors must have the same length.
    for (int i=0; i<_sdpAttributesHeaders.size(); i++)
    {
      String s = vect.elementAt(i);
      
      int i_origin = s.length();
      
      s = replaceAll(s, from, to);
      
      int i_new = s.length();
      
      vect.setElementAt(s, i);
      
      i_sub+= (i_new-i_origin);
    }
    
    _contentLength += i_sub;
  }
  
//**************************************************************************  
  
  protected void contentLengthAdd(int c)
  {
    // Callers adjust the counter when they add body text themselves; it doesn't change the
    // Content-Length header text.
    _contentLength+=c;
  }
  
//**************************************************************************  
  
  /**
   * Parse requests headers
   * @param line - The request line
   * @param st - Tokenizer over the rest of the message
   */
  protected void decodeSipRequest(String line, StringTokenizer st)
  {    
    // Expects _method set and the tokenizer placed just after the method. Two spaces after the
    // method mean an empty request URI, because the tokenizer would otherwise skip the second
    // space and read the version as the URI.
    int i_index = _method.length();
    
    if (line.length() > i_index+1 && line.charAt(i_index) == ' ' && line.charAt(i_index+1) == ' ')
    {
      _requestURI = "";
    }
    
    else
    {
      _requestURI = st.nextToken();
    }
    
    // The version token ends at a space or line feed; from here on tokens split on line feeds
    // only, so each one keeps its trailing carriage return.
    String sipVersion = st.nextToken(SP + CR);
    
    setSipVersion(sipVersion);
    
    Vector<String> v_lines = new Vector<String>();
    
    // Collect header lines until the blank line, which arrives as a lone carriage return.
    while (st.hasMoreTokens())
    {
      String s = st.nextToken(CR);
      
      if ((s.charAt(0) == CRLF.charAt(0) && s.length() == 1 ) || (s.charAt(0) == '\n' && s.charAt(1) == CRLF.charAt(0)))
      {
	break;
      }
      
      else
      {
	v_lines.addElement(s);
      }
    }
    
    // Each line splits at its first colon, a second colon right after it is dropped, and name and
    // value are trimmed. Lines without a colon, or starting with one, are ignored.
    for (int i=0; i<v_lines.size(); i++)
    {
      String s = v_lines.elementAt(i);
      i_index = s.indexOf(':');
      
      if (i_index > 0)
      {
	String s_key = s.substring(0, i_index);	
	s = s.substring(i_index+1);
	
	if (s.length() > 0 && s.charAt(0) == ':')
	{
	  s = s.substring(1);
	}
	
	// addAttribute sets _contentType and _contentLength, which the body checks below depend on, so
	// all headers must be stored before the body is read.
	addAttribute(s_key.trim(), s.trim());
      }
    }
    
    v_lines.removeAllElements();
    
    // Exactly one body form is read: the first content-type check that matches, in this order.
    if (isSDPBody())
    {
      while (st.hasMoreTokens())
      {	
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  break;
	}
	
	StringTokenizer new_st = new StringTokenizer(s, "=");
	
	if (new_st.hasMoreTokens())
	{
	  String s_key = new_st.nextToken("=");
	  
	  if (new_st.hasMoreTokens())
	  {
	    String s_value = new_st.nextToken("\n\r");
	    
	    if (s_value.charAt(0) == '=')
	    {
	      s_value = s_value.substring(1);
	    }
	    
	    addSDPAttribute(s_key.trim(), s_value.trim(), false);
	  }
	}
      }
      
      // Store the last media section, which no later m= line closed.
      stopSdpAddAttribute();
      return;
    }
    
    else if (isDTMFBody())
    {
      while (st.hasMoreTokens())
      {
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  return;
	}
	
	// The value is read with '=' still as the delimiter: 'Signal=5' gives 'Signal' and '5', and a
	// value holding '=' is cut there.
	StringTokenizer new_st = new StringTokenizer(s);
	if (new_st.hasMoreTokens())
	{
	  String s_key = new_st.nextToken("=");
	  
	  if (new_st.hasMoreTokens())
	  {
	    String s_value = new_st.nextToken();
	    if (s_value.charAt(0) == '=')
	    {
	      s_value = s_value.substring(1);
	    }
	    addDTMFAttribute(s_key.trim(), s_value.trim());
	  }
	}
      }
    }
    
    else if (isSIPFRAGBody())
    {
      // The remaining body forms each store trimmed lines in the sipfrag list, private bodies
      // included.
      while (st.hasMoreTokens())
      {
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  return;
	}
	
	addSIPFRAGAttribute(s.trim());        
      }      
    }

    else if (isTEXTPLAINBody())
    {
      while (st.hasMoreTokens())
      {
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  return;
	}
	
	addSIPFRAGAttribute(s.trim());        
      }      
    }
    
    else if (isTEXTHTMLBody())
    {
      while (st.hasMoreTokens())
      {
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  return;
	}
	
	addSIPFRAGAttribute(s.trim());        
      }      
    }
    
    else if (isMESSAGEBody())
    {
      while (st.hasMoreTokens())
      {
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  return;
	}
	
	addSIPFRAGAttribute(s.trim());        
      }      
    }
    
    else if (isSIPPRIVATEBody())
    {
      while (st.hasMoreTokens())
      {
	String s = st.nextToken(CR);
	
	if (s == null)
	{
	  return;
	}
	
	addSIPFRAGAttribute(s.trim());        
      }      
    }    
  }  
  
//**************************************************************************  
  
  /**
   * Parse responses headers
   * @param line - The status line
   * @param st - Tokenizer over the rest of the message
   * @return false when the status code can't be parsed, true otherwise
   */
  protected boolean decodeSipResponse(String line, StringTokenizer st)
  {
	// Expects the tokenizer just after the version token; a status code that doesn't parse returns
	// false before anything is stored.
	int i_statusCode = 0; //!< The status code
	
    try
      {
	String s = st.nextToken();
	i_statusCode = Integer.parseInt(s);
      }
      
      catch (Exception e)
      {
	return false;
      }                
      
    setStatusCode(i_statusCode);
    // The reason phrase is the rest of the status line, trimmed.
    setReasonPhrase(st.nextToken(CR).trim());
    
    String s_lastKey = null;
    String s_lastValue = null;
    String s_text = null;

    while (st.hasMoreTokens())
    {
    	String s1 = st.nextToken(CR);

    	if (s1 == null)
    	{
    		break;
    	}

    	else 
    	{
    		if ((s1.charAt(0) == CRLF.charAt(0) && s1.length() == 1 ) || s1.charAt(0) == '\n' && s1.charAt(1) == CRLF.charAt(0))
    		{
    			break;
    		}
    	}

    	// A line ending with a comma continues on the next line
    	if(s1.endsWith(",\r"))
    	{
    		// A header line ending in a comma and a carriage return is joined to the next one, so
    		// 'Allow: INVITE,' then ' ACK' gives 'Allow: INVITE, ACK'. Only the carriage return is
    		// removed, so the comma stays.
    		if(s_text == null)
    		{
    			s_text = s1.substring(0, s1.length() - 1);
    		}
    		else
    		{
    			s_text = s_text + s1.substring(0, s1.length() - 1); 
    		}
    		continue;
    	}
    	else if(s_text != null)
    	{
    		// The last piece closes the joined line, which is then parsed as one header.
    		s_text += s1;
    		s1 = s_text;
    		s_text = null;
    	}

    	StringTokenizer sub_st = new StringTokenizer(s1);

    	if (!sub_st.hasMoreTokens())
    	{
    		continue;
    	}

    	// The name ends at the first colon; the value token then starts with that colon, which is
    	// stripped below.
    	s_lastKey = sub_st.nextToken(":");

    	if (!sub_st.hasMoreTokens())
    	{
    		continue;
    	}

    	s_lastValue = sub_st.nextToken(CR);

    	if (s_lastValue == null || s_lastKey == null)
    	{
    		break;
    	}

    	if (s_lastValue.charAt(0) == ':')
    	{
    		s_lastValue = s_lastValue.substring(1);
    	} 

    	addAttribute(s_lastKey.trim(), s_lastValue.trim());
    } 

    // Each SDP line takes its value as everything after its first '=', so values containing '='
    // stay whole.
    if (isSDPBody())
    {
	while (st.hasMoreTokens())
	{
	  String s = st.nextToken(CR);
	  
	  if (s == null)
	  {
	    break;
	  }
	  
	  StringTokenizer new_st = new StringTokenizer(s, "=");
	  
	  if (new_st.hasMoreTokens())
	  {
	    String s_key = new_st.nextToken("=");
	    int i_index = s.indexOf("=");
	    
	    if (i_index >= 0)
	    {
	      i_index++;
	      s_lastValue = s.substring(i_index);
	    }  
	    
	    if (s_lastValue == null)
	    {
	      continue;
	    }
	    
	    if (s_lastValue.length() > 0 && s_lastValue.charAt(0) == '=')
	    {
		  s_lastValue = s_lastValue.substring(1);
	    }
	    addSDPAttribute(s_key.trim(), s_lastValue.trim(), false);
	  }  
	}
	stopSdpAddAttribute();      	
    }
    
    else if (isSIPPRIVATEBody())
    {
    	// All remaining lines are trimmed and joined with no separator into one string, stored
    	// only if no private text exists yet.
    	String s_privatePhone = "";
    	
	do
	{
		try
		{
			s_text = st.nextToken(CR);

			if (s_text != null)
			{
				s_privatePhone += s_text.trim();
			}        	  

			if (!st.hasMoreTokens())
			{
				break;
			}        	  
		}

		catch (Exception e)
		{
			break;
		}
	} while (true);

	addSIPPRIVATEAttribute(s_privatePhone);    	
    }    
    
    // true also when header or body parsing stopped early.
    return true;
  }
  
//************************************************************************** 
    
  protected String display()
  {
    // Rebuilds the message and decodes the bytes as UTF-8; returns null when build does.
    byte[] theBytes = build();
    String theString = null;
    
    if(theBytes == null)
    {
    	return null;
    }
    
    try
    {		
    	theString = new String(theBytes,"UTF-8");
    }
    catch (Exception e)
    {
    }
    
    return theString;
  }  
 
//***************************************************************************
  
  protected String getAttribute(byte header)
  {
    // Returns the value of the first header with that canonical name, or null; the header vectors
    // must already exist.
    String s = _headerValue[header];
    
	int i_index = _attributesHeaders.indexOf(s);
	
	if (i_index >= 0)
	{
		return _attributesValues.elementAt(i_index);
	}
	 
    return null;
  }  
  
//**************************************************************************
  
	protected Vector<String> getAttributesRECORDROUTE()
	{
		// Record-Route values in stored order, or null rather than an empty vector when there are
		// none.
		Vector<String> vect = null;

		int j_max = _attributesHeaders.size();

		for (int i=0; i<j_max; i++)
		{
			String tmpStr = _attributesHeaders.elementAt(i);

			if ((tmpStr.equals(_headerValue[RECORD_ROUTE])))
			{
				if (vect == null)
				{
					vect = new Vector<String>(); 
				} 

				vect.addElement(_attributesValues.elementAt(i));
			}
		}    

		return vect;
	}
 
//**************************************************************************   
	
	protected Vector<String> getAttributesRECORDROUTE_OR_ROUTE()
	{
		// Route and Record-Route values interleaved in stored order, or null when neither is
		// present.
		Vector<String> vect = null;
		int j_max = _attributesHeaders.size();

		for (int i=0; i<j_max; i++)
		{
			String tmpStr = _attributesHeaders.elementAt(i);

			if ((tmpStr.equals(_headerValue[RECORD_ROUTE])) || (tmpStr.equals(_headerValue[ROUTE])))
			{
				if (vect == null)
				{
					vect = new Vector<String>(); 
				} 

				vect.addElement(_attributesValues.elementAt(i));      
			}
		} 

		return vect;
	}	
  
//**************************************************************************  

  protected Vector<String> getAttributesVIA()
  {
    // Via values in stored order, or null when there are none; addAttribute(byte) uses this to
    // skip duplicates.
    Vector<String> vect = null;
    
    for (int i=0; i<_attributesHeaders.size(); i++)
    {      
      String s = _attributesHeaders.elementAt(i);
      
      if (s.compareTo(_headerValue[VIA]) == 0)
      {
	if (vect == null)
	{
	  vect = new Vector<String>(); 
	} 
	
	vect.addElement(_attributesValues.elementAt(i));	
      }
    }
    
    return vect;
  }  
  
//**************************************************************************  
  
  protected JSC_Authorization getAuthorization()
  {
    return _authorization;
  }  
  
//**************************************************************************  
  
  protected int getCodecVal(String codecTag, int modeRequired)
  {
    // Searches audio sections for the payload number mapped to codecTag. With modeRequired of -1
    // or less, the first match wins. Otherwise the match also needs its 'fmtp:<payload>' attribute
    // to contain 'mode=<modeRequired>' after its start, as payload 97 with 'fmtp:97 mode=30' does
    // for 30.
    if (codecTag == null)
    {
      return -1;
    }    
    
    int index = -1;
    
    for (int i=0; i<_sdpMedia.size(); i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.AUDIO)
      {
	index = media.getRtpmapPayload(codecTag);	
	
	if (index > -1)
	{
	  if (modeRequired > -1)
	  {
	    String fmtp = media.getAttribute("fmtp:" + index);
	    
	    if (fmtp != null)
	    {
	      if (fmtp.indexOf("mode=" + modeRequired) > 0)
	      {
		return index;
	      }
	    }
	  }
	  
	  else
	  {
	    return index;
	  }
	}        
      }
    }
    
    // When no section meets the mode, the number found in the last audio section searched is
    // returned, or -1.
    return index;
  }
  
//**************************************************************************  
  
  protected String getContactURI()
  {
	  if(_contactURI != null)
	  {
		  return _contactURI; 
	  }
	  
	  String s_contact = getAttribute(JSC_SipMessage.CONTACT);
	  
	  String prefix = "";
	  String uri = null;
	  
	  if (s_contact != null)
	  {
		  JSC_SipContact contact = new JSC_SipContact();
		  contact.decodeSIP(s_contact);	  
		  
		  if (contact.getNameAddr() != null)
		  {
			  String s_tmp = contact.getNameAddr();
			  s_tmp += "@";

			  prefix = s_tmp;	      
		  }
		  else
		  {
			  prefix = "";
		  }

		  // The getHostN value is used when non-null, otherwise getIpAddr; a port of -1 is left
		  // out.
		  uri = prefix + ((contact.getHostN() != null) ? contact.getHostN() : contact.getIpAddr()); 

		  if (contact.getPort() != -1)
		  {
			  uri += ":" + contact.getPort();
		  }

		  uri = "sip:" + (contact.getInUriParameters() != null ? uri + ";" + contact.getInUriParameters() : uri);
		  _contactURI = uri;
		  return _contactURI;
	  }
	  else
	  {
		  return null;
	  }
  }
  
//**************************************************************************   

  protected int getContentLength()
  {
    return _contentLength;
  }  
  
//**************************************************************************    
  
  protected byte[] getCryptoKey(String encrypteType)
  {
	  // Returns a key only when encrypteType equals the suite parsed from the SDP crypto line,
	  // passing the key text to JSC_Aes.decodeFromBase64; otherwise null.
	  if (_crypteKey == null || _crypteType == null || encrypteType == null || !encrypteType.equals(_crypteType))
	  {
	      return null;
	  }
	  return JSC_Aes.decodeFromBase64(_crypteKey);
  }
  
//**************************************************************************   

  
  protected String getDTMFBody()
  {
    // null until a DTMF field has been added through the string overload.
    if (_sipDtmfBodyAttributes != null)
    {
      return _sipDtmfBodyAttributes.toString();
    }
    
    return null;
  }
  
//**************************************************************************   
  
  protected String getFROMDisplayName()
  {
    // The display name is the text before '<sip:' in From, minus the character just before it and
    // all double quotes, trimmed, so '"Alice" <sip:a@h>' gives 'Alice'. A result is cached only
    // when non-empty, and '<sip:' at position 0 means no name.
    if (_fromDisplayName != null)
    {
      return _fromDisplayName;
    }
    
    if (_from == null)
    {
      return null;
    }
    
    int i_index = _from.indexOf("<sip:");
    
    if (i_index > 0)
    {
      String s = _from.substring(0, i_index-1);
      s = replaceAll(s, "\"", "");
      s = s.trim();
      
      if (s.length() == 0)
      {
	return null;
      }
      
      else
      {
	_fromDisplayName = s;
	return s;
      }
    }
    
    return null;
  }   
  
//**************************************************************************   
  
  protected String getFROMalias()
  {
    // Same rule as getURIAlias, applied to From: 'sip:alice@h' gives 'alice'.
    if (_from == null)
    {
      return null;
    }
    
    int i_index = _from.indexOf("sip:");
    
    if (i_index == -1)
    {
      return null;
    }
    
    i_index+=4;
    String s = _from.substring(i_index);
        
    StringTokenizer st = new StringTokenizer(s);
    String s_ret = st.nextToken("@>");
    return s_ret;
  }    
  
//**************************************************************************   
  
  protected String getFROMtag()
  {
    // Includes the ';tag=' prefix, as getTag returns it; _from must have been set.
    return getTag(_from);
  }
  
//**************************************************************************   
  
  protected String getMediaAddress()
  {
    // The c= address wins over the o= address; null when neither line was seen.
    if (_mediaAddress != null)
    {
      return _mediaAddress;
    }
    
    return _mediaAddressOwner;
  }
  
//**************************************************************************   
  
  protected String getProfileID()
  {
    // First non-empty profile ID from the video sections in order, or an empty string; _sdpMedia
    // must be set.
    String profileID = "";
    
    for (int i=0; i<_sdpMedia.size(); i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.VIDEO)
      {
	profileID = media.getFmtpProfileID();
	
	if (!profileID.equals(""))
	{
	  return profileID;
	}        
      }
    }
    
    return profileID;
  }  
  
//**************************************************************************   
  
  protected JSC_Challenge getProxyAuthenticateChallenge()
  {
    return _proxy_authenticate;
  }
  
//**************************************************************************   
  
  /**
   * Get the reason phrase of a status code
   * @param i_statusCode - The status code
   * @return The reason phrase, "???" when unknown
   */
  protected String getReasonPhrase(int i_statusCode)
  {
    // Unlisted codes, including several defined above such as 408 or 500, get '???'.
    String s_reasonPhrase = "???";
    
    switch(i_statusCode)
    {
      case TRYING:
	s_reasonPhrase = "Trying";
	break;
	
      case RINGING:
	s_reasonPhrase = "Ringing";
	break;
	
      case SESSIONPROGRESS:
	s_reasonPhrase  = "Session Progress";
	break;
	
      case OK:
	s_reasonPhrase = "OK";
	break;
	
      case ACCEPTED:
	s_reasonPhrase = "Accepted";
	break;
	
      case BUSYHERE:
	s_reasonPhrase = "Busy here";
	break;
	
      case REQUESTTERMINATED:
	s_reasonPhrase = "Request terminated";
	break;
	
      case DECLINE:
	s_reasonPhrase = "Decline";
	break;
	
      case TEMPORARYUNAVAILABLE:
	s_reasonPhrase = "Temporary unavalaible";
	break;
	
      case NOTFOUND:
	s_reasonPhrase = "Not found";
	break;
	
      case MOVEDTEMPORARILY:
	s_reasonPhrase = "Moved Temporarily";
	break;
	
      case FORBIDDEN:
	s_reasonPhrase = "Forbidden";
	break;
	
      case UNAUTHORIZED:
	s_reasonPhrase = "Unauthorized";
	break;
	
      case UNSUPPORTEDMEDIATYPE:
	s_reasonPhrase = "Unsupported media";
	break;
	
      case INTERVALTOOSMALL:
	s_reasonPhrase = "Interval too small";
	break;
    }
    return s_reasonPhrase;
  }
  
//**************************************************************************   

  protected String getRequestURI()
  {
    return _requestURI;
  }
  
//**************************************************************************   
  
  protected Vector<String> getSDPheaders()
  {
    return _sdpAttributesHeaders;
  }
  
//**************************************************************************   
  
  protected Vector<String> getSDPvalues()
  {
    return _sdpAttributesValues;
  }  
  
//**************************************************************************   
  
  protected Vector<JSC_SdpMedia> getSdpMedia()
  {
    return _sdpMedia;
  }  
  
//**************************************************************************   
  
  protected JSC_SdpMedia getSdpMediaAUDIO()
  {
    // Finds the first audio section and caches it; the cache lasts until setSdpMedia.
    if (_sdpMedia == null)
    {
      return null;
    }
    
    if (_sdpMediaAUDIO != null)
    {
      return _sdpMediaAUDIO;
    }
    
    int i_size = _sdpMedia.size();
    
    for (int i=0; i<i_size; i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.AUDIO)
      {
	_sdpMediaAUDIO = media;
	return media;
      }
    }
    
    return null;
  }  
  
//**************************************************************************   

  protected JSC_SdpMedia getSdpMediaIMAGE()
  {
    // First image section in order, not cached.
    if (_sdpMedia == null)
    {
      return null;
    }
    
    int i_size = _sdpMedia.size();
    
    for (int i=0; i<i_size; i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.IMAGE)
      {
	return media;
      }
    }
    
    return null;
  }
  
//**************************************************************************
  
  protected JSC_SdpMedia getSdpMediaVIDEO()
  {
    // First video section in order, not cached.
    if (_sdpMedia == null)
    {
      return null;
    }
    
    int i_size = _sdpMedia.size();
    
    for (int i=0; i<i_size; i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.VIDEO)
      {
	return media;
      }	
    }
    
    return null;
  }  
  
//**************************************************************************

    
	public String getSenderAddress()
	{
		return _senderAddress;
	}
  
//**************************************************************************

	public int getSenderPort()
	{
		return _senderPort;
	}  
  
//**************************************************************************
  
	protected long getSeqNumL()
	{
		return _seqNum;
	}
  
//**************************************************************************     
    
	protected Vector<String> getSipFragBody()
	{
		return _sipfragAttributes;
	} 

//**************************************************************************
  
	protected String getSipVersion()
	{
		return _sipVersion;
	}
  
//**************************************************************************
  
	protected int getStatusCode()
	{
		return _statusCode;
	}
   
//**************************************************************************

	protected String getTOalias()
	{
		// Like getFROMalias but also decodes '%23' to '#', so 'sip:%23100@h' gives '#100'.
		if (_to == null)
		{
			return null;
		}

		int i_index = _to.indexOf("sip:");

		if (i_index == -1)
		{
			return null;
		}

		i_index+=4;
		String s = _to.substring(i_index);

		StringTokenizer st = new StringTokenizer(s);
		String s_ret = st.nextToken("@>");

		if (s_ret != null)
		{
			s_ret = replaceAll(s_ret, "%23", "#");
		}

		return s_ret;
	}

//**************************************************************************   
  
	protected String getTOtag()
	{
		// Includes the ';tag=' prefix; empty when To carries no tag.
		return getTag(_to);
	}  
   
//**************************************************************************   
  
  protected int getVideoCodec(String codec_arg)
  {
    // Payload number of codec_arg in the first video section that maps it, or -1.
    if (codec_arg == null)
    {
      return -1;
    }
    
    int payLoad = -1;
    
    for (int i=0; i<_sdpMedia.size(); i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.VIDEO)
      {
	payLoad = media.getRtpmapPayload(codec_arg);
	
	if (payLoad > -1)
	{
	  return payLoad;
	}
      }
    }
    
    return payLoad;
  }  
  
//**************************************************************************   
  
  protected JSC_Challenge getWWWAuthenticateChallenge()
  {
   return _wwwAuthenticate;
  }
  
// ************************************************************************** 
  
  protected boolean hasAudioCodec(String s, int payLoad)
  {
    // True when an audio section has an attribute whose upper-cased text contains s after its
    // first character, or lists payLoad among its formats. s is compared against upper-case text,
    // so lower-case letters in s never match an attribute.
    for (int i=0; i<_sdpMedia.size(); i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      if (media.getType() == JSC_SdpMedia.AUDIO)
      {
	for (int j=0; j<media.getAttributes().size(); j++)
	{
	  String ss = media.getAttributes().elementAt(j);
	  ss = ss.toUpperCase();
	  
	  if (ss.indexOf(s) > 0)
	  {
	    return true;
	  }
	}
	
	for (int j=0; j<media.getFormats().size(); j++)
	{
	  if (media.getFormats().elementAt(j).equals(payLoad + ""))
	  {
	    return true;
	  }        
	}
      }
    }
    return false;
  }  
  
//**************************************************************************   
  
  protected boolean hasVideoCodec(String s, int payLoad)
  {
    // Same test as hasAudioCodec, applied to video sections.
    for (int i=0; i<_sdpMedia.size(); i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);
      
      if (media.getType() == JSC_SdpMedia.VIDEO)
      {
	for (int j=0; j<media.getAttributes().size(); j++)
	{
	  String ss = media.getAttributes().elementAt(j);
	  ss = ss.toUpperCase();
	  
	  if (ss.indexOf(s) > 0)
	  {
	    return true;
	  }
	}
	
	for (int j=0; j<media.getFormats().size(); j++)
	{
	  if (media.getFormats().elementAt(j).equals(payLoad + ""))
	  {
	    return true;
	  }
	}        
      }
    }
    
    return false;
  }
  
 // **************************************************************************  
  
  protected boolean isDTMFBody()
  {
    // Case-insensitive; 'dtmf' must appear after the first character, as in
    // 'application/dtmf-relay'.
    if (_contentType == null)
    {
      return false;
    }
    
    if (_contentType.toLowerCase().indexOf("dtmf") > 0)
    {
      return true;
    }
    
    return false;
  }
  
// **************************************************************************  
  
  protected boolean isMESSAGEBody()
  {
    // 'message-summary' must appear after the first character, as in
    // 'application/simple-message-summary'.
    if (_contentType == null)
    {
      return false;
    }
    
    if (_contentType.toLowerCase().indexOf("message-summary") > 0)
    {
      return true;
    }
    
    return false;
  }
  
// **************************************************************************    
  
  protected boolean isRecvOnly()
  {
    return _isRecvOnly;
  }
  
// **************************************************************************  
  
  protected boolean isRequest(String s_method)
  {
    // Exact, case-sensitive match; all fourteen slots are checked, the end marker included.
    for (int i=0; i<14; i++)
    {
      if (s_method.equals(_methodsList[i]))
      {
        return true;
      }
    }
    
    return false;
  }
  
// **************************************************************************  
  
  protected boolean isSDPBody()
  {
    // Needs a positive _contentLength as well as 'sdp' after the first character of the type, as
    // in 'application/sdp'.
    if (_contentType == null)
    {
    	return false;
    }
    
    if ((getContentLength() <= 0))
    {
    	return false;
    }
    
    if (_contentType.toLowerCase().indexOf("sdp") > 0)
    {
    	return true;
    }
    
    return false;
  }  
  
// **************************************************************************    
  
  protected boolean isSIPFRAGBody()
  {
    // 'sipfrag' must appear after the first character, as in 'message/sipfrag'.
    if (_contentType == null)
    {
      return false;
    }
    
    if (_contentType.toLowerCase().indexOf("sipfrag") > 0)
    {
      return true;
    }
    
    return false;
  }
  
// **************************************************************************    
  
  protected boolean isSIPPRIVATEBody()
  {
    // Case-sensitive, and any position counts: a type containing 'private', 'csta' or 'xml'
    // qualifies, so 'application/pidf+xml' does too.
    if (_contentType == null)
    {
      return false;
    }
    
    if (_contentType.indexOf("private") >= 0 || _contentType.indexOf("csta") >= 0 || _contentType.indexOf("xml") >= 0)
    {
      return true;
    }
    
    return false;
  }  
  
// **************************************************************************    
  
  protected boolean isSendOnly()
  {
    return _isSendOnly;
  }
  
// ************************************************************************** 

 
  protected boolean isTEXTHTMLBody()
  {
    // Case-insensitive; 'text/html' may appear anywhere in the type.
    if (_contentType == null)
    {
      return false;
    }
    
    if (_contentType.toLowerCase().indexOf("text/html") >= 0)
    {
      return true;
    }
    
    return false;
  }   
  
// ************************************************************************** 

 
  protected boolean isTEXTPLAINBody()
  {
    // Case-insensitive; 'text/plain' may appear anywhere in the type.
    if (_contentType == null)
    {
      return false;
    }
    
    if (_contentType.toLowerCase().indexOf("text/plain") >= 0)
    {
      return true;
    }
    
    return false;
  }    
  
// ************************************************************************** 

  protected void setAttributesRECORDROUTE(Vector<String> vect)
  {
    // Each value is added through addAttribute(byte) as a Record-Route header, in order; vect must
    // not be null.
    for (int i=0; i<vect.size(); i++)
    {
      addAttribute(RECORD_ROUTE, vect.elementAt(i));
    }
  }  
  
// **************************************************************************  

  protected void setAttributesVIA(Vector<String> vect)
  {
    // Via values already stored are skipped by addAttribute(byte).
    if (vect == null)
    {
      return;
    }
    
    for (int i=0; i<vect.size(); i++)
    {
      addAttribute(VIA, vect.elementAt(i));
    }
  }
  
//**************************************************************************    
  
  protected void setContentLength(int i)
  {
    // Sets the counter only; the Content-Length header text isn't touched.
    _contentLength = i;
  }
    
//**************************************************************************    
  
  protected void setMethod(String s_method)
  {
    _method = s_method;
  }
 
//**************************************************************************    
  
  protected void setReasonPhrase(String s_reasonPhrase)
  {
    _reasonPhrase = s_reasonPhrase;
  }  
  
//**************************************************************************  
  
  protected void setRequestURI(String s_requestURI)
  {
    _requestURI = s_requestURI;
  }
 
//**************************************************************************
  
  protected void setSDPheaders(Vector<String> vect)
  {
    _sdpAttributesHeaders = vect;
  }  
  
//**************************************************************************
  
  protected void setSDPvalues(Vector<String> vect)
  {
    _sdpAttributesValues = vect;
  }  
   
//**************************************************************************  
  
  protected void setSdpMedia(Vector<JSC_SdpMedia> vect_media, boolean delayCreateInitMediaToNextAudioM)
  {
    // Regenerates SDP lines from media objects and grows _contentLength by each line's size: value
    // length, plus 2 for the letter and '=', plus 2 for CRLF. Example: 'audio 4000 RTP/AVP 0 8' is
    // 22 characters and adds 26.
    _sdpMediaAUDIO = null;
    
    _sdpMedia = vect_media;

    int i_size = _sdpMedia.size();

    String type = "audio ";
    boolean a_attrSendRecv = true;

    for (int i=0; i<i_size; i++)
    {
      JSC_SdpMedia media = _sdpMedia.elementAt(i);

      if (media.getType() == JSC_SdpMedia.VIDEO)
      {
		type = "video ";
      }

      else if (media.getType() == JSC_SdpMedia.IMAGE)
      {
		type = "image ";
      }

      else if (media.getType() == JSC_SdpMedia.APPLICATION)
      {
		type = "application ";
      }     

      else
      {
		type = "audio ";
      }

      String tmpstr = type + media.getPort() + " " + media.getProto() + " " + media.formatsToString();

      // The m= line goes through addSDPAttribute, which stores any section it had open into
      // _sdpMedia, the vector just assigned.
      addSDPAttribute("m", tmpstr, delayCreateInitMediaToNextAudioM);
      _contentLength += tmpstr.length() + 2 + 2;

      for (int j=0; j<media.getAttributes().size(); j++)
      {
		String attrValue = media.getAttributes().elementAt(j);
		// sendrecv attributes are not copied; one sendrecv line is added after the attributes when
		// no direction has been seen.
		if (attrValue.compareTo("sendrecv") != 0)
		{
			String tmpAttr;
			// Attributes starting with 'AS:' in any case become b= lines; all others become a=
			// lines.
			if (attrValue.toLowerCase().indexOf("as:") == 0)
			{
				tmpAttr = "b";
			}
			else
			{
				if (attrValue.equals("recvonly") || attrValue.equals("sendonly") || attrValue.equals("sendrecv"))
				{
					// a_attrSendRecv is set once for the whole call, so after any section carries
					// recvonly or sendonly, no later section gets the added sendrecv line.
					a_attrSendRecv = false;
				}

				tmpAttr = "a";
			}

			addSDPAttribute(tmpAttr, attrValue, false);
			_contentLength += attrValue.length() + 2 + 2;
		}
      }

      if (a_attrSendRecv)
      {
		addSDPAttribute("a", "sendrecv", false);
		// 10 + 1 + 1 counts 'a=sendrecv' (10 characters) plus the carriage return and line feed.
		_contentLength += (10 + 1 + 1);
      }
    }
  }
  
//**************************************************************************

  
	public void setSenderAddress(String s_address)
	{
		_senderAddress = s_address;	  
	}
  
//**************************************************************************  
  
	public void setSenderPort(int i_port)
	{
		_senderPort = i_port;	  
	}
  
//**************************************************************************   
  
	protected void setSeqNumL(String s)
	{
		// Keeps the number before the first space, so '314 INVITE' gives 314; a value without a
		// space, or with a bad number, leaves _seqNum unchanged.
		int i = s.indexOf(" ");

		if (i > 0)
		{
			try
			{
				_seqNum = Long.parseLong(s.substring(0,i));
			}

			catch (Exception e)
			{
			}
		}
	}
  
//************************************************************************** 
    
  protected void setSipFragBody(Vector<String> vect)
  {
    _sipfragAttributes = vect;
  }  
  
//************************************************************************** 
  
  protected void setSipVersion(String s)
  {
    _sipVersion = s;
  }
  
//**************************************************************************    

  public void setSmsCharset(String charset)
  {
	  // Takes effect on the next build of a text body.
	  _smsCharset = charset;
  }
    
//**************************************************************************    
  
  protected void setStatusCode(int i_code)
  {
    _statusCode = i_code;
  }
  
//**************************************************************************    
  
  protected void setType(int value)
  {
    _type = value;
  }  
  
//**************************************************************************    
  
  protected void stopSdpAddAttribute()
  {
    // Stores the open media section, if any, and closes it; the parsers call this after the last
    // SDP line.
    if (_currentSdpMedia != null)
    {
      if (_sdpMedia == null)
      {
	_sdpMedia = new Vector<JSC_SdpMedia>();
      }
      
      _sdpMedia.addElement(_currentSdpMedia);
    }
    
    _currentSdpMedia = null;
  }
}
