/*
 * Parses a Digest authentication challenge line into its fields, computes an MD5 digest response
 * from them, and formats an authorization header value. A caller constructs it from the challenge,
 * calls digestCompute with the password and method, stores the result with setResponse, then calls
 * build; when qop is auth or auth-int the compute step also sets the nc and cnonce that build then
 * emits. The nc counter is static, so it is shared by every instance and keeps counting only while
 * successive computes see the same nonce.
 */
package brariTra;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.StringTokenizer;

public class JSC_Authorization
{
	/**
	 * Value _type takes when the line's first token is exactly "Digest"; otherwise _type stays 0.
	 */
	protected static int DIGEST = 0x1;
	
	private int _type = 0x0;
	
	private String _realm               = null;
	private String _nonce               = null;
	private String _uri                 = null;
	private String _response            = null;
	private String _response_header     = null;
	private String _algorithm           = null;
	private String _user                = null;
	private String _domain              = null;
	private String _opaque              = null;
	private String _qop                 = null;
	private String _nc                  = null;
	private String _cnonce              = null;
	private static String _lastNonce    = null; // nc counts the requests sent with this nonce
	private static int    _lastNc       = 0;
	
	

	/**
	 * Splits the line on spaces and commas; a quoted value runs on to its closing quote past any it
	 * holds. Any exception ends parsing and keeps the fields set so far.
	 */
	protected JSC_Authorization(String authorizationLine)
	{
		int      status;
		String   name;
		String   value;
		StringTokenizer st = new StringTokenizer(authorizationLine, " ,");

		try 
		{
			//determine authorization mode
			status = st.nextToken().compareTo("Digest");
			if (status==0)
				_type = DIGEST;
			// extract parameters
			while (st.hasMoreElements() == true) 
			{
				name   = st.nextToken();
				// Splitting on '=' gives the name; switching to " ," delimiters then returns the
				// rest of the token with its leading '=', such as ="abc" for realm="abc", which
				// stripQuote reduces to the quoted text and the algorithm branch strips with
				// substring(1).
				StringTokenizer st2 = new StringTokenizer(name, "=");
				name   = st2.nextToken().trim();
				if (name.compareTo("") != 0) {
					value = st2.nextToken(" ,");
					// A quoted value cut at a space or comma is rebuilt: for qop="auth,auth-int"
					// the token is qop="auth, and the two extra reads add ,auth-int and the
					// closing quote.
					if (value.startsWith("=\"") && value.indexOf('"', 2) < 0)
						value += st.nextToken("\"") + st.nextToken(" ,");
					if (name.compareTo("realm") == 0) {
						_realm = value;
						_realm = stripQuote(_realm);
					}
					if (name.compareTo("uri") == 0) {
						_uri = value;
						_uri = stripQuote(_uri);
					}
					if (name.compareTo("nonce") == 0) {
						_nonce = value;
						_nonce = stripQuote(_nonce);
					}
					if (name.compareTo("response") == 0) {
						_response = value;
						_response = stripQuote(_response);
					}
					if (name.compareTo("algorithm") == 0) {
						_algorithm = value.substring(1);
						_algorithm = stripQuote(_algorithm);
					}
					if (name.compareTo("username") == 0) {
						_user = value;
						_user = stripQuote(_user);
					}
					if (name.compareTo("domain") == 0) {
						_domain = value;
						_domain = stripQuote(_domain);
					}
					if (name.compareTo("opaque") == 0) {
						_opaque = value;
						_opaque = stripQuote(_opaque);
					}
					if (name.compareTo("qop") == 0) {
						_qop = value;
						_qop = stripQuote(_qop);
						// of the options offered, the answer takes auth
						if (Arrays.asList(_qop.split(",")).contains("auth"))
							_qop = "auth";
					}
					if (name.compareTo("cnonce") == 0) {
						_cnonce = value;
						_cnonce = stripQuote(_cnonce);
					}
					if (name.compareTo("nc") == 0) {
						_nc = value;
						_nc = stripQuote(_nc);
					}
				}
			}
		} catch (Exception e) {}

	}
	
	/**
	 * MD5 of the string's bytes in the platform default charset, giving 16 bytes.
	 */
	protected static byte[] digestEncrypt(String data) 
	{
		MessageDigest md = null;
		byte[]        rez; 
		try {
			md = MessageDigest.getInstance("MD5");			
			md.reset();
			md.update(data.getBytes());   
         
		} catch (Exception e) {
		}
		rez = md.digest();

		return rez;
	}



	/**
	 * Username, realm and nonce are always written quoted; other fields only when set, with
	 * algorithm defaulting to MD5, and algorithm, qop and nc written unquoted.
	 */
	protected String build()
	{ 
		
		String authValue = "Digest username=\"" + _user + "\", realm=\"" + _realm + "\", nonce=\"" + _nonce + "\"";
		if ( _uri != null )    
			authValue += ", uri=\"" + _uri + "\"";
		if (_response != null)
			authValue += ", response=\"" + _response + "\"";
		if (_algorithm != null)
			authValue += ", algorithm=" + _algorithm;
		else
			authValue += ", algorithm=" + "MD5";    		
		if (_cnonce != null)
			authValue += ", cnonce=\"" + _cnonce + "\"";		
		if (_opaque != null)
			authValue += ", opaque=\"" + _opaque + "\"";
		if (_qop != null)
			authValue += ", qop=" + _qop;
		if (_nc != null)
			authValue += ", nc=" + _nc;
		return authValue;
	}	

	/**
	 * Two lowercase hex digits per byte, negatives first raised by 256: -1 gives ff and 5 gives
	 * 05.
	 */
	protected String digestBytesToHexString(byte[] data)
	{            
		String t = new String("");                      
		for (int i=0;i<data.length;i++) 
		{
			int j = data[i];                      
			if (data[i]<0)                          
				j = 256+data[i];                        
			if (Integer.toHexString(j).length()==1)                                 
				t = t+"0";                              
			t = t + Integer.toHexString(j).toLowerCase();                   
		}
		
		return new String(t);   
	}

	/**
	 * With qop auth or auth-int the result comes from digestComputeQOPAUTH; otherwise it is the
	 * MD5 hex of HA1:nonce:HA2, with a null method taken as REGISTER.
	 */
	protected String digestCompute(String pwd, String method) 
	{
			
		if (_qop!=null && (_qop.compareTo("auth") == 0 || _qop.compareTo("auth-int") == 0))
			return digestComputeQOPAUTH (pwd,method);		
		String finalMethod = method;
	    if (method == null)
	        finalMethod = "REGISTER";
		
		String ha1 = digestComputeA1(pwd);
		String ha2 = digestComputeA2(finalMethod);
		return digestBytesToHexString(digestEncrypt(ha1 + ":" + _nonce + ":" + ha2));
		
	}	

	
	/**
	 * MD5 hex of user:realm:password, where a null user or realm contributes an empty part.
	 */
	protected String digestComputeA1(String pwd) 
	{
		String rv = "";
		if (_user != null)
			rv += _user;
		rv += ":";
		if (_realm != null)
			rv += _realm;
		rv += ":";
		rv += pwd;
		return digestBytesToHexString(digestEncrypt(rv));
	}	

	/**
	 * MD5 hex of method:uri; a null uri leaves just the method followed by ':'.
	 */
	protected String digestComputeA2(String method) 
	{
		String finalMethod = method;
	    if (method == null)
	        finalMethod = "REGISTER";
		String rv = "";
		rv = finalMethod;
		rv += ":";
		if (_uri != null)
			rv += _uri;
		return digestBytesToHexString(digestEncrypt(rv));
	}	

	/**
	 * Sets _nc and _cnonce as a side effect, so it must run before build() for them to be emitted:
	 * a fresh random cnonce each request, and nc counting the requests sent with the same nonce.
	 */
	public String digestComputeQOPAUTH (String pwd, String method)
	{			
		String finalMethod = method;
	    if (method == null)
	        finalMethod = "REGISTER";
		
		String ha1 = digestComputeA1(pwd);
		String ha2 = digestComputeA2(finalMethod);
		synchronized (JSC_Authorization.class) {
			// Three computes on the same nonce give nc 00000001, 00000002, 00000003, and a new
			// nonce restarts at 00000001; the class lock keeps the read and update of the shared
			// counter together.
			_lastNc = (_nonce != null && _nonce.equals(_lastNonce)) ? _lastNc + 1 : 1;
			_lastNonce = _nonce;
			_nc = String.format("%08x", _lastNc);
		}
		// 16 hex digits from a random 64-bit value; a negative value prints in its
		// two's-complement form.
		_cnonce = String.format("%016x", new SecureRandom().nextLong());
		// Response is the MD5 hex of HA1:nonce:nc:cnonce:qop:HA2.
		return digestBytesToHexString(digestEncrypt(ha1+":"+_nonce+":"+ _nc+":"+_cnonce+":" +_qop+":"+ha2));
	}

	protected String getRealm()
	{
		return _realm;
	}	

	/**
	 * Header name defaults to Authorization until setResponseHeader gives another.
	 */
	protected String getResponseHeader() {
		if (_response_header == null)
			return "Authorization";
		else
			return _response_header;
	}	

	protected int getType()
	{
		return _type;
	}	

	protected void setOpaque(String opaque) 
	{
		_opaque = opaque;
	}	

	protected void setResponse(String response)
	{
		_response = response;
	}	

	protected void setResponseHeader(String rh)
	{
		_response_header = rh;
	}	
	
	/**
	 * Returns the text between the first two double quotes, an empty string for "", or the input
	 * unchanged when it holds no quote; with a single quote, substring gets -1 and throws, which
	 * the constructor's catch absorbs.
	 */
	protected String stripQuote(String value) 
	{
		String r = "";
		String temp = value;
		int quotes = 0;
		while (quotes >=0) 
		{
				quotes = temp.indexOf("\"");
				if (quotes >= 0) 
				{
						temp	= temp.substring(quotes+1);
						quotes	= temp.indexOf("\"");
						if  (quotes == 0)
						{
							r = "";
							break;
						}
						else
						{
							r	= temp.substring(0,quotes);
							temp = "";
							break;
						}
				}
				r = temp;
				temp = "";
		}
		return r;
	}	
}
