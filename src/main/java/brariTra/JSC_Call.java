/*
 * Keeps the state of one SIP call: dialog identifiers (call id, local and remote tags, Via branch,
 * a CSeq counter), the remote party split out of a URI, audio and video channel and codec choices,
 * and a pair of JSC_Aes objects, one for each direction. The constructor fills the call id, remote
 * alias, address and port, and a generated local tag. Every other field starts at a default and is
 * filled later through the protected setters, while the public getters expose the current values.
 * Record routes are stored as given and can be read back reversed when the call is dial-in.
 */
package brariTra;

import java.util.Collections;
import java.util.Vector;

public class JSC_Call 
{
    private String          _sipCallId   = null;
    private String          _rqURI       = null;
    private String 		    _remoteAddress = null;
    private int 		    _remotePort  = -1;
    private String 		    _remoteAlias = null;
    private String 		    _remoteDisplay = null;
    private String          _localAlias  = null;
    private String          _sipLocalTag = null;
    private String          _sipRemoteTag = null;    
    /**
     * Starts at 1, and getCSeq_and_increase hands out the current value before adding one, so the
     * first request gets 1 and the next gets 2.
     */
    private long 			_cSeq        = 1;
    private JSC_Channel     _channel     = null;
    private JSC_Channel     _vidChannel  = null;
    /**
     * -1 marks a video codec or payload type not chosen yet, and the getters return it as is; the
     * audio codec, payload type and RFC 2833 payload fields below use the same convention.
     */
    private int             _vidCodec    = -1;
    private int             _vidPayloadType= -1;
    private String          _profileID   = "";
    private String			_videoCodecName = "";
    private boolean         _dialin      = false;
    private int             _codec       = -1;
    private int             _payloadType = -1;
    /**
     * Defaults to 20 until setPtime stores another value.
     */
    private int             _ptime       = 20;
    private int             _rfc2833Payload= -1;
    private String          _viaBranch   = null;
    private JSC_SipMessage  _inviteInfo  = null;
    private int             _statusCode  = 0;
    private boolean         _authenticationDone = false;
    private Vector<String>  _recordRoutes = null;
    private JSC_Aes         _aesTx = null;
    private JSC_Aes         _aesRx = null;

    /**
     * remoteUri goes through scanRemoteAlias, so a null value throws NullPointerException and a
     * non-numeric port throws NumberFormatException before the local tag is built.
     */
    protected JSC_Call( String sipCallId, String remoteUri, String localAlias )
    {
        _sipCallId    = sipCallId;
        
        scanRemoteAlias( remoteUri );
        _localAlias   = localAlias;
        
        // The local tag comes from the identity hash made non-negative; for example, a hash of
        // -12345 gives ";tag=m2m12345". The stored tag carries its ";tag=" prefix.
        int id = this.hashCode();
        _sipLocalTag  = ";tag=m2m" + (id<0 ? -id : id);
        
        int i = _sipLocalTag.indexOf("@");
        if ( i > 0 ) _sipLocalTag = _sipLocalTag.substring(0,i);
    } 

    public  JSC_Aes getAesRx() {  return _aesRx;  }
    
    public  JSC_Aes getAesTx() { return _aesTx;  }

    /**
     * Post-increment: returns the value before adding one, so the counter always points at the
     * next number to hand out.
     */
    protected  long  getCSeq_and_increase() { return _cSeq++;  };
    
    public JSC_Channel getChannel() { return _channel; }
    
    public  int  getCodec()  { return _codec; }
    
    protected JSC_SipMessage getInviteInfo()  {  return _inviteInfo;  }
    
    public String getLocalAlias() {  return _localAlias;  }
    
    /**
     * Returns the stored vector itself, not a copy, in the order setRecordRoutes received it, or
     * null if none was set.
     */
    protected  Vector<String> getOrderedRecordRoutes()  
    { return ( _recordRoutes ); }

    public  int  getPayloadType()  {  return _payloadType;  }

    public String getProfileID() {  return _profileID;  }
    
    public	int  getPtime() {  return _ptime; }

    protected  Vector<String> getRecordRoutes()  
    { 
        return( getRecordRoutes( false ) );
    }

    /**
     * With false the stored vector comes back as is. With true the order depends on direction: a
     * dial-in call gets a reversed copy and an outgoing call gets the stored vector. In each case
     * null comes back when no routes were set.
     */
    protected  Vector<String> getRecordRoutes( boolean ordered )  
    {
        if ( ordered == false )
        {
            return( _recordRoutes );
        }
        else
        {
            if ( _dialin ) return( getReversedRecordRoutes() );
            else           return( getOrderedRecordRoutes() );
        }
    }
    
    public String getRemoteAddress()  {  return _remoteAddress; }
    
    public String getRemoteAlias()  {  return _remoteAlias; }
    
    public String getRemoteDisplay() { return _remoteDisplay; }
    
    public  int  getRemotePort()  {  return _remotePort; }

    /**
     * Copies before reversing so the stored list keeps its order; for example, [A, B, C] yields a
     * new vector [C, B, A].
     */
    protected  Vector<String> getReversedRecordRoutes()  
    {
        if ( _recordRoutes == null ) return( null );

        Vector<String> rRouteList;
        rRouteList = new Vector<String>( _recordRoutes );
        Collections.reverse( rRouteList );
        return( rRouteList );
    }
    
    public  int  getRfc2833Payload() {  return _rfc2833Payload;  }

    protected  String getRqURI()  {  return _rqURI;  }
    
    public String getSipCallId()  { return _sipCallId;  }
    
    protected String getSipLocalTag() {  return _sipLocalTag; }
    
    protected String getSipRemoteTag() { return _sipRemoteTag; } 

    public int getStatusCode() { return _statusCode; }

    protected String getViaBranch()  {  return _viaBranch;  }
    
    public JSC_Channel getVideoChannel() { return _vidChannel; }

    public int getVideoCodec()  { return _vidCodec; }

    public String getVideoCodecName()  { return _videoCodecName; }

    public  int  getVideoPayloadType()  {  return _vidPayloadType; }
    
    protected  boolean isAuthenticationDone()  {  return _authenticationDone; }
    
	public boolean isDialIn() { return( _dialin ); }
	
    /* =========================================================================================================
     * 
     *   !¡!        S E T T E R    M E T H O D S        !!!!!
     * 
     ===========================================================================================================*/    

    protected void scanRemoteAlias( String str )
    {
        int i;
        i = str.indexOf('@');
        if ( i != -1 ) 
        { 
        	_remoteAlias = str.substring( 0, i );
        	_remoteAddress = str.substring( i+1 );
        	
        	i = _remoteAddress.indexOf(":");
        	if ( i != -1 )
        	{
        		String host = _remoteAddress.substring(0, i);
        		// Everything after the first ':' must be an integer, or Integer.parseInt throws
        		// NumberFormatException out of this method. At that point the alias is set and
        		// _remoteAddress still holds host and port together.
        		_remotePort = Integer.parseInt( _remoteAddress.substring(i+1) );
        		_remoteAddress = host;
        	}
        	else
        	{
        		_remotePort = 5060;
        	}
        }
        else  _remoteAlias = str; 
    }

    protected void setAesRx( JSC_Aes aesRx ) { _aesRx = aesRx; }
    
    protected void setAesTx( JSC_Aes aesTx ) { _aesTx = aesTx; }
    
    protected  void  setAuthenticationDone( boolean done ) { _authenticationDone = done; }
    
    protected  void  setChannel( JSC_Channel ch )  {  _channel = ch;  }
    
    protected void setCodec(	int   cod )  {  _codec = cod;  };
     
    protected void setDialIn( boolean flag ) { _dialin = flag; }
    
    protected  void  setInviteInfo( JSC_SipMessage inviteInfo )  
    {  
        _inviteInfo = inviteInfo; 
    }
    
    protected void setPayloadType( int cod )  {  _payloadType = cod; };
    
    protected void setProfileID( String profId ) { _profileID = profId; };
    
    protected void setPtime( int pt) { _ptime = pt; };
    
    /**
     * Keeps the caller's vector, not a copy, so later changes by the caller show through every
     * getter except the reversed copy.
     */
    protected  void setRecordRoutes( Vector<String> recordRoutes )  
    { 
        _recordRoutes = recordRoutes; 
    }
    
    protected void setRemoteAddress( String addr ) {  _remoteAddress = addr; };
    protected void setRemoteDisplay( String str ) {  _remoteDisplay = str; };
    protected void setRemotePort( int port ) {  _remotePort = port; };

    protected  void	setRfc2833Payload( int pt )  {  _rfc2833Payload = pt; }
    
    protected void setRqURI( String rqURI )  {  _rqURI = rqURI;  }
    
    protected void setSipLocalTag( String tag ) {  _sipLocalTag = tag; }
    
    protected void setSipRemoteTag( String tag ) {  _sipRemoteTag = tag; }
    
    protected void setStatusCode(	int   code )  {  _statusCode = code;  };
    
    protected void setViaBranch( String viaBranch )  {  _viaBranch = viaBranch;  }
    
    protected void setVideoChannel( JSC_Channel ch )  {  _vidChannel = ch;  }
    
    protected void setVideoCodec(  int   cod )  {  _vidCodec = cod; }
    
    protected void setVideoCodecName(  String codName )  {  _videoCodecName = codName;  }
    
    protected void setVideoPayloadType( int cod )  {  _vidPayloadType = cod; };

}
