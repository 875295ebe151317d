/*
 * Parses a SIP authentication challenge value such as a Digest header with realm and nonce into
 * its named parameters. The constructor does all the work: the first token sets the type, then
 * each name=value element is matched against known parameter names and has its quotes removed by
 * stripQuote. The getters then expose the result.
 */
package brariTra;

import java.util.StringTokenizer;

public class JSC_Challenge
{
    
    /**
     * This is the only type value the parser sets; _type stays 0 when the first token is anything
     * else.
     */
    protected static int DIGEST = 1;
    
    private int    _type      = 0;
    private String _realm     = null;
    private String _nonce     = null;
    private String _uri       = null;
    private String _response  = null;
    private String _algorithm = null;
    private String _domain    = null;
    private String _opaque    = null;
    private String _qop       = null;
    
 
    
    protected JSC_Challenge( String str )
    {
        StringTokenizer subTok;
        // Spaces and commas both split elements; a quoted value that contains either runs on to
        // its closing quote.
        StringTokenizer tok = new StringTokenizer( str, " ," );
        
        // Any parse error, such as an element without '=' or running out of tokens, ends parsing
        // here. Fields read before it keep their values and the rest stay null.
        try
        {
            String element;
            String header;
            String value;
            
            // An empty or blank input makes this nextToken throw, so the catch leaves every field
            // at its default.
            header = tok.nextToken();
            if( header.compareTo( "Digest" ) == 0 )
			         _type = DIGEST;
    		
		        while ( tok.hasMoreElements() )
	          {
	        	   element = tok.nextToken();
	        	   // Splitting on '=' yields the name. Switching the delimiters to space and comma
	        	   // then returns the rest with its leading '=', so realm="a" gives the value
	        	   // ="a".
	        	   subTok = new StringTokenizer( element, "=" );
	        	   header = subTok.nextToken();
	        	   value= subTok.nextToken( " ," );
	        	   // A quoted value that held a space or comma was cut short. Reading to the next
	        	   // quote, then switching back to space and comma, appends the rest: realm="a b"
	        	   // first gives ="a, then " b" and the closing quote, so value becomes ="a b".
	        	   // The second call also restores tok's delimiters for the loop.
	        	   if ( value.startsWith( "=\"" ) && value.indexOf( '"', 2 ) < 0 )
	        		   value += tok.nextToken( "\"" ) + tok.nextToken( " ," );
             
	        	 if ( header.compareTo( "realm" ) == 0 )
	        	 {
             	                      
	        		 _realm = value;
	        		  _realm = stripQuote( _realm );
	        	 }
	        	 if ( header.compareTo( "uri" ) == 0 )
	        	 {
                       
	        		 _uri = value;
	        		 _uri = stripQuote( _uri );
	        	 }
	        	 if ( header.compareTo( "nonce" ) == 0 )
	        	 {
                        
	        		 _nonce = value;
	        		 _nonce = stripQuote( _nonce );
	        	 }  
	        	 if ( header.compareTo( "response" ) == 0 )
	        	 {
                        
	        		 _response = value;
	        		 _response = stripQuote( _response ); 
	        	 }
	        	 if ( header.compareTo( "qop" ) == 0 )
	        	 {
                        
	        		 _qop = value;
	        		 _qop = stripQuote( _qop ); 
	        	 }
	        	 if ( header.compareTo( "algorithm" ) == 0 )
	        	 {
                      
	        		 // Dropping the first character removes the '=', so an unquoted algorithm=MD5
	        		 // gives MD5, and a quoted value then has its quotes removed.
	        		 _algorithm = value.substring( 1 );
	        		 _algorithm = stripQuote( _algorithm );
	        	 }  
	        	 if ( header.compareTo( "domain" ) == 0 )
	        	 {
                        
	        		 _domain = value;
	        		 _domain = stripQuote( _domain );
	        	 }
	        	 if ( header.compareTo( "opaque" ) == 0 )
	        	 {
                          
	        		 _opaque = value;
	        		 _opaque = stripQuote( _opaque );
	        	 }   		                      
            
          }
            
        }
        catch( Exception ex )
        {
            
        }
        
                
    }
    
    /**
     * Returns the text between the first quote and the next one: ="a b" gives a b, and ="" gives
     * an empty string. A string without any quote comes back unchanged, '=' included.
     */
    private String stripQuote( String aString )
    {
    	 String rStr = aString;
    	 int i = aString.indexOf("\"");
    	 if ( i >= 0 )
    	 {
    		 rStr = aString.substring( i+1 );
    		 i = rStr.indexOf("\"");
    		 if ( i == 0 ) return( "" );
    		 else          return( rStr.substring(0, i)); 
    	 }
    	 return( rStr );
    }
    
    protected String getAlgorithm() {  return _algorithm;  }
    
    protected String   getNonce() {  return _nonce;  }
    
    protected String getOpaque() { return _opaque; }
    
    protected String getQop() { return _qop; }
    
    protected String   getRealm()    {  return _realm;  }
    
    protected int    getType() {  return _type;  }

}
