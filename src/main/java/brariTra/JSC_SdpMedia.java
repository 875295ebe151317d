/*
 * Models one SDP media section: the string constructor parses an m= line body into type, port,
 * protocol and format list, and addAttribute then collects attribute text. Attribute parsing also
 * builds derived state: rtpmap adds its payload type to the formats and records the codec name and
 * any telephone-event payload, rtcp sets the RTCP port, and ptime is filed under the most recent
 * rtpmap codec, so attributes must arrive in their SDP order. Queries match formats by exact
 * payload string, or stored attributes by substring. Stored attributes are lowercased except
 * crypto ones.
 */
package brariTra;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class JSC_SdpMedia {
	
	// media types
	protected static final int NOTWELLKNOWN = -1;
	protected static final int AUDIO = 1;
	protected static final int VIDEO = 2;
	protected static final int IMAGE = 3;
	protected static final int APPLICATION = 4;
	
	// format identifiers
	protected static final int T38 = 938;
	protected static final int H263 = 34;
	
	protected static final String AES_CM_128_HMAC_SHA1_80 = "AES_CM_128_HMAC_SHA1_80";
	protected static final String T38FORMATVALUE = "t38";
	
	private int _port = -1;
	/**
	 * Stays -1 until an rtcp attribute parses to a number; a non-numeric value resets it to -1.
	 */
	private int _rtcpPort = -1;
	private String _proto = null;
	/**
	 * Stays NOTWELLKNOWN when the first m= token is not audio, video, image or application.
	 */
	private int _type = NOTWELLKNOWN;
	private Vector<String> _formats = new Vector<String>();
	private Vector<String> _attributes = new Vector<String>();
	
	/**
	 * Codec name from the latest rtpmap, taken from the original-case text; later ptime attributes
	 * are filed under it.
	 */
	private String _currentCodecName = null;
	/**
	 * Each of these is created on first use, so it stays null until a matching attribute arrives;
	 * getCodecNameList can return null.
	 */
	private StringBuffer _codecNameList = null;
	private Hashtable<String, String> _codecPTimeList = null;
	private Vector<String> _telephoneEventList = null;
	
    protected JSC_SdpMedia(int port, String proto, int type) 
    {
    	_port = port;
    	_proto = proto;
    	_type = type;
    }
	
	/**
	 * E.g. "audio 49170 RTP/AVP 0 8" gives AUDIO, port 49170, proto RTP/AVP and formats 0 and 8. A
	 * missing token ends parsing early through the swallowed NoSuchElementException, so earlier
	 * fields keep their values and later ones keep their defaults.
	 */
	protected JSC_SdpMedia(String sMedia) 
	{
		
		StringTokenizer tokenizer = new StringTokenizer(sMedia, " ");
		String token = null;	    
		try
		{  	    	    	
	    	token = tokenizer.nextToken();
	    	
			try
			{
				if(token.compareTo("audio") == 0) _type = AUDIO;
				else if(token.compareTo("video") == 0) _type = VIDEO;
				else if(token.compareTo("image") == 0) _type = IMAGE;
				else if(token.compareTo("application") == 0) _type = APPLICATION;
		    	token = tokenizer.nextToken();
				try
				{
		    		_port = Integer.parseInt(token);				
				}
				catch(Exception e)
				{ 
					_port = 0; // an unparsable port is treated as 0
				}
		    	token = tokenizer.nextToken();
		    	_proto = token;
			}
			catch(Exception e){  } 
		}
		catch(Exception e) 
		{
			
		}
		// token is null only when even the first token was missing, and then no formats are read;
		// otherwise the loop reads tokens until nextToken throws at the end of the string.
		try
		{
			while(token != null)
			{
				token = tokenizer.nextToken();
				_formats.addElement(token);
			}
		}
		catch(Exception e) {  }
		
		return;
	}
	
	private void addCodecName(String codecName) 
	{
		if (_codecNameList == null) 
			_codecNameList = new StringBuffer();
			
		_codecNameList.append(codecName);
	}
	
	private void addCodecPTime(String codecName, String ptime) 
	{
		if (_codecPTimeList == null) 
		{
			_codecPTimeList = new Hashtable<String, String>();
		}
		
		// A later ptime for the same codec name replaces the earlier value.
		_codecPTimeList.put(codecName, ptime);		
	}
	
	private void addTelephoneEvent(String payloadType) 
	{
		if (_telephoneEventList == null) 
		{
			_telephoneEventList = new Vector<String>();
		}
		
		_telephoneEventList.addElement(payloadType);
	}
	
	protected void addAttribute(String attribute)
	{
		addAttribute(attribute, false);
	}
	
	/**
	 * With bRejectIfAlreadyExists, an exact duplicate of the stored form returns before any
	 * parsing, so it cannot add formats, codecs or events again.
	 */
	protected void addAttribute(String sAttribute, boolean bRejectIfAlreadyExists)
	{
		int index;		
		String sContent;
		String lowerCaseAttribute;
		
		// "crypto:" attributes keep their original case, all others are lowercased
		if (sAttribute.startsWith("crypto:"))
		{
			lowerCaseAttribute = sAttribute;
		}
		else
		{
			lowerCaseAttribute = sAttribute.toLowerCase();
		}
		
		if(bRejectIfAlreadyExists && _attributes.contains(lowerCaseAttribute)) 
		{ // if attribute already exist do not add it
			return;
		}
		_attributes.addElement(lowerCaseAttribute);
		
		// The keyword is found anywhere in the text, and parsing uses the original-case string.
		// For "rtpmap:101 telephone-event/8000", splitting on colon and space yields payload 101,
		// which is added to the formats if new. It also yields the codec name
		// telephone-event/8000, and 101 is recorded as a telephone-event payload.
		if ((index = sAttribute.indexOf("rtpmap")) >= 0)
		{
			sContent = sAttribute.substring(index);
			StringTokenizer tokenizer = new StringTokenizer(sContent, ": ");		
			tokenizer.nextToken(); // skip "rtpmap"
			String payloadType = tokenizer.nextToken();
			addMediaFormat(payloadType);
			_currentCodecName = tokenizer.nextToken();
			addCodecName(_currentCodecName);
			if (_currentCodecName.indexOf("telephone-") >= 0)
			{
				addTelephoneEvent(payloadType);
			}
		}
		else if ((index = sAttribute.indexOf("rtcp:")) >= 0)
		{
			// E.g. "rtcp:49171 IN IP4 ..." sets _rtcpPort to 49171; only the first token after
			// rtcp is read.
			sContent = sAttribute.substring(index);
			StringTokenizer tokenizer = new StringTokenizer(sContent, ": ");		
			tokenizer.nextToken(); // skip "rtcp"
			String rtcpPort = tokenizer.nextToken();
			try
			{
				if(rtcpPort != null) _rtcpPort = Integer.parseInt(rtcpPort);				
			}
			catch(Exception e) 
			{
				_rtcpPort = -1;
			}
		}
		else if ((index = sAttribute.indexOf("ptime:")) >= 0 && sAttribute.indexOf("maxptime:") < 0)
		{
			// A ptime seen before any rtpmap is dropped; a maxptime is not the codec's packet time.
			if (_currentCodecName != null)
			{
				// E.g. "ptime:20" after "rtpmap:18 G729/8000" stores 20 under G729/8000, which
				// getCodecPTime later parses.
				sContent = sAttribute.substring(index);
				StringTokenizer tokenizer = new StringTokenizer(sContent, ": ");		
				tokenizer.nextToken(); // skip "ptime"
				String ptime = tokenizer.nextToken();
					
				addCodecPTime(_currentCodecName, ptime);
			}
		}
	}
	
	/**
	 * Prevents duplicate formats for payloads added here; the constructor and setFormats add
	 * formats without this check.
	 */
	protected void addMediaFormat(String value) {
		if(! _formats.contains(value)) _formats.addElement(value);
	}
	
	protected boolean containsAMR() {
		if(_formats == null) return false;
		// Searches the stored attributes by substring, for instance a lowercased rtpmap containing
		// amr, not the format list.
		return (getAttribute("amr") != null);
	}
	
	/**
	 * Exact string match on the format entries; containsG711U, containsG723 and containsG729 work
	 * the same way for 0, 4 and 18.
	 */
	protected boolean containsG711A() {
		if(_formats == null) return false;
		for(int i=0; i<_formats.size(); i++)
		{
			if(_formats.elementAt(i).compareTo("8") == 0) return true;
		}
		return false;
	}
	
	protected boolean containsG711U() {
		if(_formats == null) return false;
		for(int i=0; i<_formats.size(); i++)
		{
			if(_formats.elementAt(i).compareTo("0") == 0) return true;
		}
		return false;
	}
	
	protected boolean containsG723()
	{
		if(_formats == null) return false;
		for(int i=0; i<_formats.size(); i++)
		{
			if(_formats.elementAt(i).compareTo("4") == 0)
				return true;
		}
		return false;
	}
	
	protected boolean containsG729()
	{
		if(_formats == null) return false;
		for(int i=0; i<_formats.size(); i++)
		{
			if(_formats.elementAt(i).compareTo("18") == 0)
				return true;
		}
		return false;
	}
	
	protected boolean containsILBC() {
		if(_formats == null) return false;
		return (getAttribute("ilbc") != null);
	}
	
	/**
	 * Whole-entry comparison that ignores case, e.g. "T38" matches a format t38; null input
	 * returns false.
	 */
	protected boolean containsSpecialSDP(String sdpString)
	{
		if(sdpString == null) return false;
		sdpString = sdpString.toLowerCase();
		if(_formats == null) return false;
		for(int i=0; i<_formats.size(); i++)
		{
			if(_formats.elementAt(i).toLowerCase().equals(sdpString))
				return true;
		}
		
		return false;
	}
	
	protected boolean containsT38()
	{
		if(_formats == null) return false;
		for(int i=0; i<_formats.size(); i++)
		{
			if(_formats.elementAt(i).compareTo("t38") == 0) return true;
		}
		return false;
	}
	
	/**
	 * Joins formats with single spaces, e.g. 0, 8 and 101 give "0 8 101"; an empty list gives an
	 * empty string.
	 */
	protected String formatsToString() {
		String sRes = "";
		if(_formats.size() == 0) return sRes;
		int i;
		for(i=0; i<_formats.size()-1; i++)
		{
			sRes += _formats.elementAt(i) +" ";
		}
		sRes += _formats.elementAt(i);
		
		return sRes;
	}
	
	/**
	 * Returns the first stored attribute that contains attr, or null. Non-crypto attributes are
	 * stored lowercased, so attr must be lowercase to match them.
	 */
	protected String getAttribute(String attr) {
		for(int i=0; i<_attributes.size(); i++)
		{
			String sAttr = _attributes.elementAt(i);
			if(sAttr.indexOf(attr) >= 0) return sAttr;
		}
		return null;
	}
	
	/**
	 * Both getters return the live vector, so a caller's changes alter this media's attributes.
	 */
	protected Vector<String> getAttributes() {
		return _attributes;
	}
	
	protected Vector<String> getAttributesList()
	{
		return this._attributes;
	}
	
	protected StringBuffer getCodecNameList()
	{
		return this._codecNameList;
	}
	
	/**
	 * Returns 0 when no ptime was recorded, when codecName is absent (parseInt of null throws), or
	 * when the value is not numeric. Keys are the full rtpmap codec text, such as G729/8000.
	 */
	protected int getCodecPTime(String codecName)
	{
		if (_codecPTimeList == null) return 0;
		
		try
		{
			return Integer.parseInt(_codecPTimeList.get(codecName));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	protected String getFmtpProfileID() 
	{
		for(int i=0; i<_attributes.size(); i++)
		{
			String sAttr = _attributes.elementAt(i);
			if ((sAttr.indexOf("fmtp") >= 0) && (sAttr.indexOf("profile-level-id=") >= 0))
			{
				// Returns the six characters after the 17-character key profile-level-id= in the
				// first fmtp attribute that has one, else an empty string.
				return sAttr.substring(sAttr.indexOf("profile-level-id=") + 17, sAttr.indexOf("profile-level-id=") + 17 + 6);
			}
		}
		return "";
	}
	
	protected Vector<String> getFormats() {
		return _formats;
	}
	
	protected int getPort() {
		return _port;
	}
	
	protected String getProto() {
		return _proto;
	}
	
	protected int getRtcpPort() {
		return _rtcpPort;
	}
	
	/**
	 * Searches rtpmap attributes for sName, ignoring case. The payload is the text between rtpmap:
	 * and the first space, e.g. "rtpmap:18 g729/8000" with G729 gives 18. Text that fails to parse
	 * is skipped, and -1 means no match.
	 */
	protected int getRtpmapPayload(String sName) {
		if(sName == null) return -1;
		sName = sName.toUpperCase();
		for(int i=0; i<_attributes.size(); i++)
		{
			String sAttr = _attributes.elementAt(i);
			if ((sAttr.indexOf("rtpmap") >= 0) && (sAttr.toUpperCase().indexOf(sName) >= 0))
			{
				try
				{
					int sIndex = sAttr.indexOf("rtpmap:");
					int eIndex = sAttr.indexOf(" ");
					return Integer.parseInt(sAttr.substring(sIndex+7, eIndex));
				}
				catch(Exception e) {  }
			}
		}
		return -1;
	}
	
	/**
	 * Renders attributes as "a=<attr> " pieces and starts a new CRLF-separated line, prefixed by
	 * the codec name, at each rtpmap. E.g. rtpmap:0 pcmu/8000 then ptime:20 gives "pcmu a=rtpmap:0
	 * pcmu/8000 a=ptime:20 ". Each rtpmap payload is also added to the formats if absent.
	 */
	protected String getSDPAsText()
	{
		StringBuffer stringBuffer = null;
		
		for(int i=0; i<_attributes.size(); i++)
		{
			String sAttr = _attributes.elementAt(i);
			int index = sAttr.indexOf("rtpmap");
			
			if (index >= 0)
			{
				String codecName;
				StringTokenizer tokenizer = new StringTokenizer(sAttr.substring(index), ": ");		
				tokenizer.nextToken(); // skip "rtpmap"
				String payloadType = tokenizer.nextToken();
				
				addMediaFormat(payloadType);
					
				// Switching the delimiters to slash and space drops the clock rate, so pcmu/8000
				// yields pcmu.
				codecName = tokenizer.nextToken("/ ");
				
				if (stringBuffer == null)
				{
					stringBuffer = new StringBuffer();
				}
				else
				{
					stringBuffer.append( "\r\n" );
				}
				
				stringBuffer.append( codecName + " " );
			}
			if (stringBuffer == null)
			{
				stringBuffer = new StringBuffer();
			}
			stringBuffer.append( "a=" + sAttr + " " );
		}
		
		return (stringBuffer == null) ? "" : stringBuffer.toString();
	}
	
	protected int getType() {
		return _type;
	}
	
	/**
	 * True only when 18 is present and none of 0, 8 or 4 is; other entries are ignored, so 18 and
	 * 101 give true.
	 */
	protected boolean isG729Only() {
		if(_formats == null) return false;
		boolean bFound = false;
		for(int i=0; i<_formats.size(); i++)
		{
			String val = _formats.elementAt(i);
			if(val.compareTo("0") == 0) return false;
			if(val.compareTo("8") == 0) return false;
			if(val.compareTo("18") == 0) bFound = true;
			else
			{
				if(val.compareTo("4") == 0) return false; // G.723.1			
			}
		}
		return bFound;
	}
	
	/**
	 * Matches payload strings recorded from telephone-event rtpmaps; returns false before any was
	 * seen.
	 */
	protected boolean isTelephoneEvent(String value) 
	{
		if (_telephoneEventList != null)
		{
			return _telephoneEventList.contains(value);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Removes only the first attribute containing the substring. After removal, index i points at
	 * the next attribute, which is also dropped if it contains fmtp.
	 */
	protected void removeAttribute(String attribute) 
	{
		String sAttr;
		
		for(int i=0; i<_attributes.size(); i++)
		{
			sAttr = _attributes.elementAt(i);
			if ((sAttr.indexOf(attribute) >= 0))
			{
				_attributes.remove(sAttr);

				// also drop a directly following fmtp attribute
				if (i < _attributes.size())
				{
					sAttr = _attributes.elementAt(i);
					if ((sAttr.indexOf("fmtp") >= 0))
					{
						_attributes.remove(sAttr);
					}
				}
				
				return;
			}
		}
	}
	
	/**
	 * Compares each enumerated entry with value by exact string equality and removes the matching
	 * string from the vector.
	 */
	protected void removeMediaFormat(String value) 
	{
		String format;
		Enumeration<String> elements = _formats.elements();
		while (elements.hasMoreElements()) 
		{
			format = elements.nextElement();
			if(format.compareTo(value) == 0) _formats.removeElement(format);
		}	
	}   
	
	/**
	 * Both setters keep the caller's vector itself and rebuild no codec names, ptimes, telephone
	 * events or RTCP port from it.
	 */
	protected void setAttributes(Vector<String> a) {
		_attributes = a;
	}
	
	protected void setFormats(Vector<String> f) {
		_formats = f;
	}
	
	protected void setPort(int n) {
		_port = n;
	}
	
	protected void setProto(String p) {
		_proto = p;
	}
	
	protected void setRtcpPort(int n) {
		_rtcpPort = n;
	}
	
	protected void setType(int t) {
		_type = t;
	}
}
