/*
 * Holds the state of one media channel: its mode, channel number, owning JSC_Call, local and
 * remote RTP endpoints, a codec list and an optional JSC_RtspSession. It is plain state whose only
 * derived values are the RTCP ports. Package code fills it through the protected setters.
 */
package brariTra;

import java.util.Vector;

public class JSC_Channel 
{
    // mode
    protected static final int CLOSED    = 0;
    /**
     * setMode stores any int without checking it against these three. CLOSED is the starting mode,
     * and setModeClosed is shorthand for returning to it.
     */
    protected static final int CONNECTED = 1;
    protected static final int CALLING   = 2;
    
    private JSC_Call         _call        = null;
    private int              _mode        = CLOSED;
    private int              _channelNum  = -1;
    
    private String			 _localRtpAddress  = null;
    private int				 _localRtpPort     = -1;
    
    private String			 _remoteRtpAddress = null;
    private int				 _remoteRtpPort    = -1;
    private Vector<Integer>  _codecList = null;
    private boolean          _disconnecting = false;
    
    private JSC_RtspSession  _rtspSession = null;
   
    
    /**
     * Only the local RTP port is fixed at creation. Addresses, the remote port and the channel
     * number start unset, as null or -1.
     */
    protected JSC_Channel( int localRtpPort )
    {
        _localRtpPort = localRtpPort;
    }
    
    public JSC_Call getCall() {  return _call; }
    
    protected int getChannelNumber()  {  return _channelNum;  }
    
    protected Vector<Integer> getCodecList() { return _codecList; }
    
    /**
     * RTCP uses the port right after RTP, so a local RTP port of 24000 gives RTCP 24001.
     */
    public int getLocalRtcpPort() {  return _localRtpPort + 1;  }
    
    public String getLocalRtpAddress() {  return _localRtpAddress; }
    
    public int getLocalRtpPort() {  return _localRtpPort; }
   
    protected int getMode() {  return _mode; }
    
    /**
     * The same +1 rule applies here. Before setRemoteRtpPort is called, the remote port is -1, so
     * this returns 0.
     */
    public int getRemoteRtcpPort() {  return _remoteRtpPort + 1;  }
     
	  public String getRemoteRtpAddress() {  return _remoteRtpAddress; }
	  
	  public int getRemoteRtpPort() {  return _remoteRtpPort; }
    
    public JSC_RtspSession getRtspSession() {  return _rtspSession; }

    protected boolean isDisconnecting() {  return _disconnecting; }
    
    /* =========================================================================================================
     * 
     *   !¡!        S E T T E R    M E T H O D S        !!!!!
     * 
     ===========================================================================================================*/    

    
    protected void setCall( JSC_Call call )  {  _call = call; }
    
    protected void setChannelNber( int num )  {   _channelNum = num;  }
    
    protected void setCodecList( Vector<Integer> codecList ) { _codecList = codecList; }
    
    protected void setDisconnecting( boolean flag ) {  _disconnecting = flag; }
    
    protected void setLocalRtpAddress( String addr )  {  _localRtpAddress = addr; }
    
    protected void setMode( int mode )  {  _mode = mode; }
    
    protected void setModeClosed() {  _mode = CLOSED; }
    
    protected void setRemoteRtpAddress( String addr )  { _remoteRtpAddress = addr; }
    
    protected void setRemoteRtpPort( int port )  { _remoteRtpPort = port; }
    
    public void setRtspSession( JSC_RtspSession session ) { _rtspSession = session; }
    
}
