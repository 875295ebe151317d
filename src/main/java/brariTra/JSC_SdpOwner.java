/*
 * Holds the fields of an SDP origin line (user name, session id, version, network type, address
 * type and address) and joins them back into text with convertToString. The string constructor
 * first applies the defaults of the no-argument constructor and then overwrites them token by
 * token, so a missing or unparsable token keeps its default. Network and address types are stored
 * as codes, and only IN and IP4 are known; any other code prints as ??.
 */
package brariTra;

import java.util.StringTokenizer;

public class JSC_SdpOwner {
	
	/* network type code */
	private static final int IN = 1;  
	/* address type code */
	private static final int IP4 = 1;
	
	/**
	 * Shared by all instances; each login constructor takes the next session id from it, so
	 * successive owners get 0, 1, 2 and so on.
	 */
	private static int _sessionIdRoot;
	
	private String _userName = null;
	private int _sessionId = -1;
	private int _version = -1;
	private int _networkType = -1;
	private int _addressType = -1;
	private String _address = null;
	
	
	private final static String SEP = " ";
	
    protected JSC_SdpOwner() {
    	_userName = "user";
    	_sessionId = 0;
    	_networkType = IN;
    	_addressType = IP4;
        _address = "127.0.0.1";
        _version = 0;
    }
	
	protected JSC_SdpOwner(String sOwner) 
	{	
		this();
		
		StringTokenizer tokenizer = new StringTokenizer(sOwner);
		String token = null;	    
		try
		{  	    	    	
			_userName = tokenizer.nextToken();
	    	
			try
			{
		    	token = tokenizer.nextToken();
		    	try
		    	{
		    		_sessionId = Integer.parseInt(token);
		    	}
		    	catch(Exception e) {  }
		    	
		    	token = tokenizer.nextToken();
				try
				{
					_version = Integer.parseInt(token);				
				}
		    	catch(Exception e) {  }
				
				token = tokenizer.nextToken();
				if(token.compareTo("IN") == 0) _networkType = IN;
				
				token = tokenizer.nextToken();
				if(token.compareTo("IP4") == 0) _addressType = IP4;
				
				_address = tokenizer.nextToken();
			}
			catch(Exception e){  } 
		}
		catch(Exception e) 
		{
			
		}
		
	}
	
	protected JSC_SdpOwner(String sLogin, String sAddress) {
		super();
		_userName = sLogin;
		_sessionId = _sessionIdRoot++;
		_networkType = IN;
		_addressType = IP4;
        _address = sAddress;
        _version = 0;
	}
	
	private String addressType2String(int type) 
	{
		switch(type) 
		{
			case IP4: 
				return "IP4";
				
			default: return "??";
		}
	}
	
	private String networkType2String(int type) 
	{
		switch(type) {
			case IN: 
				return "IN";
				
			default: return "??";
		}
	}
	
	protected String convertToString() 
	{
		String sRes = _userName 
			+SEP+_sessionId 
			+SEP+_version;
		
		sRes = sRes+SEP+networkType2String(_networkType);
		sRes = sRes+SEP+addressType2String(_addressType);
		sRes = sRes+SEP+_address;
		
		return sRes;
	}
}
