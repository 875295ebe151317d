/*
 * Acts as the hub of a SIP user agent: it owns the pool of media channels, the list of active
 * calls, the registration state and the endpoint that sends and receives SIP messages. Outgoing
 * actions such as dialOut, holdCall, transferCall, sendMessage and sipRegistration build
 * JSC_SipRequest objects and send them through _epoint. processSipMessage parses each incoming
 * request or response, matches it to a call by Call-ID through findCallSip, and reports results to
 * the application as the EVT_ events through the JSC_SipCallBack. processTimer drives registration
 * refresh and retries from JSC_Timer callbacks, and the SDP helpers build offers and answers, pick
 * codecs and set up SRTP keys. startServices needs setConfig and checkLicStr to have run first,
 * because it exits the process without a configuration or a granted license and sizes the channel
 * pool from the licensed channel count.
 */
package brariTra;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Main object of Java SipClient
 * 
 * <br>
 * <li>Init of call channels</li> 
 * <li>Dial in and dial out procedures</li> 
 * <li>Registration and keep alive</li> 
 */
public class JSC_Main
{
    //Event indexes in callback message forwarded to caller
	/**  Event sent when there is a SIP registration.
	The data parameter server (or gateway) Id */
	public static final int EVT_REGISTERED = 0;
	/**  Event sent when there is a SIP unregistration.
	The data parameter is null. */
	public static final int EVT_UNREGISTERED = 1;
	/**  Event sent during SIP dial out when answer is not yet received.
	The data parameter is the call object. */
	public static final int EVT_CALLTRYING = 2;
	/**  Event sent when the remote party is ringing.
	The data parameter is the call object. */
	public static final int EVT_CALLRINGING = 3;
	/**  Event sent when the call is connected.
	The data parameter is the call object. */
	public static final int EVT_CALLCONNECTED = 4;
	/**  Event sent when the call is closed.
	The data parameter is the call object. */
	public static final int EVT_CALLCLOSED = 5;
	/**  Event sent when the remote party rejects the call.
	The data parameter is the call object. */
	public static final int EVT_CALLREJECTED = 6;
	/**  Event sent when a new call is received.
	The data parameter is the call object. */
	public static final int EVT_INCOMINGCALL = 7;
	/**  Event sent when a re-INVITE, ACK or UPDATE changes the media.
	The data parameter is the call object. */
	public static final int EVT_MEDIAUPDATE = 8;
	/**  Event sent when a re-INVITE is answered with recvonly.
	The data parameter is the call object. */
	public static final int EVT_CALLHOLD = 9;
	/**  Event sent when a re-INVITE is answered without recvonly.
	The data parameter is the call object. */
	public static final int EVT_CALLRESUME = 10;
	/**  Event sent when INFO request is received.
	The data parameter is the call object. */
	public static final int EVT_INFO = 11;
	/**  Event sent when MESSAGE request is received.
	The data parameter is the SMS object. */
	public static final int EVT_MESSAGE = 12;
	/**  Event sent when MESSAGE request is accepted with 200 OK.
	The data parameter is the call id of the message. */
	public static final int EVT_MESSAGEOK = 13;
	/**  Event sent when VMWI (voice message indicator) is received.
	The data parameter is a boolean 'new message waiting'. */
	public static final int EVT_VMWI = 14;
	/**  Event sent to generate log files.
	The data parameter is a string containing the log. */
	public static final int EVT_LOG = 15;
	/**  Event sent when a call transfer is requested using the REFER procedure.
	The data parameter is null, the address (URI) to transfer to is passed as text. */
	public static final int EVT_CALLREFER = 16;
	/**  Event sent to indicate a failure on the REGISTER request. The data parameter is null. */
	public static final int EVT_REGTIMEOUT = 17;
    
    
    /**
	* static ref. to main class
	*/
	protected static JSC_Main _main = null;
	
    /**
	* Configuration of device
	*/
	private JSC_Config _config=null;
    /**
	* SIP endpoint object (listener)
	*/
	private JSC_Endpoint _epoint=null;
    
    /**
	* Registration state
	*/
	private boolean _sipRegistered=false;
	/**
	* Active calls which have an allocated channel (dial ringing or established)
	*/
	private Vector<JSC_Call> _activeCalls=null;
    /**
	* List of call channels
	*/
	private Vector<JSC_Channel> _channelsList=null;
	/**
	* Timer for registration
	*/
	private JSC_Timer _regTimer=null;
	/**
	* Registration request pending
	*/
	private boolean _registrationPending=false;
	/**
	* Registration retry count
	*/
	private int _registrationRetryCount=0;    
    /**
	* Server Id (Welcome message received from server)
	*/
	private String _serverId=null;
    /**
	* Number of SIP dial out.
	* Used to generate unique callId
	*/
	private int _sipDialoutCount=0;
    /**
	* Object used to receive events
	*/
	private Object _callBackObject=null;
    /**
	* License object containing max number of channels
	*/
	private JSC_Lic _lic=null;
    /**
	* true when a valid license is present
	*/
	private boolean _licGranted=false;
    /**
	* Number of channels according to license
	*/
	private int _maxChannels=0;
    /**
	* Set to true when licence key allows SRTP
	*/
	private boolean _licSrtp=false;
    /**
	* Clients discovered on the network
	*/
	private ArrayList<JSC_DiscoverEntry> _discoveredClients=new ArrayList<JSC_DiscoverEntry>();
    /**
	* Application identifier
	*/
	private String _appId=null;
    /**
	* Text of each MESSAGE sent, by Call-ID, until a 407 asks to re-send it
	*/
	private java.util.Hashtable<String,String> _smsTexts=new java.util.Hashtable<String,String>();

    
	/**
	 * JSC_Main constructor
	 * 
	 * @param   SipCallBack     Interface for event callback  
	 */
	public JSC_Main(JSC_SipCallBack SipCallBack)
	{
      // The callback is kept as a plain Object and cast to JSC_SipCallBack at each event, so every
      // event path goes through this one reference.
      _callBackObject=SipCallBack;
      // Publishes this instance through the static _main reference so that getMain can return it;
      // constructing a second JSC_Main replaces the reference.
      _main=this;
	}

	/**
	 * Scans the channel pool in order and claims the first CLOSED channel by switching it to
	 * CALLING inside this synchronized method, so two threads cannot claim the same channel.
	 * Returns null when every channel is busy. The pool is created by startServices, so this must
	 * not run before it.
	 */
	private synchronized JSC_Channel allocateFreeChannel()
	{
	  JSC_Channel t;

	  for (int i=0;i<_channelsList.size();i++)
		{
		t=_channelsList.elementAt(i);
		if (t.getMode()==JSC_Channel.CLOSED) //Free ?
		  {
		  t.setMode(JSC_Channel.CALLING);  //Allocate it
		  // Clears the call left from the channel's previous use; the caller attaches the new call
		  // afterwards.
		  t.setCall(null);
		  t.setRtspSession(null); //A recorder call's session ended with it
		  return(t);
		  }
		}
	  return(null);
	}

	/**
	 * Builds the SDP answer from the codec already agreed on the call by sdpProcess or
	 * connectMedia, rather than from the whole codec list. The result holds the audio media first
	 * and, when the call has a video channel, the video media second.
	 */
	private Vector<JSC_SdpMedia> buildSdpAnswer(JSC_Call jc)
	{
      String transport;
      
	  // A codec of -1 means no codec was agreed yet.
	  if(jc.getCodec()==-1)
		{
        //No codec agreed yet: offer the full codec list
		return(buildSdpRequest(jc.getChannel()));
		}
      int i,value;
      int k;
      String s,s2;
      JSC_SdpMedia videoSdp=null;
	  // Only the video codec whose name matches the negotiated name is answered, and it is written
	  // with the negotiated payload type instead of the list value. Example: list [VP8, H264],
	  // name "h264", payload type 102 gives rtpmap:102 h264/90000 plus its fmtp line.
	  JSC_Channel cv=jc.getVideoChannel();
      if(jc.getVideoChannel()!=null)
        {
        videoSdp=new JSC_SdpMedia(cv.getLocalRtpPort(),"RTP/AVP",JSC_SdpMedia.VIDEO);
		for (i=0;i<cv.getCodecList().size();i++)
  		  {
          value=cv.getCodecList().elementAt(i);
          switch(value)
            {
            case JSC_Config.CODEC_H264:
              if(!jc.getVideoCodecName().equals("h264"))
                continue; //Only the agreed codec is answered
              videoSdp.addAttribute("rtpmap:"+jc.getVideoPayloadType() +" h264/90000");
              // An empty profile id from the offer is replaced by a fixed default value for the
              // fmtp line.
              if(jc.getProfileID().equals(""))
                s2="42800a";
              else
                s2=jc.getProfileID();
              videoSdp.addAttribute("fmtp:"+jc.getVideoPayloadType()+" profile-level-id="+s2+"; packetization-mode=1");
              break;
            case JSC_Config.CODEC_VP8:
              if(!jc.getVideoCodecName().equals("vp8"))
                continue;
              videoSdp.addAttribute("rtpmap:"+jc.getVideoPayloadType()+" vp8/90000");
              break;
            case JSC_Config.CODEC_VP9:
              if(!jc.getVideoCodecName().equals("vp9"))
                continue;
              videoSdp.addAttribute("rtpmap:"+jc.getVideoPayloadType()+" vp9/90000");
              break;
            default:
              continue;
            }
          }
        }
      //Audio media
	  if (_epoint.getSrtp()>0 && jc.getAesRx()!=null)
	    {
	    k=1;
	    transport="RTP/SAVP";
	    }
	  else
	    {
	    k=0;
		transport="RTP/AVP";
	    }
      JSC_SdpMedia audioSdp=new JSC_SdpMedia(jc.getChannel().getLocalRtpPort(),transport,JSC_SdpMedia.AUDIO);
      // Writes one rtpmap for the agreed codec only; ptime is given for PCMU, PCMA and G729, and
      // iLBC gets its mode. A codec outside these cases leaves the audio media without any rtpmap
      // line.
      switch(jc.getCodec())
        {
        case JSC_Config.CODEC_PCMU:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType() +" pcmu/8000");
		  audioSdp.addAttribute("fmtp:"+jc.getPayloadType()+" ptime="+jc.getPtime());
          break;
        case JSC_Config.CODEC_PCMA:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" pcma/8000");
		  audioSdp.addAttribute("fmtp:"+jc.getPayloadType()+" ptime="+jc.getPtime());
          break;
        case JSC_Config.CODEC_G729:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" g729/8000");
		  audioSdp.addAttribute("fmtp:"+jc.getPayloadType()+" ptime="+jc.getPtime());
          break;
        case JSC_Config.CODEC_G723:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" g723/8000");
          break;
        case JSC_Config.CODEC_GSM:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" gsm/8000");
          break;
        case JSC_Config.CODEC_G722:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" g722/8000");
          break;
        case JSC_Config.CODEC_ILBC_20:
          audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" iLBC/8000");
          audioSdp.addAttribute("fmtp:"+jc.getPayloadType()+" mode=20");
          break;
        case JSC_Config.CODEC_ILBC_30:
           audioSdp.addAttribute("rtpmap:"+jc.getPayloadType()+" iLBC/8000");
           audioSdp.addAttribute("fmtp:"+jc.getPayloadType()+" mode=30");
          break;
        }
      if(_epoint.isRfc2833())
        {
        // telephone-event is answered only with the dynamic payload number learnt from the remote
        // side; a value below 96 means none was learnt and the lines are left out.
        if(jc.getRfc2833Payload()>=96)
          {
		  audioSdp.addAttribute("rtpmap:"+jc.getRfc2833Payload()+" telephone-event/8000");
		  audioSdp.addAttribute("fmtp:"+jc.getRfc2833Payload()+" 0-15");
          } 
        }
      if(k==1)
		{
		// Creates a fresh 16-byte master key and a 14-byte salt, then joins them into 30 bytes
		// (key at 0..15, salt at 16..29) and base64-encodes them for the crypto attribute. The AES
		// object becomes the call's transmit context.
		JSC_Aes aes=new JSC_Aes(_epoint.getSecureRandom());
		byte[] buf;
		byte[] keyData;
		k=16;
		buf=aes.allocKey(k);
		aes.setMasterKey(buf);
		k=14;
		buf=aes.allocKey(k); 
		aes.setMasterSalt(buf);
		aes.derivateKeys();
		keyData=new byte[30];
		System.arraycopy(aes.getMasterKey(),0,keyData,0,16);
		System.arraycopy(aes.getMasterSalt(),0,keyData,16,14);
		s=JSC_Aes.encodeToBase64(keyData); 
		s="crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"+s;
		audioSdp.addAttribute(s);
		jc.setAesTx(aes); 
		}

	  // Audio goes in first so that index 0 of the list is the audio media, with video, if any,
	  // after it.
	  Vector<JSC_SdpMedia> sdpList=new Vector<JSC_SdpMedia>();
	  sdpList.addElement(audioSdp); 
	  if(videoSdp!=null)
	    sdpList.addElement(videoSdp); 
	  return(sdpList);
	}

    /**
     * Audio-only offer, used for new INVITEs and for the authenticated INVITE retries.
     */
    private Vector<JSC_SdpMedia> buildSdpRequest(JSC_Channel ch)
	{
	return(buildSdpRequest(ch,null));
	}
	
	/**
	 * Builds a full SDP offer listing every codec of the channel's list in list order. Each codec
	 * constant is written as its own payload type, so the constants double as payload numbers.
	 * ctabv, when not null, adds a video media built from its video codec list.
	 */
	private Vector<JSC_SdpMedia> buildSdpRequest(JSC_Channel ctab,JSC_Channel ctabv)
	{
      int i,value;
      String s;
      JSC_SdpMedia videoSdp=null;
      if(ctabv!=null)
        {
        videoSdp=new JSC_SdpMedia(ctabv.getLocalRtpPort(),"RTP/AVP",JSC_SdpMedia.VIDEO);
		for (i=0;i<ctabv.getCodecList().size();i++)
  		  {
          value=ctabv.getCodecList().elementAt(i);

          switch(value)
            {
            case JSC_Config.CODEC_H264:
              // The codec value itself is used as the payload number in both rtpmap and fmtp.
              videoSdp.addAttribute("rtpmap:"+value+" h264/90000");
              videoSdp.addAttribute("fmtp:"+value+" profile-level-id=42800a; packetization-mode=1");
              break;
            case JSC_Config.CODEC_VP8:
              videoSdp.addAttribute("rtpmap:"+value+" vp8/90000");
              break;
            case JSC_Config.CODEC_VP9:
              videoSdp.addAttribute("rtpmap:"+value+" vp9/90000");
              break;
            default:
              continue;
            }
          }
        }
	  String transport;
	  
	  // In an offer the transport depends only on the endpoint setting, while buildSdpAnswer also
	  // needs a key from the remote side.
	  if (_epoint.getSrtp()>0)
		transport="RTP/SAVP";
	  else
		transport="RTP/AVP";
      JSC_SdpMedia audioSdp=new JSC_SdpMedia(ctab.getLocalRtpPort(),transport,JSC_SdpMedia.AUDIO);
	  for (i=0;i<ctab.getCodecList().size();i++)
  		{
        value = ctab.getCodecList().elementAt(i);
        switch(value)
            {
            case JSC_Config.CODEC_PCMU:
              audioSdp.addAttribute("rtpmap:"+value+" pcmu/8000");
              // PCMU and PCMA take the general configured ptime; G729 takes its own configured
              // ptime.
              audioSdp.addAttribute("fmtp:"+value+" ptime="+ _config.getPtime());
              break;
            case JSC_Config.CODEC_PCMA:
              audioSdp.addAttribute("rtpmap:"+value+" pcma/8000"); 
              audioSdp.addAttribute("fmtp:"+value+" ptime="+ _config.getPtime());
              break;
            case JSC_Config.CODEC_G729:
              audioSdp.addAttribute("rtpmap:"+value+" g729/8000");
              audioSdp.addAttribute("fmtp:"+value+" ptime="+ _config.getPtimeG729());
              break;
            case JSC_Config.CODEC_G723:
              audioSdp.addAttribute("rtpmap:"+value+" g723/8000");
              break;
            case JSC_Config.CODEC_GSM:
              audioSdp.addAttribute("rtpmap:"+value+" gsm/8000");
              break;
            case JSC_Config.CODEC_G722:
              audioSdp.addAttribute("rtpmap:"+value+" g722/8000");
              break;
            case JSC_Config.CODEC_ILBC_20:
              audioSdp.addAttribute("rtpmap:"+value+" iLBC/8000");
              audioSdp.addAttribute("fmtp:"+value+" mode=20");
              break;
            case JSC_Config.CODEC_ILBC_30:
               audioSdp.addAttribute("rtpmap:"+value+" iLBC/8000");
               audioSdp.addAttribute("fmtp:"+value+" mode=30");
              break;
            }
        }
      if(_epoint.isRfc2833())
        {
        // Offers announce telephone-event on the fixed payload type 97.
        audioSdp.addAttribute("rtpmap"+":97 telephone-event/8000");
        audioSdp.addAttribute("fmtp"+":97 0-15");
        }
      // Stores the new transmit key on the channel's call, so the channel must already have its
      // call attached, as dialOutFromChannel arranges before building the offer.
      if(_epoint.getSrtp()>0)
		{
		JSC_Aes aes=new JSC_Aes(_epoint.getSecureRandom());
		byte[] buf;
		byte[] keyData;
		int k=16;
		buf=aes.allocKey(k);
		aes.setMasterKey(buf);
		k=14;
		buf=aes.allocKey(k); 
		aes.setMasterSalt(buf);
		aes.derivateKeys();
		keyData=new byte[30];
		System.arraycopy(aes.getMasterKey(),0,keyData,0,16);
		System.arraycopy(aes.getMasterSalt(),0,keyData,16,14);
		s=JSC_Aes.encodeToBase64(keyData); 
		s="crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"+s;
		audioSdp.addAttribute(s);
		ctab.getCall().setAesTx(aes);
		}
	  Vector<JSC_SdpMedia> sdpList=new Vector<JSC_SdpMedia>();
	  sdpList.addElement(audioSdp); 
	  if(videoSdp!=null)
	    sdpList.addElement(videoSdp); 
	  return(sdpList);
	}


	/**
	 * Handles a 183 or 200 OK answer to an INVITE this side sent. It finds the call by Call-ID and
	 * refreshes its dialog data, ACKs a final answer, and picks the audio and video codecs from
	 * the answer. It then checks SRTP and raises EVT_CALLCONNECTED, EVT_CALLHOLD or
	 * EVT_CALLRESUME. When the media is refused it raises EVT_CALLREJECTED and tears the call down
	 * with a BYE.
	 */
	private void connectMedia(JSC_SipMessage sipRequest)
	{
	  JSC_Call call;
	   call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID)); //Call-ID
	   if(call==null)
	     return;
	   // Links the channel back to its call and takes the remote RTP address from the SDP
	   // connection field of the answer.
	   call.getChannel().setCall(call);
	   call.getChannel().setLocalRtpAddress(getLocalAddress());
	   call.getChannel().setRemoteRtpAddress(sipRequest.getMediaAddress());
       JSC_Channel cv=call.getVideoChannel();
      if(cv!=null)
        {
	    call.getVideoChannel().setCall(call);
        if(sipRequest.getSdpMediaVIDEO()!=null)
          call.getVideoChannel().setRemoteRtpPort(sipRequest.getSdpMediaVIDEO().getPort());
	    call.getVideoChannel().setLocalRtpAddress(getLocalAddress());
	    call.getVideoChannel().setRemoteRtpAddress(sipRequest.getMediaAddress());
        }
	   // Marks the call as outgoing, which refer uses to decide which stored tag is the To tag and
	   // which is the From tag.
	   call.setDialIn(false);
	   // The To tag, Contact URI and Record-Route set from the answer are what later in-dialog
	   // requests (ACK, BYE, INFO, REFER, re-INVITE) are addressed with.
	   call.setSipRemoteTag(sipRequest.getTOtag());
	   call.setRqURI(sipRequest.getContactURI());
	   call.setRecordRoutes(sipRequest.getAttributesRECORDROUTE());
       int i;

	   //Send ACK for 200 OK (not for 183)
	   if(sipRequest.getStatusCode()!=JSC_SipMessage.SESSIONPROGRESS)
	     {
	     // A 183 is provisional and takes no ACK. For a final answer the ACK copies the CSeq
	     // number of the response and reuses the INVITE branch, so it pairs with that INVITE
	     // transaction.
	     JSC_SipRequest sipMess;
         sipMess=new JSC_SipRequest(_epoint,"ACK");
         sipMess.setUri(call.getRqURI());
		 sipMess.setRecordRoutes(call.getRecordRoutes());
         sipMess.setRemoteAddress(call.getRemoteAddress());
         sipMess.setRemotePort(call.getRemotePort());
         sipMess.setFrom(call.getLocalAlias());
         sipMess.setFromTag(call.getSipLocalTag());
         sipMess.setTo(call.getRemoteAlias());
         sipMess.setToTag(call.getSipRemoteTag());
         sipMess.setCallId(call.getSipCallId());
         sipMess.setCseq(sipRequest.getSeqNumL()); //Use same CSeq as INVITE
         sipMess.setViaBranch(call.getViaBranch());
         sipMess.build();
	     sipMess.send();
	     }
       // An answer without a body changes nothing more, and the call keeps its current mode.
       if(sipRequest.getContentLength()==0)
         return;
       //Look for SDP audio or RTSP application
       JSC_SdpMedia sdp;
	   Vector<JSC_SdpMedia> mlist=sipRequest.getSdpMedia();
       // Scans the media lines. The first audio line gives the remote RTP port and ends the scan,
       // so an application line after it is not seen. For a call with an RTSP session, an "rtsp"
       // application line connects the session and returns without any codec negotiation.
       for(i=0;i<mlist.size();i++)
         {
         sdp=mlist.elementAt(i);
         if(sdp.getType()==JSC_SdpMedia.AUDIO)
           {
           call.getChannel().setRemoteRtpPort(sdp.getPort());
           break;
           }
         if(call.getChannel().getRtspSession()!=null)
           {
           if(sdp.getType()==JSC_SdpMedia.APPLICATION)
             if(sdp.getProto()!=null)
               if(sdp.getProto().equals("rtsp"))
                 {
                 if(call.getChannel().getMode()!=JSC_Channel.CONNECTED)
                   {
				   //Attach rtsp session to channel
                   call.getChannel().setMode(JSC_Channel.CONNECTED);
                   // Recorder calls get fixed defaults: PCMA on static payload type 8 with the
                   // configured ptime.
                   call.setCodec(JSC_Config.CODEC_PCMA);   //Set default parms
                   call.setPayloadType(8);
                   call.setPtime(_config.getPtime());
                   call.getChannel().getRtspSession().setRtspRemotePort(sdp.getPort());
				   call.getChannel().getRtspSession().connect();
				   }
                 return;
                 }
           }
         } //End For
       //Take 1st codec from our list found in the answer
       for (i=0;i<call.getChannel().getCodecList().size();i++)
  		 {
         int codec;
         codec=call.getChannel().getCodecList().elementAt(i);
         switch(codec)
           {
           case JSC_Config.CODEC_PCMU:
             if(sipRequest.hasAudioCodec("PCMU",codec))
               {
               call.setCodec(codec);
               call.setPayloadType(codec);
               call.setPtime(_config.getPtime());
               }
             break;
           case JSC_Config.CODEC_PCMA:
             if(sipRequest.hasAudioCodec("PCMA",codec))
               {
               call.setCodec(codec);
               call.setPayloadType(codec);
               call.setPtime(_config.getPtime());
               }
             break;
           case JSC_Config.CODEC_G729:
             if(sipRequest.hasAudioCodec("G729",codec))
               {
               call.setCodec(codec);
               call.setPayloadType(codec);
               call.setPtime(_config.getPtimeG729());
               }
             break;
           case JSC_Config.CODEC_G723:
             if(sipRequest.hasAudioCodec("G723",codec))
               {
               call.setCodec(codec);
               call.setPayloadType(codec);
               call.setPtime(_config.getPtime());
               }
             break;
           case JSC_Config.CODEC_GSM:
             if(sipRequest.hasAudioCodec("GSM",codec))
               {
               call.setCodec(codec);
               call.setPayloadType(codec);
               call.setPtime(_config.getPtime());
               }
             break;
           case JSC_Config.CODEC_G722:
             if(sipRequest.hasAudioCodec("G722",codec))
               {
               call.setCodec(codec);
               call.setPayloadType(codec);
               call.setPtime(_config.getPtime());
               }
             break;
           case JSC_Config.CODEC_ILBC_20:
             int payloadType=sipRequest.getCodecVal("ILBC",20);
             if(payloadType>-1)
               {
               call.setCodec(codec);
               call.setPayloadType(payloadType);
               call.setPtime(20);
               }
             break;
           case JSC_Config.CODEC_ILBC_30:
             payloadType=sipRequest.getCodecVal("ILBC",30);
             if(payloadType>-1)
               {
               call.setCodec(codec);
               call.setPayloadType(payloadType);
               call.setPtime(30);
               }
             break;
           default:
             continue;
           }
         // The check runs after each list entry. When a codec was already set by an earlier 183,
         // it ends the loop after the first entry, so the earlier codec is kept unless that first
         // entry matched again.
         if(call.getCodec()!=-1) // 1st found
		   break;
         } //End For
       //2nd Video
       if(cv!=null)
         {
         for (i=0;i<cv.getCodecList().size();i++)
  		   {
           int codec;
           codec=cv.getCodecList().elementAt(i);
           switch(codec)
             {
             case JSC_Config.CODEC_VP9:
               if(sipRequest.hasVideoCodec("VP9",codec))
                 {
                 call.setVideoCodec(codec);
                 call.setVideoPayloadType(codec);
                 call.setVideoCodecName("vp9");
		         }
               break;
             case JSC_Config.CODEC_VP8:
               if(sipRequest.hasVideoCodec("VP8",codec))
                 {
                 call.setVideoCodec(codec);
                 call.setVideoPayloadType(codec);
                 call.setVideoCodecName("vp8");
		         }
               break;
             case JSC_Config.CODEC_H264:
               if(sipRequest.hasVideoCodec("H264",codec))
                 {
                 call.setVideoCodec(codec);
                 call.setVideoPayloadType(codec);
                 call.setProfileID(sipRequest.getProfileID());
                 call.setVideoCodecName("h264");
		         }
               break;
             default:
               continue;
             }

           if(call.getVideoCodec()!=-1) // 1st found
			 break;
           } //End for
         }
       // reject is set when the SRTP rules below refuse the answer, and it leads to the teardown
       // at the end of the method.
       boolean reject=false;
       if(call.getCodec()!=-1)
         { 
         if(_epoint.isRfc2833())
		   {
           i=sipRequest.getCodecVal("telephone-event",-1);
           if(i>-1)
			 call.setRfc2833Payload(i);
           }
        // With local SRTP on, the answer must carry a key of at least 30 bytes. Without it,
        // SRTP_MANDATORY refuses the call, while other SRTP modes fall back to plain RTP by
        // clearing both key contexts.
        if(_epoint.getSrtp()>0)
          {
          byte[] keyData=sipRequest.getCryptoKey("AES_CM_128_HMAC_SHA1_80");
          if(keyData!=null && keyData.length>=30)
            {
			byte[] b1,b2;
			JSC_Aes aes=new JSC_Aes(_epoint.getSecureRandom());
            b1=new byte[16];
			// Bytes 0..15 of the remote key data are the master key and bytes 16..29 the salt, the
			// same split buildSdpAnswer writes.
			System.arraycopy(keyData,0,b1,0,16);
		    aes.setMasterKey(b1);
            b2=new byte[14];
			System.arraycopy(keyData,16,b2,0,14);
		    aes.setMasterSalt(b2);
		    aes.derivateKeys();
			call.setAesRx(aes);

            }
		   else
             {
              if(_epoint.getSrtp()==JSC_Config.SRTP_MANDATORY)
                {
                if(_callBackObject!=null)
                  {
                  call.setStatusCode(JSC_SipMessage.UNSUPPORTEDMEDIATYPE);
                  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLREJECTED,call,null);
                  }
                reject=true;
                }
              else
                {
                call.setAesTx(null);
                call.setAesRx(null);
                }
              }
          }
          else
            {
            // With local SRTP off, an answer that still offers an AES key is refused instead of
            // being silently downgraded.
            if(sipRequest.getCryptoKey("AES_CM_128_HMAC_SHA1_80")!=null)
               {
               if(_callBackObject!=null)
                  {
                  call.setStatusCode(JSC_SipMessage.UNSUPPORTEDMEDIATYPE);
				  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLREJECTED,call,null);
                  }		
				   reject=true;
               }
            }
         if(!reject)
           {
           // The first successful answer connects the call. A later one is the answer to our
           // re-INVITE: recvonly in it means the hold from holdCall took effect, and anything else
           // means a resume.
           if(call.getChannel().getMode()!=JSC_Channel.CONNECTED) //Not yet connected
             {
		     call.getChannel().setMode(JSC_Channel.CONNECTED);
	         if(_callBackObject!=null)
               {
	           ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCONNECTED,call,null);
               }
             }
           else
             {
             if(sipRequest.isRecvOnly())
               {
               if(_callBackObject!=null)
                 {
                 ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLHOLD,call,null);
                 }
               }
             else
               {
			   ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLRESUME,call,null);
               }       
             }
           return;
           }
        }
         else //No match of codec
           {
	       if(_callBackObject!=null)
           {
           call.setStatusCode(JSC_SipMessage.UNSUPPORTEDMEDIATYPE);
	       ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLREJECTED,call,null);
           }
         }
       //Media rejected: close the call
	   try
         { Thread.sleep(500); } catch(Exception e) {}

       call.getChannel().setMode(JSC_Channel.CONNECTED);
       disconnectCall(call,true);         
	}

	/**
	 * Builds and sends the INVITE for a channel already claimed by the caller. Returns null when
	 * the alias is null, or when not registered unless the registration mode is REG_PTTOPT
	 * (point-to-point calls work without a registrar). The From alias is the endpoint alias, or
	 * "anonymous" when configured.
	 */
	private JSC_Call dialOutFromChannel(JSC_Channel ad, JSC_Channel ad2,String alias)
	{
	  String callid;
	  JSC_Call call;
      int i,j;
      String s;
      
      if(alias==null)
		return(null);
      if(!_sipRegistered && _config.getRegistrationMode()!=JSC_Config.REG_PTTOPT)
		return(null);
		s=_epoint.getAlias();
      
      if(_config.isAnonymous())
		s="anonymous";

      if(alias.startsWith("rtsp/rec/") || alias.startsWith("rtsp/play/"))
        {
        //Alias format: rtsp/rec/[**i/]... or rtsp/play/[**i/]...
        //Optional [**i/] is the rtsp storage index
        if(alias.startsWith("rtsp/rec/"))
          {
          ad.setRtspSession(new JSC_RtspSession(ad,JSC_RtspSession.RTSPMODEREC,this)); 
          alias=alias.substring(9); //Remove rtsp header
          }
	    else if(alias.startsWith("rtsp/play/"))
          {
  		  ad.setRtspSession(new JSC_RtspSession(ad,JSC_RtspSession.RTSPMODEPLAY,this)); 
          alias=alias.substring(10); //Remove rtsp header
          }
        //Set the storage index and eliminate it from alias
        j=alias.indexOf("/");
        if(j<=0)
          return(null);

        String ssi;
		if(alias.startsWith("**"))
		  {
		  ssi=alias.substring(2,j);
          alias=alias.substring(j+1);
          // A storage index that is not a number is ignored, and the session keeps its default
          // index.
          try
            {
			i=Integer.parseInt(ssi);
            ad.getRtspSession().setStorageIdx(i);
            }
           catch(Exception e)
            {
            }
          }
        }

	  // A channel that already carries a call (the redirect path for a 302) keeps that call and
	  // only takes the new remote alias. Otherwise a new call is made, registered in _activeCalls
	  // and linked both ways to the channel. Its Call-ID joins the dial-out counter, channel
	  // number, alias and channel hash; example: count 5, channel 2, alias "100" gives "52100"
	  // followed by the hash.
	  call=ad.getCall();
		if(call==null)
		  {
		  callid=""+(++_sipDialoutCount)+ad.getChannelNumber()+alias+ad.hashCode();
		  call=new JSC_Call(callid,alias,s); 
		  if(_activeCalls==null)
			_activeCalls=new Vector<JSC_Call>();
		  _activeCalls.addElement(call);
		  call.setDialIn(false);
		  call.setChannel(ad);
		  ad.setCall(call);
		  }
		 else //use alias
		  call.scanRemoteAlias(alias);
      // The video channel gets the configured video codec list before the offer is built from it.
      if(ad2!=null)
        {
        call.setVideoChannel(ad2);
		ad2.setCodecList( _config.getVidCodecList());
		ad2.setCall(call); 
        }

	  // An alias without '@' is a user id at the registrar, so the request goes to the endpoint's
	  // server address and port. With '@', the call keeps the address that JSC_Call set for it.
	  if(alias.indexOf("@")==-1) //Relative URL. Began by user id
	    {
		call.setRemoteAddress( _epoint.getServerIP()); 
		call.setRemotePort( _epoint.getServerPort());
		} 
	   
	  // The branch is derived from the call's hash and stored on the call, because the CANCEL and
	  // the ACK for this INVITE must carry the same branch.
	  call.setViaBranch(allocateViaBranch(call)); //Needed for CANCEL and BYE
        
      JSC_SipRequest sipRequest=new JSC_SipRequest(_epoint,"INVITE");
      sipRequest.setRemoteAddress(call.getRemoteAddress());
      sipRequest.setRemotePort(call.getRemotePort());
	  sipRequest.setDisplay(_epoint.getDisplay());
      sipRequest.setFrom(s);
      sipRequest.setFromTag(call.getSipLocalTag());
      sipRequest.setTo(call.getRemoteAlias());
      sipRequest.setCallId(call.getSipCallId());
      sipRequest.setCseq(call.getCSeq_and_increase());
      sipRequest.setViaBranch(call.getViaBranch());
      if(_config.isAnonymous())
      sipRequest.setPrivacy("User");
      sipRequest.setContentType("application/sdp");
      // Recorder and player calls offer a single application media with format "rec" on a fixed
      // port instead of audio codecs.
      if(ad.getRtspSession()!=null)
        {
        //Build RTSP media
		Vector<JSC_SdpMedia> sdpList=new Vector<JSC_SdpMedia>();
        JSC_SdpMedia sdp=new JSC_SdpMedia(31000,"rtsp",JSC_SdpMedia.APPLICATION);
        sdp.addMediaFormat("rec");
        sdpList.addElement(sdp);
        sipRequest.setMediaList(sdpList);
        }
      else
        {
        sipRequest.setMediaList(buildSdpRequest(ad,ad2));
        }
      // The built INVITE is kept on the call so disconnectCall can copy its URI, tags and CSeq
      // into a CANCEL.
      call.setInviteInfo(sipRequest.build()); 
      sipRequest.send();        
      
      return(call);
	}

	private JSC_Call dialOutFromChannel(JSC_Channel ad,String alias)
	{
	//Dial Outgoing call from a channel
	return(dialOutFromChannel(ad,null,alias));
	}

	/**
	 * Linear search of _activeCalls by exact Call-ID; returns null when the list does not exist
	 * yet or nothing matches.
	 */
	private JSC_Call findCallSip(String callid)
	{
	if(_activeCalls==null)
	  return(null);
	int i;
    JSC_Call at;

    for(i=0;i<_activeCalls.size();i++)
	 {
     at=_activeCalls.elementAt(i);
	 if(at.getSipCallId().equals(callid))
	   return(at);
	 }

	return(null);
	}

	protected static JSC_Main getMain()
	{
	return(_main);
	}

	/**
	 * Sends a re-INVITE offering only the agreed audio codec with the call's own payload type and
	 * ptime. hold adds sendonly, and the remote answer is handled by connectMedia. Each call makes
	 * a new SRTP transmit key when SRTP is on. proxyAuthorization, when given, is added as a
	 * Proxy-Authorization header. Video media is not included.
	 */
	private void reInvite(JSC_Call call, boolean hold,String proxyAuthorization)
	{
	//hold=true means 'set on hold'

	  if(call==null)
		return;
       
	  if(call.getChannel()==null)
		  return;

      String s;
      String transport;

	  if (_epoint.getSrtp()>0)
		transport="RTP/SAVP";
	  else
		transport="RTP/AVP";
      JSC_SdpMedia audioSdp=new JSC_SdpMedia(call.getChannel().getLocalRtpPort(),transport,JSC_SdpMedia.AUDIO);
      switch(call.getCodec())
        {
        case JSC_Config.CODEC_PCMU:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType() +" pcmu/8000");
	      audioSdp.addAttribute("fmtp:"+call.getPayloadType()+" ptime="+call.getPtime());
          break;
        case JSC_Config.CODEC_PCMA:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" pcma/8000");
	      audioSdp.addAttribute("fmtp:"+call.getPayloadType()+" ptime="+call.getPtime());
          break;
        case JSC_Config.CODEC_G729:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" g729/8000");
	      audioSdp.addAttribute("fmtp:"+call.getPayloadType()+" ptime="+call.getPtime());
          break;
        case JSC_Config.CODEC_G723:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" g723/8000");
          break;
        case JSC_Config.CODEC_GSM:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" gsm/8000");
          break;
        case JSC_Config.CODEC_G722:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" g722/8000");
          break;
        case JSC_Config.CODEC_ILBC_20:
          audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" iLBC/8000");
          audioSdp.addAttribute("fmtp:"+call.getPayloadType()+" mode=20");
          break;
        case JSC_Config.CODEC_ILBC_30:
           audioSdp.addAttribute("rtpmap:"+call.getPayloadType()+" iLBC/8000");
           audioSdp.addAttribute("fmtp:"+call.getPayloadType()+" mode=30");
          break;
        }
      if(_epoint.isRfc2833())
        {
        audioSdp.addAttribute("rtpmap"+":97 telephone-event/8000");
        audioSdp.addAttribute("fmtp"+":97 0-15");
        }
      if(_epoint.getSrtp()>0)
		{
		JSC_Aes aes=new JSC_Aes(_epoint.getSecureRandom());
		byte[] buf;
		byte[] keyData;
		int k=16;
		buf=aes.allocKey(k);
		aes.setMasterKey(buf);
		k=14;
		buf=aes.allocKey(k); 
		aes.setMasterSalt(buf);
		aes.derivateKeys();
		keyData=new byte[30];
		System.arraycopy(aes.getMasterKey(),0,keyData,0,16);
		System.arraycopy(aes.getMasterSalt(),0,keyData,16,14);
		s=JSC_Aes.encodeToBase64(keyData); 
		s="crypto:1 AES_CM_128_HMAC_SHA1_80 inline:"+s;
		audioSdp.addAttribute(s);
		call.setAesTx(aes);
		}
	  if(hold) //put on hold
		audioSdp.addAttribute("sendonly");
    
    Vector<JSC_SdpMedia> sdpList=new Vector<JSC_SdpMedia>();
	sdpList.addElement(audioSdp); 
	// A re-INVITE is a new transaction and needs a new branch. It is stored on the call, so later
	// requests on the call that reuse the call's branch pick this one up.
	call.setViaBranch(allocateViaBranch(sdpList)); //Set ViaBranch

      JSC_SipRequest sipRequest;
      sipRequest=new JSC_SipRequest(_epoint,"INVITE");
      sipRequest.setUri(call.getRqURI());
	  sipRequest.setRecordRoutes(call.getRecordRoutes());
      sipRequest.setRemoteAddress(call.getRemoteAddress());
      sipRequest.setRemotePort(call.getRemotePort());
      sipRequest.setDisplay(_epoint.getDisplay());
      sipRequest.setFrom(_epoint.getAlias());
      sipRequest.setFromTag(call.getSipLocalTag());
      sipRequest.setTo(call.getRemoteAlias());
      sipRequest.setToTag(call.getSipRemoteTag());
      sipRequest.setCallId(call.getSipCallId());
      sipRequest.setCseq(call.getCSeq_and_increase());
      sipRequest.setViaBranch(call.getViaBranch());
      if(proxyAuthorization!=null)
	    sipRequest.setProxyAuthorization(proxyAuthorization);
      sipRequest.setContentType("application/sdp");
      sipRequest.setMediaList(sdpList);
      sipRequest.build();
      sipRequest.send();        

	}

	/**
	 * Attended transfer: sends REFER on call1 asking the remote party to call call2's remote
	 * party, replacing call2's dialog. The Replaces value is call2's Call-ID with its to-tag and
	 * from-tag, escaped for a URI. For an incoming call2 our local tag is its To tag. Example with
	 * tags stored as ";tag=..." as the replacement expects: Call-ID "abc@h", to ";tag=1", from
	 * ";tag=2" gives "abc%40h%3Bto-tag%3D1%3Bfrom-tag%3D2".
	 */
	private void refer(JSC_Call call1, JSC_Call call2)
	{
	  if(call1==null)
		return;
	  if(call1.getChannel()==null)
		  return;
	  if(call2==null)
		  return;
	  if(call2.getChannel()==null)
		  return;
      
	String replaces=call2.getSipCallId();
	String fromTag;
    if(call2.isDialIn())
	  {
	  replaces=replaces+JSC_SipMessage.replaceAll(call2.getSipLocalTag(),";tag=","%3Bto-tag%3D");
	  fromTag=call2.getSipRemoteTag();
	  }
    else
      {
	  replaces=replaces+JSC_SipMessage.replaceAll(call2.getSipRemoteTag(),";tag=","%3Bto-tag%3D");
	  fromTag=call2.getSipLocalTag();
      }
	  replaces=replaces+JSC_SipMessage.replaceAll(fromTag,";tag=","%3Bfrom-tag%3D");
	  replaces=JSC_SipMessage.replaceAll(replaces,"@","%40");
	
	  JSC_SipRequest sipRequest;
      sipRequest=new JSC_SipRequest(_epoint,"REFER");
      sipRequest.setUri(call1.getRqURI());
	  sipRequest.setRecordRoutes(call1.getRecordRoutes());
      sipRequest.setRemoteAddress(call1.getRemoteAddress());
      sipRequest.setRemotePort(call1.getRemotePort());
      sipRequest.setDisplay(_epoint.getDisplay());
      sipRequest.setFrom(call1.getLocalAlias());
      sipRequest.setFromTag(call1.getSipLocalTag());
      sipRequest.setTo(call1.getRemoteAlias());
      sipRequest.setToTag(call1.getSipRemoteTag());
      sipRequest.setCallId(call1.getSipCallId());
      sipRequest.setCseq(call1.getCSeq_and_increase());
      sipRequest.setViaBranch(call1.getViaBranch());
      sipRequest.setReferTo(call2.getRemoteAlias());
      sipRequest.setReferredBy(_epoint.getAlias());
      sipRequest.setReplaces(replaces);
      sipRequest.setContentType(null);
      sipRequest.build();
      sipRequest.send();        
	}

	/**
	 * Blind transfer: sends REFER on the call with referto as the Refer-To target and our alias as
	 * Referred-By, without Replaces.
	 */
	private void refer(JSC_Call call,String referto)
	{
	  if(call==null)
		return;
	  if(call.getChannel()==null)
		  return;

	  JSC_SipRequest sipRequest;
      sipRequest=new JSC_SipRequest(_epoint,"REFER");
      sipRequest.setUri(call.getRqURI());
	  sipRequest.setRecordRoutes(call.getRecordRoutes());
      sipRequest.setRemoteAddress(call.getRemoteAddress());
      sipRequest.setRemotePort(call.getRemotePort());
      sipRequest.setDisplay(_epoint.getDisplay());
      sipRequest.setFrom(call.getLocalAlias());
      sipRequest.setFromTag(call.getSipLocalTag());
      sipRequest.setTo(call.getRemoteAlias());
      sipRequest.setToTag(call.getSipRemoteTag());
      sipRequest.setCallId(call.getSipCallId());
      sipRequest.setCseq(call.getCSeq_and_increase());
      sipRequest.setViaBranch(call.getViaBranch());
      sipRequest.setContentType(null);
      sipRequest.setReferTo(referto);
      sipRequest.setReferredBy(_epoint.getAlias());
      sipRequest.build();
      sipRequest.send();        
	}

	//Returns -1 when the media is not supported, 1 when the media changed, else 0
	private int sdpProcess(JSC_SipMessage sess,JSC_Call call)
      {
      int i,j,k,port,live=0;
      String s,proid,codname;
      JSC_SdpMedia sdp;
      if(sess.getContentLength()==0)
        return(1); //No SDP
        s=sess.getMediaAddress();
        Vector<JSC_SdpMedia> mlist=sess.getSdpMedia();
        
        port=-1;
        // There is no break, so the port of the last audio line wins when several are present.
        for(i=0;i<mlist.size();i++)
          {
          sdp=mlist.elementAt(i);
          if(sdp.getType()==JSC_SdpMedia.AUDIO)
            {
            port=sdp.getPort();
            } 
          }
        // A port or address that differs from the stored one marks the media as changed, which
        // callers report as EVT_MEDIAUPDATE.
        if(port!=-1)
          {
          if(call.getChannel().getRemoteRtpPort()!=port)
            {
            call.getChannel().setRemoteRtpPort(port);
			live=1;
            }
          }
        // The address comparison runs only when both values are known; a first address is stored
        // unconditionally further down.
        if(call.getChannel().getRemoteRtpAddress()!=null && s!=null)
          {
          if(call.getChannel().getRemoteRtpAddress().equals(s)==false) //RTP IP address from SDP fields changed
            {
			call.getChannel().setRemoteRtpAddress(s);
			live=1;
            }
          }
      
      //Video before audio
	  int codec,codec2;
      JSC_Channel cv=call.getVideoChannel();
      // The video codec is chosen from our video list, and codec2 holds the payload number the
      // offer uses for it. That number is compared both with the stored video codec and with the
      // stored payload type, so a first match sets both and a later different number returns -1.
      if(call.getVideoChannel()!=null)
        {
        codec2=-1;
        proid="";
        codname="";
        for(i=0;i<cv.getCodecList().size();i++)
  		  {
          codec=cv.getCodecList().elementAt(i);
          switch(codec)
            {
            case JSC_Config.CODEC_VP9:
               if(sess.hasVideoCodec("VP9",codec))
                 {
                 codec2=sess.getVideoCodec("VP9");
			     codname="vp9";
			     }
               break;
            case JSC_Config.CODEC_VP8:
               if(sess.hasVideoCodec("VP8",codec))
                 {
                 codec2=sess.getVideoCodec("VP8");
			     codname="vp8";
			     }
               break;
            case JSC_Config.CODEC_H264:
               if(sess.hasVideoCodec("H264",codec))
                 {
                 codec2=sess.getVideoCodec("H264");
                 proid=sess.getProfileID();
			     codname="h264";
			     }
               break;
            default:
               continue;
            }
          if(codec2!=-1) //1st found
            break;
          } //End For
        if(codec2!=-1 && call.getVideoCodec()!=codec2)
          {
          if(call.getVideoCodec()!=-1)
            return(-1); //Codec not supported
          else
            {
            call.setVideoCodec(codec2);
            call.setVideoCodecName(codname);
            live=1;
            }
          }
        if(codec2!=-1 && call.getVideoPayloadType()!=codec2)
          {
          if(call.getVideoPayloadType()!=-1)
			return(-1); //Codec not supported
          else
            {
            call.setVideoPayloadType(codec2);
            call.setVideoCodecName(codname);
            call.setProfileID(proid);
            live=1;
            }
          }
        } //End if(call.getVideoChannel()!=null)

      //Audio
        j=-1; //Payload type
        k=-1; //Ptime
        codec2=-1;
        for(i=0;i<call.getChannel().getCodecList().size();i++)
  		  {
          codec=call.getChannel().getCodecList().elementAt(i);
          
          switch(codec)
            {
            case JSC_Config.CODEC_PCMU:
               if(sess.hasAudioCodec("PCMU",codec))
                 {
                 codec2=codec;
                 j=codec2;
				 k=_config.getPtime();
                 }
               break;
            case JSC_Config.CODEC_PCMA:
               if(sess.hasAudioCodec("PCMA",codec))
                 {
                 codec2=codec;
                 j=codec2;
                 k=_config.getPtime();
                 }
              break;
            case JSC_Config.CODEC_G729:
              if(sess.hasAudioCodec("G729",codec))
                 {
                 codec2=codec;
                 j=codec2;
                 k=_config.getPtimeG729();
                 }
               break;
            case JSC_Config.CODEC_G723:
               if(sess.hasAudioCodec("G723",codec))
                 {
                 codec2=codec;
                 j=codec2;
                 k=_config.getPtime();
                 }
              break;
            case JSC_Config.CODEC_GSM:
               if(sess.hasAudioCodec("GSM",codec))
                 {
                 codec2=codec;
                 j=codec2;
                 k=_config.getPtime();
                 }
              break;
            case JSC_Config.CODEC_G722:
               if(sess.hasAudioCodec("G722",codec))
                 {
                 codec2=codec;
                 j=codec2;
                 k=_config.getPtime();
                 }
              break;
            case JSC_Config.CODEC_ILBC_20:
              int payloadType=sess.getCodecVal("ILBC",20);
              if(payloadType>-1)
                {
                codec2=codec;
                j=payloadType;
				k=20;   //20 ms packet
                }
               break;
            case JSC_Config.CODEC_ILBC_30:
              payloadType=sess.getCodecVal("ILBC",30);
              if(payloadType>-1)
                {
                codec2=codec;
                j=payloadType;
                k=30;
                }
               break;
            default:
               continue;
            }
          if(codec2!=-1) //1st found
            break;
          } //End For
        // Same rule as video: the first agreed codec is taken, and a different one later on
        // refuses the media.
        if(codec2!=-1 && call.getCodec()!=codec2)
          {
          if(call.getCodec()!=-1)
            return(-1); //Codec not supported
          else
            {
            call.setCodec(codec2);
            live=1;
            }
          }
        if(j>-1 && call.getPayloadType()!=j)
          {
          if(call.getPayloadType()!=-1)
			return(-1); //Codec not supported
          else
            {
            call.setPayloadType(j);
            live=1;
            }
          }
		// Ptime is the one value allowed to change freely; a new value only marks the media as
		// changed.
		if (k>-1)
 		  if (call.getPtime()!=k)
 			{
 			call.setPtime(k);
 			live=1;
 			}

        // A new telephone-event payload number is taken whenever the offer gives one that differs.
        if(_epoint.isRfc2833())
          {
          i=sess.getCodecVal("telephone-event",-1);
          if(i>-1 && i!=call.getRfc2833Payload())
			{
			call.setRfc2833Payload(i);
			live=1;
			}
          }
      // Port and address are written even when unchanged, covering the first SDP when the stored
      // address was still null.
      if(port!=-1)  
        call.getChannel().setRemoteRtpPort(port);
      if(s!=null)
        call.getChannel().setRemoteRtpAddress(s);   
      // A key of at least 30 bytes sets a new receive context when local SRTP is on and marks the
      // media changed each time. A key is ignored when SRTP is off here. A missing key refuses the
      // media only under SRTP_MANDATORY.
      byte[] keyData=sess.getCryptoKey("AES_CM_128_HMAC_SHA1_80");
      if(keyData!=null && keyData.length>=30)
        {
        if(_epoint.getSrtp()>0)
          {
          byte[] b1,b2;
          JSC_Aes aes=new JSC_Aes(_epoint.getSecureRandom());
          b1=new byte[16];
	      System.arraycopy(keyData,0,b1,0,16);
          aes.setMasterKey(b1);
          b2=new byte[14];
		  System.arraycopy(keyData,16,b2,0,14);
          aes.setMasterSalt(b2);
          aes.derivateKeys();
          call.setAesRx(aes);
		  live=1;
          }
       }
	  else if(_epoint.getSrtp()==JSC_Config.SRTP_MANDATORY)
        {
    	return(-1); //SRTP required
        }
	         
      // The result requires an agreed audio codec with a payload type. Example: an offer listing
      // only codecs absent from our list leaves codec2 at -1 and returns -1, which the INVITE path
      // answers with 415.
      if(codec2!=-1) //Audio defined
        {
        if(j==-1) //PT not defined
          return(-1);

        //Return code    
        if(live!=0)
          return(1); //Media changed
	    else
          return(0);
        }
      return(-1); //No audio codec
      }

	/**
	 * Subscribes to message-summary events for our own alias so the NOTIFY handler can raise
	 * EVT_VMWI. It is sent only while registered, uses a fresh Call-ID made from an object hash,
	 * shares the REGISTER CSeq counter and asks for the registration TTL as its expiry.
	 */
	private void subscribe_VMWI()
    {
      if(_epoint==null)
		return;
      if(_sipRegistered==false)
		return;

      JSC_SipRequest sipMessage;
	  
        sipMessage=new JSC_SipRequest(_epoint,"SUBSCRIBE");
        sipMessage.setTo(_epoint.getAlias());
	    sipMessage.setDisplay(_epoint.getDisplay());
	    sipMessage.setFromTag(";tag=m2mjsclient");
        sipMessage.setViaBranch(allocateViaBranch(sipMessage));
        Object o=new Object();
        sipMessage.setCallId(o.hashCode()+"@"+_epoint.getDomain());
        sipMessage.setCseq(_epoint.getCSeqRegister_and_increase());
        sipMessage.setExpires(_epoint.getTTL());
		sipMessage.setEvent("message-summary");
        sipMessage.build();
		sipMessage.send();        

    }

	/**
	 * Sends an in-dialog UPDATE carrying alias as From and partyid as Remote-Party-ID, without a
	 * body, reusing the call's current branch and the next CSeq.
	 */
	private void update(JSC_Call call,String alias,String partyid)
	{
	  if(call==null)
		return;
	 JSC_SipRequest sipRequest;
      sipRequest=new JSC_SipRequest(_epoint,"UPDATE");
      sipRequest.setUri(call.getRqURI());
	  sipRequest.setRecordRoutes(call.getRecordRoutes());
      sipRequest.setRemoteAddress(call.getRemoteAddress());
      sipRequest.setRemotePort(call.getRemotePort());
      sipRequest.setDisplay(_epoint.getDisplay());
      sipRequest.setFrom(alias);
      sipRequest.setFromTag(call.getSipLocalTag());
      sipRequest.setTo(call.getRemoteAlias());
      sipRequest.setToTag(call.getSipRemoteTag());
      sipRequest.setCallId(call.getSipCallId());
      sipRequest.setCseq(call.getCSeq_and_increase());
      sipRequest.setViaBranch(call.getViaBranch());
      sipRequest.setRemotePartyId(partyid);
      sipRequest.setContentType(null);
      sipRequest.build();
      sipRequest.send();        
	}

	/** 
	* Accept an incoming dialin call
	* <br>
	* Sends the 200 OK with the SDP answer and raises the EVT_CALLCONNECTED
	* event when a codec is agreed
	* 
	* @param   call   Call object
	* @return  no return code
	*/
	public void acceptDialIn(JSC_Call call)
	{
		// Answers the stored INVITE with 200 OK. When no codec was agreed, buildSdpAnswer sends
		// the full offer and the call connects later through the ACK branch of processSipMessage.
		if(call==null)
	  		return;
 
		JSC_SipResponse sipMessage=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,call.getInviteInfo());
		sipMessage.setToTag(call.getSipLocalTag());
		sipMessage.setContentType("application/sdp");
		sipMessage.setMediaList(buildSdpAnswer(call));
		sipMessage.build();
		sipMessage.send();        

		if (call.getCodec()!=-1)
	  	{
	   		call.getChannel().setMode(JSC_Channel.CONNECTED);
	   		((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCONNECTED,call,null);
	  	}
	}

	/**
	 * Builds a Via branch from the RFC 3261 magic cookie, a fixed suffix and the absolute hash of
	 * o, so the same object yields the same branch. Example: hash -12345 gives "z9hG4bKm212345".
	 */
	protected synchronized String allocateViaBranch(Object o)
	{
		//Used to allocate a unique branch

		int hc;
		String s;

			hc=o.hashCode();
			if (hc<0)
				hc=-hc;
			s="z9hG4bKm2"+hc;
			hc=s.indexOf("@");
			if (hc>0)
				s=s.substring(0,hc);
			return(s);
	}

	public void buildHTTPSContext()
	{
		// Builds the shared TLS context for TLS 1.2 first, and then the HTTPS context.
		JSC_TlsListener.buildSSLContext("TLSv1.2");
		JSC_TlsListener.buildHTTPSContext();
	}

	/**
	 * Grants the license and reads its options. A fixed six-character key grants it without
	 * JSC_Lic; any other key is checked by JSC_Lic. Options are space-separated: "-c N" sets the
	 * channel count and "-srtp" allows SRTP. Example "-c 4 -srtp" gives 4 channels with SRTP. A
	 * non-numeric N throws NumberFormatException out of this method.
	 */
	public void checkLicStr(String licOptions,String s1,String s2,String s3)
    {
    StringTokenizer st;
    String s=null;

    if(s1!=null && s1.length()==6 && s1.charAt(0)=='N' && s1.charAt(1)=='L' && s1.charAt(2)=='C'
        && s1.charAt(3)=='C' && s1.charAt(4)=='T' && s1.charAt(5)=='L')
      {
      //Special licence: max channels taken from licOptions
      _licGranted=true;
      } 
    else
      {
      if(_lic==null)
        _lic=new JSC_Lic(this);
      _licGranted=_lic.checkLicStr(s1,licOptions,s2,s3);
      flog("JSC_Main.checkLicStr: licGranted="+_licGranted);
      }

    if(_licGranted && licOptions!=null)
      {
      st=new StringTokenizer(licOptions, " ");
    
      while(st.hasMoreTokens())
        {
        s=st.nextToken(" ");
        if(s.equals("-c"))
          {
          if(st.hasMoreTokens())
            {
            s=st.nextToken(" ");
		    if(s!=null)
	 		  _maxChannels=Integer.parseInt(s);
            }
     	  }
	    else if(s.equals("-srtp"))
          _licSrtp=true;
        }
      }
    
	flog("JSC_Main.checkLicStr: maxChannel="+_maxChannels+" licSrtp="+_licSrtp);

	}

	/** 
	* Dial out a new call using the provided alias
	* <br>
	* Allocate a channel and sends the SIP INVITE to SIP server
	* 
	* @param   alias   Alias to call
	* @return  created call object or null if failure
	*/
	public JSC_Call dialOut(String alias)
	{
		// Claims a channel before anything else and gives it back on every failure path, so a
		// failed dial does not hold a channel. startServices must have built the pool first.
		JSC_Channel aDev=allocateFreeChannel();
		if (aDev==null)
			return(null); //No free channel
		if (alias==null)
		{
			aDev.setModeClosed(); //Free the channel again
			return(null);
		}
		alias=alias.replaceAll(" ","");
		alias=alias.replaceAll("\\G([^@.]*)\\.","$1"); //dots of the user part only
		JSC_Call call = dialOutFromChannel(aDev,alias);
		if (call==null)
			aDev.setModeClosed(); //Not dialled: free the channel again

		return(call);
	}

	/** 
	* Dial out a new call with video using the provided alias
	* <br>
	* Allocates a channel and sends the SIP INVITE to SIP server
	* 
	* @param   alias   Alias to call
	* @return  created call object or null if failure
	*/
	public JSC_Call dialVideoOut(String alias)
	{
		// Claims one channel for audio and one for video, then frees whichever was claimed when
		// either is missing or alias is null.
		JSC_Channel aDev=allocateFreeChannel();
		JSC_Channel aDev2=allocateFreeChannel();
		if (aDev==null)
			return(null); //No free channel
		if (aDev2==null || alias==null)
		{
			aDev.setModeClosed(); //Free the channels again
			if (aDev2!=null)
				aDev2.setModeClosed();
			return(null);
		}
		alias=alias.replaceAll(" ","");
		alias=alias.replaceAll("\\.","");
		JSC_Call call = dialOutFromChannel(aDev,aDev2,alias);
		if (call==null)
		{
			aDev.setModeClosed(); //Not dialled: free the channels again
			aDev2.setModeClosed();
		}

		return(call);
	}

	/**
	 * Ends a call on the wire and frees its channels. A call still CALLING gets a CANCEL;
	 * otherwise a BYE is sent when sendBye is true. The disconnecting flag stops a second entry
	 * while one is in progress. The call stays in _activeCalls; callers remove it.
	 */
	protected void disconnectCall(JSC_Call call,boolean sendBye)
	{
		//sendBye=false to not send BYE (call closed by remote party)
		JSC_SipRequest sipRequest;
		long cseq=-1;

		if(call.getChannel().isDisconnecting())
	 	    return; 
        call.getChannel().setDisconnecting(true); //Cleared at the end of this method
	  if (call.getChannel().getMode()==JSC_Channel.CALLING) //Call not yet answered
		{
		//send a CANCEL
		sipRequest=new JSC_SipRequest(_epoint,"CANCEL");
        // The CANCEL copies the Request-URI, From, To and CSeq of the stored INVITE, as CANCEL
        // must match the INVITE it cancels.
        JSC_SipMessage m=call.getInviteInfo();
        if(m!=null)
          {
		  sipRequest.setUri(m.getRequestURI());
	      sipRequest.setFrom(m.getFROMalias());
		  sipRequest.setFromTag(m.getFROMtag());
	      sipRequest.setTo(m.getTOalias());
          if(call.getSipRemoteTag()!=null)
		    sipRequest.setToTag(call.getSipRemoteTag());
          cseq=m.getSeqNumL();
          }
        else
          {
   		  // Without a stored INVITE, the call's own dialog fields and a new CSeq are used instead.
   		  sipRequest.setUri(call.getRqURI());
	      sipRequest.setFrom(call.getLocalAlias());
		  sipRequest.setFromTag(call.getSipLocalTag());
	      sipRequest.setTo(call.getRemoteAlias());
          if(call.getSipRemoteTag()!=null)
		    sipRequest.setToTag(call.getSipRemoteTag());
          cseq=call.getCSeq_and_increase();
          }
        sipRequest.setCseq(cseq);
		sipRequest.setViaBranch(call.getViaBranch());
		sipRequest.setRecordRoutes(call.getRecordRoutes());
        sipRequest.setRemoteAddress(call.getRemoteAddress());
        sipRequest.setRemotePort(call.getRemotePort());
		sipRequest.setDisplay(_epoint.getDisplay());
		sipRequest.setCallId(call.getSipCallId());
		sipRequest.build();
		sipRequest.send();        

		}
	 else
		{
		if(sendBye)
		  {
		  sipRequest=new JSC_SipRequest(_epoint,"BYE");
		  sipRequest.setUri(call.getRqURI());
		  sipRequest.setRecordRoutes(call.getRecordRoutes(true));
		  sipRequest.setRemoteAddress(call.getRemoteAddress());
		  sipRequest.setRemotePort(call.getRemotePort());
		  sipRequest.setDisplay(_epoint.getDisplay());
		  sipRequest.setFrom(call.getLocalAlias());
		  sipRequest.setFromTag(call.getSipLocalTag());
		  sipRequest.setTo(call.getRemoteAlias());
		  sipRequest.setToTag(call.getSipRemoteTag());
		  sipRequest.setCallId(call.getSipCallId());
		  sipRequest.setCseq(call.getCSeq_and_increase());
		  // A BYE is a new transaction, so it gets a fresh branch from a new object's hash instead
		  // of the INVITE branch.
		  sipRequest.setViaBranch(allocateViaBranch(new Object()));
		  sipRequest.build();
		  sipRequest.send();        
		  }
		}

	  // Closing both channels makes them claimable again by allocateFreeChannel, and clearing the
	  // local RTP address resets the channel for reuse.
	  call.getChannel().setModeClosed();	  //Set mode to allow new call on this channel
	  if(call.getVideoChannel()!=null)
	    call.getVideoChannel().setModeClosed();
	  call.getChannel().setLocalRtpAddress(null);
      call.getChannel().setDisconnecting(false);
      
	}

    /** 
	* Starts the discovery of clients connected on the same LAN
	* <br>
	* 
	* @param   no parameters
	* @return  no return code
	*/
    public void discoverClients()
    {
    // Starts LAN discovery: clears earlier results, then multicasts a NOTIFY tagged "Discover".
    // Peers that answer with 200 OK are added to _discoveredClients by the NOTIFY branch of the
    // 200 OK handling in processSipMessage.
    JSC_SipRequest sipMessage;
    
      synchronized(_discoveredClients)
        {
        _discoveredClients.clear();
        }
		
	if(_epoint==null)
		return;
      
      sipMessage=new JSC_SipRequest(_epoint,"NOTIFY");
      sipMessage.setUri("sip:224.0.0.84@25084");
      sipMessage.setRemoteAddress("224.0.0.84");
      sipMessage.setRemotePort(25084);
      sipMessage.setDisplay(_epoint.getDisplay());
      sipMessage.setFromTag(";tag=Discover");
      Object o=new Object();
      sipMessage.setCallId(o.hashCode()+"@"+_epoint.getDomain());
      sipMessage.setCseq(_epoint.getCSeqRegister_and_increase());
      sipMessage.build();
      sipMessage.send(true); //multicast
    }


	/**
	 * Appends a timestamped line to the configured log file and does nothing when no file is set.
	 * The file is opened and closed on each call, and IO errors are swallowed.
	 */
	protected void flog(String s)
	{
    if(_config==null)
      return;
	if (_config.getLogFile()==null)
		return;

	String ls;

	// The timestamp is HH:MM:SS.mmm in the Europe/Paris zone. Example: "RX INVITE" at 12:03:04.005
	// gives a blank line and then "12:03:04.005 RX INVITE".
	Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
 	ls=String.format("%02d:%02d:%02d.%03d",cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND),cal.get(Calendar.MILLISECOND));

	File file=new File(_config.getLogFile());
		try {
			file.createNewFile();
			FileWriter out = new FileWriter(file,true);
			// TX and RX lines are preceded by an empty line. A leading newline in s becomes a
			// blank line written before the timestamp.
			if (s.startsWith("TX") || s.startsWith("RX") )
			    out.write("\n");
			if (s.startsWith("\n"))
				{
				out.write("\n");
				s=s.substring(1);
				}
			out.write(ls+" "+s+"\n");
			out.flush();
		    out.close();
			}
    	catch (IOException e) {
			}
	}

	protected String getAppId()
	{
	return(_appId);
	}

	protected Object getCallbackObject()
	{
	return(_callBackObject);
	}

	protected JSC_Config getConfig()
	{
	return(_config);
	}

    /**
	* Returns the list of discovered clients
	* <br>
	* 
	* @param    no parameters
	* @return   list of discovered clients
	*/
    public ArrayList<JSC_DiscoverEntry> getDiscoveredClients()
    {
      // Returns the list object itself, so the lock covers only the return and not a caller's
      // later iteration.
      synchronized(_discoveredClients)
        {
        return(_discoveredClients);
        }
    }

	/** 
	* Returns the license expiry date
	* 
	* @param   no parameter
	* @return  license expiry date or null when no license object
	*/
	public String getLicExpire()
	{
		// The expiry date comes from JSC_Lic, which exists only after checkLicStr took the
		// non-special path.
		if (_lic!=null)
			return(_lic.getExpiryDate());
		else
			return(null);
	}

	/** 
	* Returns the local IP address
	* 
	* @param   no parameter
	* @return  string containing local IP address
	*/
	public String getLocalAddress()
	{
	// Returns null before the endpoint exists, that is before startServices or after
	// unregistration.
	if(_epoint!=null)
	  return(_epoint.getLocalAddress());
	else
      return(null);
	}

	/** 
	* Returns the name of the local network interface
	* 
	* @param   no parameter
	* @return  string containing local network interface name
	*/
	public String getLocalInteface()
	{
	if(_epoint==null)
      return(null);
      
      return(_epoint.getLocalInterface());
	 
	}

	/** 
	* Returns the local listening port
	* 
	* @param   no parameter
	* @return  UDP port number
	*/
	public int getLocalPort()
	{
	// -1 signals that no endpoint exists yet.
	if(_epoint==null)
      return(-1);
      
      return(_epoint.getLocalPort());
	}

	/** 
	* Returns the maximum number of channels
	* <br>
	* The number of SIP channels (dialout and/or dialin) is set by the specified license option
	* 
	* @param   no parameter
	* @return  maximum number of channels
	*/
	public int getMaxChannels()
	{
	return(_maxChannels);
	}

	/** 
	* Returns the current version release and build level
	* 
	* @param   no parameter
	* @return  string containing version and build number
	*/
	public String getVersion()
	{
	return("1.0-r96");
	}
	
	/**
	 * "Hold call" command
	 * <br>
	 * This call allows  placing a remote party in the Hold position.
	 * Corresponding JSC_SipCallBack event returned is JSC_Main.EVT_CALLHOLD
	 * 
	 * @param   call   call to be set on hold
	 * @return no return code
	 */
	public void holdCall(JSC_Call call)
	{
		// Puts the call on hold through a sendonly re-INVITE.
		reInvite(call,true,null);
	}

	/** 
	* Returns the license check status
	* 
	* @param   no parameter
	* @return  true is the license is valid
	*/
	public boolean isLicGranted()
	{
	return(_licGranted);
	}

	/**
	 * Dispatches one received SIP message. The first token tells a request method from a response
	 * status line. Requests are handled per method, and responses per status code and CSeq method.
	 * data and dataLength hold the raw bytes, used for MESSAGE bodies.
	 */
	protected void processSipMessage(String message,String senderAddress,int senderPort,byte[] data,int dataLength)
	{
	JSC_Call call = null;
	int i;
	JSC_SipResponse sipReply;
	JSC_SipRequest sipMess;
	JSC_SipMessage sipRequest=new JSC_SipMessage(); //Incoming message
	sipRequest.setSenderAddress(senderAddress);
	sipRequest.setSenderPort(senderPort);
	StringTokenizer st=new StringTokenizer(message," ");
	String s=st.nextToken();

	if(sipRequest.isRequest(s))
	  {
	  //Incoming request
	  sipRequest.setType(JSC_SipMessage.REQUEST);
	  sipRequest.setMethod(s);
	  sipRequest.decodeSipRequest(message,st);
	  if(s.equals("INVITE")) //Incoming dial in call
		{
		JSC_Channel ctab=null;
		JSC_Channel cv=null;
        String callid=sipRequest.getAttribute(JSC_SipMessage.CALL_ID); //Call-ID
		String toAlias=sipRequest.getTOalias();
		String fromAlias=sipRequest.getFROMalias();
        String fromDisplayName=sipRequest.getFROMDisplayName();
        
		call=findCallSip(callid);
		// A known Call-ID is a re-INVITE. The SDP is applied and answered with 200 OK, and a
		// refused SDP is answered with 415 through rejectDialIn, which also removes the call.
		if(call!=null) //Already received once: re-INVITE
          {
		  //Replace existing session description
	      if(call.getChannel()==null) //Exists because call is rejected
            return;
		  i=sdpProcess(sipRequest,call);
          if(i==-1)
            {
            rejectDialIn(call,JSC_SipMessage.UNSUPPORTEDMEDIATYPE);
			return;
            }
          sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
          sipReply.setContentType("application/sdp");
		  sipReply.setMediaList(buildSdpAnswer(call));
          sipReply.build();
		  sipReply.send();        
          if(_callBackObject!=null && i==1) //Media changed
		      ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_MEDIAUPDATE,call,null);
          return;
	      } //End if(call!=NULL) 
	    // For a new incoming call, From is the remote alias, and the remote tag is the caller's
	    // From tag. The call is listed before a channel is sought, so rejectDialIn can remove it
	    // when no channel is free.
	    call=new JSC_Call(callid,fromAlias,toAlias);
        call.setRemoteAddress(senderAddress); //Allow callback for incoming call
        call.setRemotePort(senderPort);  //Allow callback for incoming call
		call.setRemoteDisplay(fromDisplayName);	
		call.setDialIn(true);
		call.setInviteInfo(sipRequest);
	    call.setRecordRoutes(sipRequest.getAttributesRECORDROUTE());
        call.setSipRemoteTag(sipRequest.getFROMtag());
		if(_activeCalls==null)
		  _activeCalls=new Vector<JSC_Call>();

		_activeCalls.addElement(call);
		ctab=allocateFreeChannel(); //Try to allocate a free channel
		if(ctab==null) //No more resources
		  {
		  rejectDialIn(call,JSC_SipMessage.BUSYHERE);
		  return;
		  }
		ctab.setCall(call);
		ctab.setLocalRtpAddress(getLocalAddress());
		call.setChannel(ctab);
        // Video is accepted only when the offer has video, video codecs are configured and a
        // second channel is free. The allocation sits inside the condition, so no channel is
        // claimed otherwise.
        if(sipRequest.getSdpMediaVIDEO()!=null && _config.getVidCodecList()!=null
           && (cv=allocateFreeChannel())!=null) //Else the call goes on with audio alone
          {
		  cv.setCall(call);
		  cv.setCodecList( _config.getVidCodecList());
	      cv.setRemoteRtpPort(sipRequest.getSdpMediaVIDEO().getPort());
		  cv.setLocalRtpAddress(getLocalAddress());
		  cv.setRemoteRtpAddress(sipRequest.getMediaAddress());
		  call.setVideoChannel(cv);
         }
		call.setRqURI(sipRequest.getContactURI());
		   // The call's codec starts at -1, so sdpProcess takes the first matching codec; -1 here
		   // refuses the call with 415.
		   i=sdpProcess(sipRequest,call);
		   if(i==-1)
			{
			rejectDialIn(call,JSC_SipMessage.UNSUPPORTEDMEDIATYPE);
			return;
			}

		// Sends 180 Ringing with our local tag and then raises EVT_INCOMINGCALL; the application
		// answers later with acceptDialIn or rejectDialIn.
		sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.RINGING,sipRequest);
	    sipReply.setToTag(call.getSipLocalTag());
		sipReply.build();
	    sipReply.send();        
		if(_callBackObject!=null)
		  {
		  //Forward call object to application via EVT_INCOMINGCALL
		  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_INCOMINGCALL,call,null);
		  }
		}
	    else if(s.equals("BYE"))
		  {
		  //Remote has hang up
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
	  	  if(call==null)
			return;
          String s2;
		  // Reads the numeric cause from a Reason header into the call's status code. Example:
		  // "Q.850;cause=16;text=..." gives 16. A value that is not a number gives 0, and a header
		  // without "cause=" after its start leaves the status untouched.
		  s2=sipRequest.getAttribute(JSC_SipMessage.REASON); //Reason
          if(s2!=null)
            {
			i=s2.indexOf("cause=");
            if(i>0)
              {
              s2=s2.substring(i+6); //Exclude: cause=
              i=s2.indexOf(";");
              if(i>0)  //Remove ";text="
                s2=s2.substring(0,i);
              i=0;
              try
                {
                i=Integer.parseInt(s2);
                }
              catch(Exception e)
                {
                }
              call.setStatusCode(i);
              }
            }
          // The BYE is answered before the channels are freed. disconnectCall gets false because
          // the remote side already ended the dialog.
          sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
	      sipReply.build();
		  sipReply.send();        
          if(call.getChannel()!=null)
		    disconnectCall(call,false);
		  _activeCalls.removeElement(call);
		  if(_callBackObject!=null)
		    ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCLOSED,call,null);

		  }
		else if(s.equals("CANCEL"))
		  { 
		  //Remote cancel due to ringing timeout
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
		  if(call==null)
			return;
		  // CANCEL takes a 200 OK for itself and a 487 for the pending INVITE, then the channels
		  // are freed directly.
		  sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
          sipReply.setToTag(call.getSipLocalTag());
	      sipReply.build();
		  sipReply.send();        

		  sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.REQUESTTERMINATED,call.getInviteInfo());
          sipReply.setToTag(call.getSipLocalTag());
		  sipReply.build();
          sipReply.send();        

          call.getChannel().setModeClosed();   
          if(call.getVideoChannel()!=null)
            call.getVideoChannel().setModeClosed();
		  _activeCalls.removeElement(call);
		  if(_callBackObject!=null)
		    ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCLOSED,call,null);
		  }
        else if(s.equals("ACK"))
		  {
          //ACK received, may carry the SDP answer
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
	      if(call==null)
			return;
	      if(call.getChannel()==null)
		    return;
		  // An ACK body is applied only while the remote RTP port is still -1, that is, when the
		  // INVITE came without SDP and our 200 OK carried the offer.
		  if(call.getChannel().getRemoteRtpPort()!=-1) //SDP already received
		    return;
		  if(sipRequest.getContentLength()>0)
			{
            if(sdpProcess(sipRequest,call)==-1)
              {
			  terminateCall(call);
              } 
            else
              {
			  if(call.getChannel().getMode()==JSC_Channel.CONNECTED) //Already connected
			    {
 				((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_MEDIAUPDATE,call,null);
                }
              else
                {
				call.getChannel().setMode(JSC_Channel.CONNECTED);
			    ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCONNECTED,call,null);
                }
			  }
		    }
		  }
	    else if(s.equals("UPDATE"))
		  {
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
	      if(call==null)
			return;
	      if(call.getChannel()==null)
			return;
          i=sdpProcess(sipRequest,call);
          if(i==-1)
            {
            rejectDialIn(call,JSC_SipMessage.UNSUPPORTEDMEDIATYPE); //Send Reject 
			return;
            }
          sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
          sipReply.setToTag(call.getSipLocalTag());
		  // An UPDATE with an SDP offer is answered with SDP, and one without a body gets a
		  // body-less 200 OK.
		  if(sipRequest.getContentLength()>0) //An offer takes its answer
            {
            sipReply.setContentType("application/sdp");
		    sipReply.setMediaList(buildSdpAnswer(call));
            }
          else
		    sipReply.setContentType(null);
          sipReply.build();
		  sipReply.send();        
                
          if(_callBackObject!=null && i==1) //Media changed
		    ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_MEDIAUPDATE,call,null);
		  }
        else if(s.equals("INFO"))
          {
		  //DTMF
		  sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
	      sipReply.build();
		  sipReply.send();        
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
	      if(call==null)
			return;
	      if(_callBackObject==null)
			return;
			((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_INFO,call,sipRequest.getDTMFBody());
          }
        else if(s.equals("OPTIONS"))
          {
		  sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
	      sipReply.build();
		  sipReply.send();        
          }
        else if(s.equals("NOTIFY")) //Voice mail or discovery
		  {
          String s2;
          // For message-summary the body lines are joined and searched case-insensitively for
          // "messages-waiting: yes". Example: a body containing "Messages-Waiting: yes" raises
          // EVT_VMWI with true.
          s2=sipRequest.getAttribute(JSC_SipMessage.EVENT); //Event
		  if(s2!=null && _callBackObject!=null)
			{
            s2=s2.toLowerCase();
            if(s2.equals("message-summary"))
			  {
				     if(sipRequest.getSipFragBody()!=null)
					  {
					  if(sipRequest.getSipFragBody().size()>0)
						{
						s2="";
						for(i=0;i<sipRequest.getSipFragBody().size();i++)
						  {
						  if(i>0)
							s2=s2+"\n";
						  s2=s2+sipRequest.getSipFragBody().elementAt(i);
						  }
						boolean messagesWaiting;
						s2=s2.toLowerCase();
						i=s2.indexOf("messages-waiting: yes");
						if(i==-1)
						  messagesWaiting=false;
						else
						  messagesWaiting=true;
						((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_VMWI,Boolean.valueOf(messagesWaiting),null);
						}
					  }
			  }
			} 
	      // Every NOTIFY gets 200 OK, and a discovery NOTIFY, whose From contains "Discover", gets
	      // our display name in the Contact so the sender can list us.
	      sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
          s2=sipRequest.getAttribute(JSC_SipMessage.FROM);
          i=s2.indexOf("Discover");
          if(i>0)
            {
            sipReply.setContactDisplay(_epoint.getDisplay());
            }
	      sipReply.build();
		  sipReply.send();        
		  }
        else if(s.equals("MESSAGE")) //Text message received
		  {
		  sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
	      sipReply.build();
		  sipReply.send();
		  // Bodies of 4 bytes or fewer raise no event, though the 200 OK has already been sent.
		  if(data!=null && dataLength>4)
	      	{
	      	if(_callBackObject!=null)
		      {
            String contentType=sipRequest.getAttribute(JSC_SipMessage.CONTENT_TYPE); //Content-Type
            String charset=null;
            if(contentType!=null)
              {
              // The charset comes from a quoted charset parameter; the marker ;charset=" is 10
              // characters long. Example: text/plain;charset="utf-8" gives "UTF-8".
              if((i=contentType.indexOf(";charset=\""))!=-1)
                { 
                charset=contentType.substring(i+10);
                if((i=charset.indexOf("\""))!=-1)
                   charset=charset.substring(0,i).toUpperCase();
                }    
              }       
            // The body starts after the first CR LF CR LF in the raw bytes and runs to dataLength.
            // When no such sequence is found, data becomes null.
            int bodyStart=-1;
            int bodyLength=0;
		    for(int n=0;n<data.length;n++)
	          {
              if(n>2) //This is the end of SIP header followed by empty line (body start)
                if(data[n]==10)
                 if(data[n-1]==13)
                  if(data[n-2]==10)
		            if(data[n-3]==13)
                      {
                      bodyStart=n+1;
                      break;
                      }
              }
              if(bodyStart!=-1)
                {
                bodyLength=dataLength-bodyStart;
                byte[] body=new byte[bodyLength];
                System.arraycopy(data,bodyStart,body,0,bodyLength);
                data=body;
                }
              else
                data=null;
              // The text is decoded with the endpoint SMS charset unless another charset is
              // declared. A decoding failure leaves the text null, and the event is still raised.
              String messText=null;
            try
              {
              if(charset==null)
                messText=new String(data,_epoint.getSmsCharset());
              else if(charset.equals(_epoint.getSmsCharset()))
                messText=new String(data,_epoint.getSmsCharset());
		      else
                messText=new String(data,charset);
              }
            catch(Exception e)
              {
              }

			  JSC_SMS sms=new JSC_SMS(messText,sipRequest.getFROMalias(),senderAddress,senderPort);
			  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_MESSAGE,sms,null);
		      }
			}
		  }
		else if(s.equals("SUBSCRIBE"))
	      {
		  sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.OK,sipRequest);
	      sipReply.build();
		  sipReply.send();        
		  }
	    else if(s.equals("REFER"))
	      {
		  // A REFER with a usable Refer-To alias gets 202 Accepted. After a 200 ms pause the alias
		  // is passed as the EVT_CALLREFER text, and the application places the new call. Without
		  // one the REFER is declined with 603.
		  boolean hasReferTo=false;
		  s=sipRequest.getAttribute(JSC_SipMessage.REFERTO); //Refer-To
		  if(s!=null) 
            {
			if(s.length()>0)
			  {
			  s=JSC_SipMessage.getURIAlias(s);      
			  if(s!=null)
				{
				if(s.length()>0)
				  hasReferTo=true;
				}
		      }
		    }
		  if(hasReferTo)
            {
		    sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.ACCEPTED,sipRequest);
            sipReply.build();
		    sipReply.send();        
            try 
              {
              Thread.sleep(200); 
              } catch(Exception ex) {}
			((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLREFER,null,s);
            }
		  else
		    {
			sipReply=new JSC_SipResponse(_epoint,JSC_SipMessage.DECLINE,sipRequest);
            sipReply.build();
		    sipReply.send();
		    }
          }
	    }
	 else //Incoming response
	    {
	    // Responses carry the SIP version as their first token, then the status code and reason.
	    sipRequest.setType(JSC_SipMessage.RESPONSE);
	    sipRequest.setSipVersion(s);
	    sipRequest.decodeSipResponse(message,st);
	     // 100 Trying raises EVT_CALLTRYING only while the call is not yet connected.
	     if(sipRequest.getStatusCode()==JSC_SipMessage.TRYING)
		  {
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
		  if(call==null)
			return;

		  if(call.getChannel()!=null)
			if(call.getChannel().getMode()==JSC_Channel.CONNECTED) //Already connected
			  return;
          if(_callBackObject==null)
            return;
          ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLTRYING,call,null);
		  }
	    else if(sipRequest.getStatusCode()==JSC_SipMessage.RINGING)
          {
		  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
	      if(call==null)
			return;
		  // The 180 Ringing gives the remote tag, Contact and routes, which a CANCEL or later
		  // request needs.
		  call.setSipRemoteTag(sipRequest.getTOtag());
		  call.setRqURI(sipRequest.getContactURI());
	      call.setRecordRoutes(sipRequest.getAttributesRECORDROUTE());
		  if(_callBackObject!=null)
			((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLRINGING,call,null);
		  }
	    else if(sipRequest.getStatusCode()==JSC_SipMessage.SESSIONPROGRESS)
		  {
          connectMedia(sipRequest);
		  }
        else if(sipRequest.getStatusCode()!=JSC_SipMessage.OK)
		  {
		    // 401 to a REGISTER. The digest flag stops a loop: when the previous REGISTER already
		    // carried credentials, a second 401 only clears the flag and stops. Otherwise the
		    // response is ACKed and a REGISTER with Authorization is sent.
		    if (sipRequest.getStatusCode()==JSC_SipMessage.UNAUTHORIZED)
			  {
			  s=sipRequest.getAttribute(JSC_SipMessage.CSEQ); 	//CSeq method			
			  if(s.indexOf("REGISTER")>=0) //REGISTER response
				{
                if(_epoint!=null)
                  if(_epoint.isDigestRequest())
                    {
                    _epoint.setDigestRequest(false);
                    return;
                    }
				// 401 is used to transmit the challenge for SIP-RFC3261
				sipMess=new JSC_SipRequest(_epoint,"ACK"); 
				sipMess.setViaBranch(_epoint.getRegisterViaBranch());
				sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
				sipMess.setCseq(sipRequest.getSeqNumL()); //Use same cseq
				sipMess.setFromTag(sipRequest.getFROMtag());
				sipMess.setToTag(sipRequest.getTOtag());
				sipMess.build();
				sipMess.send();        
				//Retrieve challenge
                JSC_Challenge wwwChallenge=sipRequest.getWWWAuthenticateChallenge();
				if (wwwChallenge==null)
					return;
	
				if (_config.getLogin()==null)  //Cannot respond to challenge
					return;
                
                //The server port is added to the domain when missing
                String regDomain=_epoint.getDomain();
                // A domain without a port gets the server port appended for the digest uri.
                // Example: domain D and server port 5060 give uri "sip:alias@D:5060".
                if (regDomain!=null && regDomain.indexOf(":")==-1)
                    {
                    regDomain+=":"+_epoint.getServerPort();
                    }
                
				s="Digest realm=\""+
					wwwChallenge.getRealm()+
					"\", nonce=\""+
					wwwChallenge.getNonce()+
					"\", username=\""+_config.getLogin()+"\", uri=\"sip:"+_epoint.getAlias()+"@"+regDomain+"\""+
					((wwwChallenge.getOpaque()!=null)?(", opaque=\""+wwwChallenge.getOpaque()+"\""):"")+
					((wwwChallenge.getQop()!=null)?(", qop=\""+wwwChallenge.getQop()+"\""):"");
				JSC_Authorization wwwAuthorization = new JSC_Authorization(s);
				// The response hash covers the method REGISTER. The retry keeps the Call-ID of the
				// challenged request, takes the next REGISTER CSeq and a new branch, and asks for
				// expiry 0 while unregistering.
				s=wwwAuthorization.digestCompute(_config.getPassword(),"REGISTER");
				wwwAuthorization.setResponse(s);
                _epoint.setDigestRequest(true);
				//Send new authenticated REGISTER               
				sipMess=new JSC_SipRequest(_epoint,"REGISTER");
				sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
				sipMess.setCseq(_epoint.getCSeqRegister_and_increase());
				if(_epoint.isUnregistrationRequest()) //SIPUNREGISTER
					sipMess.setExpires(0);  
				else
                  sipMess.setExpires(_epoint.getTTL());
			      sipMess.setDisplay(_epoint.getDisplay());
				sipMess.setFromTag(";tag=m2mjsclient"); 
				_epoint.setRegisterViaBranch(allocateViaBranch(sipMess));
				sipMess.setViaBranch(_epoint.getRegisterViaBranch());
				sipMess.setAuthorization(wwwAuthorization.build());
				sipMess.build();
				sipMess.send();        
				return; //No callback of EVT_XXX event
				}
				// 401 to an INVITE. authenticationDone allows a single authenticated retry per
				// call, shared between 401 and 407, so a second challenge is not answered.
				if (s.indexOf("INVITE")<0) //INVITE response
					return;
				// 401 is used to transmit the challenge for SIP-RFC3261
				if((call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID)))==null)
					return;
				if (call.isAuthenticationDone())
					return; //Done for 407 before 401
				call.setAuthenticationDone(true);
				//Refresh more info about call to send request
				call.setRqURI(sipRequest.getContactURI());
				//Send ACK for 401
				sipMess=new JSC_SipRequest(_epoint,"ACK");
				sipMess.setUri(call.getRqURI());
				sipMess.setViaBranch(call.getViaBranch());
				sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
				sipMess.setCseq(sipRequest.getSeqNumL()); //Use same cseq
				sipMess.setFrom(call.getLocalAlias());
				sipMess.setFromTag(sipRequest.getFROMtag());
				sipMess.setToTag(sipRequest.getTOtag());
				sipMess.build();
				sipMess.send();        
				//Retrieve challenge
                JSC_Challenge wwwChallenge=sipRequest.getWWWAuthenticateChallenge();
				if (wwwChallenge==null)
					return;
				if (_config.getLogin()==null)
					return;
				s="Digest realm=\""+
					wwwChallenge.getRealm()+
					"\", nonce=\""+
					wwwChallenge.getNonce()+
					"\", username=\""+_config.getLogin()+"\", uri=\""+_epoint.getDomain()+"\"";
				JSC_Authorization wwwAuthorization = new JSC_Authorization(s);
				wwwAuthorization.setOpaque(wwwChallenge.getOpaque());
				//Calculate response
				s=wwwAuthorization.digestCompute(_config.getPassword(),"INVITE");
				wwwAuthorization.setResponse(s);
				//Send new authenticated INVITE
				if (call.getChannel()==null)
					return;
				// The authenticated INVITE is a new transaction with the next CSeq, a new branch
				// stored on the call and a fresh audio-only offer.
				sipMess=new JSC_SipRequest(_epoint,"INVITE");
				sipMess.setUri(call.getRqURI());
				sipMess.setRemoteAddress(call.getRemoteAddress());
				sipMess.setRemotePort(call.getRemotePort());
                sipMess.setDisplay(_epoint.getDisplay());
				sipMess.setFrom(call.getLocalAlias());
				sipMess.setFromTag(call.getSipLocalTag());
				sipMess.setTo(call.getRemoteAlias());
				sipMess.setCallId(call.getSipCallId());
				sipMess.setCseq(call.getCSeq_and_increase());
				call.setViaBranch(allocateViaBranch(sipMess));
				sipMess.setViaBranch(call.getViaBranch());
				sipMess.setAuthorization(wwwAuthorization.build());
				sipMess.setContentType("application/sdp");
				sipMess.setMediaList(buildSdpRequest(call.getChannel()));
				sipMess.build();
				sipMess.send();        
				return; //No callback of EVT_XXX event

	  } 
	          else if(sipRequest.getStatusCode()==JSC_SipMessage.PROXYAUTHENTICATIONREQUIRED)
				{
			    JSC_Call jc;
                s=sipRequest.getAttribute(JSC_SipMessage.CSEQ); //CSeq method			
				if (s.indexOf("REGISTER")>=0)
					{
                    if(_epoint!=null)
                      if(_epoint.isDigestRequest())
                        {
                        _epoint.setDigestRequest(false);
                        return;
                        }
                    sipMess=new JSC_SipRequest(_epoint,"ACK");
					sipMess.setViaBranch(_epoint.getRegisterViaBranch());
					sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
					sipMess.setCseq(sipRequest.getSeqNumL()); //Use same cseq
					sipMess.setFromTag(sipRequest.getFROMtag());
					sipMess.setToTag(sipRequest.getTOtag());
					sipMess.build();
					sipMess.send();        
					//Retrieve challenge
                    JSC_Challenge cwwwChallenge=sipRequest.getProxyAuthenticateChallenge();
					if (cwwwChallenge==null)
						return;
					if (_config.getLogin()==null)
						return;
					//Calculate response
					s="Digest realm=\""+
						cwwwChallenge.getRealm()+
						"\", nonce=\""+
						cwwwChallenge.getNonce()+
						"\", username=\""+_config.getLogin()+"\", uri=\""+_epoint.getDomain()+"\"";
					JSC_Authorization wwwAuthorization = new JSC_Authorization(s);
					s=wwwAuthorization.digestCompute(_config.getPassword(),"REGISTER");
					wwwAuthorization.setResponse(s);
					wwwAuthorization.setOpaque(cwwwChallenge.getOpaque());
                    _epoint.setDigestRequest(true);
					//Send new authenticated REGISTER
					sipMess=new JSC_SipRequest(_epoint,"REGISTER");
					// Unlike the 401 path, the authenticated REGISTER after a 407 uses a new
					// Call-ID.
					sipMess.setCallId(new Object().hashCode()+"@"+_epoint.getDomain());
					sipMess.setCseq(_epoint.getCSeqRegister_and_increase());
					if(_epoint.isUnregistrationRequest()) //SIPUNREGISTER
						sipMess.setExpires(0);  
					else
                        sipMess.setExpires(_epoint.getTTL());
				    sipMess.setDisplay(_epoint.getDisplay());
					sipMess.setFromTag(";tag=m2mjsclient"); 
					_epoint.setRegisterViaBranch(allocateViaBranch(sipMess));
					sipMess.setViaBranch(_epoint.getRegisterViaBranch());
					sipMess.setProxyAuthorization(wwwAuthorization.build());
					sipMess.build();
					sipMess.send();        
					return; //No callback of EVT_XXX event
				}
				else if (s.indexOf("INVITE")>=0)
					{
		    		// 407 is used to transmit the challenge
		    		if((call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID)))==null)
						return;
		    		// Shares the single-retry flag with the 401 path.
		    		if (call.isAuthenticationDone())
						return; //Done for 407 before 401
		    		call.setAuthenticationDone(true);
		    		//Refresh more info about call to send request
		    		call.setRqURI(sipRequest.getContactURI());
		    		//Send ACK for 407
		    		sipMess=new JSC_SipRequest(_epoint,"ACK");
		    		sipMess.setUri(call.getRqURI());
		    		sipMess.setViaBranch(call.getViaBranch());
		    		sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
		    		sipMess.setCseq(sipRequest.getSeqNumL());
		    		sipMess.setFrom(call.getLocalAlias());
		    		sipMess.setFromTag(sipRequest.getFROMtag());
		    		sipMess.setToTag(sipRequest.getTOtag());
		    		sipMess.build();
		    		sipMess.send();        
		    		//Retrieve challenge
                  JSC_Challenge cwwwChallenge=sipRequest.getProxyAuthenticateChallenge();
		    		if (cwwwChallenge==null)
						return;
		    		if (_config.getLogin()==null)
						return;
		    		s="Digest realm=\""+
						cwwwChallenge.getRealm()+
						"\", nonce=\""+
						cwwwChallenge.getNonce()+
						"\", username=\""+_config.getLogin()+"\", uri=\""+_epoint.getDomain()+"\"";
		    		JSC_Authorization wwwAuthorization = new JSC_Authorization(s);
		    		wwwAuthorization.setOpaque(cwwwChallenge.getOpaque());
		    		//Note the method is INVITE and not proxy_auth
		    		s=wwwAuthorization.digestCompute(_config.getPassword(),"INVITE");
		    		wwwAuthorization.setResponse(s);
		    		//Send new authenticated INVITE
		    		if (call.getChannel()==null)
						return;
		    		sipMess=new JSC_SipRequest(_epoint,"INVITE");
		    		sipMess.setUri(call.getRqURI());
		    		sipMess.setRemoteAddress(call.getRemoteAddress());
		    		sipMess.setRemotePort(call.getRemotePort());
                    sipMess.setDisplay(_epoint.getDisplay());
		    		sipMess.setFrom(call.getLocalAlias());
		    		sipMess.setFromTag(call.getSipLocalTag());
		    		sipMess.setTo(call.getRemoteAlias());
		    		sipMess.setCallId(call.getSipCallId());
		    		sipMess.setCseq(call.getCSeq_and_increase());
		    		call.setViaBranch(allocateViaBranch(sipMess));
					sipMess.setViaBranch(call.getViaBranch());
		    		sipMess.setProxyAuthorization(wwwAuthorization.build());
		    		sipMess.setContentType("application/sdp");
					sipMess.setMediaList(buildSdpRequest(call.getChannel()));
		    		sipMess.build();
		    		sipMess.send();        
		    	}
                else if (s.indexOf("BYE")>=0)
					{
		    		if((call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID)))==null)
						return;
					// A BYE challenged by a proxy is resent once with credentials, with the next
					// CSeq and a new branch.
					call.setRqURI(sipRequest.getContactURI());
					//Send ACK for 407
					sipMess=new JSC_SipRequest(_epoint,"ACK");
					sipMess.setUri(call.getRqURI());
					sipMess.setRecordRoutes(call.getRecordRoutes());
					sipMess.setViaBranch(call.getViaBranch());
					sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
					sipMess.setCseq(sipRequest.getSeqNumL());
					sipMess.setFrom(call.getLocalAlias());
					sipMess.setFromTag(sipRequest.getFROMtag());
					sipMess.setToTag(sipRequest.getTOtag());
					sipMess.build();
					sipMess.send();        
					//Retrieve challenge
                  JSC_Challenge cwwwChallenge=sipRequest.getProxyAuthenticateChallenge();
					if (cwwwChallenge==null)
						return;
					if (_config.getLogin()==null)
						return;
					s="Digest realm=\""+
						cwwwChallenge.getRealm()+
						"\", nonce=\""+
						cwwwChallenge.getNonce()+
						"\", username=\""+_config.getLogin()+"\", uri=\""+_epoint.getDomain()+"\"";
					JSC_Authorization wwwAuthorization = new JSC_Authorization(s);
					wwwAuthorization.setOpaque(cwwwChallenge.getOpaque());
					s=wwwAuthorization.digestCompute(_config.getPassword(),"BYE");
					wwwAuthorization.setResponse(s);
					sipMess=new JSC_SipRequest(_epoint,"BYE");
					sipMess.setUri(call.getRqURI());
					sipMess.setRecordRoutes(call.getRecordRoutes());
					sipMess.setRemoteAddress(call.getRemoteAddress());
					sipMess.setRemotePort(call.getRemotePort());
                    sipMess.setDisplay(_epoint.getDisplay());
					sipMess.setFrom(call.getLocalAlias());
					sipMess.setFromTag(call.getSipLocalTag());
					sipMess.setTo(call.getRemoteAlias());
					sipMess.setCallId(call.getSipCallId());
					sipMess.setCseq(call.getCSeq_and_increase());
					call.setViaBranch(allocateViaBranch(sipMess));
					sipMess.setViaBranch(call.getViaBranch());
					sipMess.setProxyAuthorization(wwwAuthorization.build());
		    		sipMess.build();
		    		sipMess.send();        
		    	}
                else if (s.indexOf("MESSAGE")>=0) //MESSAGE authentication
		    	{
					//Send ACK for 407
					sipMess=new JSC_SipRequest(_epoint,"ACK");
					sipMess.setViaBranch(_epoint.getRegisterViaBranch());
					sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
					sipMess.setCseq(sipRequest.getSeqNumL()); //Use same cseq
					sipMess.setFromTag(sipRequest.getFROMtag());
					sipMess.setToTag(sipRequest.getTOtag());
					sipMess.build();
					sipMess.send();        
		    	//Retrieve challenge
                  JSC_Challenge cwwwChallenge=sipRequest.getProxyAuthenticateChallenge();
		    	if (cwwwChallenge==null)
					return;
		    	if (_config.getLogin()==null)
					return;
		    	//Calculate response
		    	s="Digest realm=\""+
					cwwwChallenge.getRealm()+
					"\", nonce=\""+
					cwwwChallenge.getNonce()+
					"\", username=\""+_config.getLogin()+"\", uri=\""+_epoint.getDomain()+"\"";
		    	JSC_Authorization wwwAuthorization = new JSC_Authorization(s);
			        wwwAuthorization.setOpaque(cwwwChallenge.getOpaque());
		    	s=wwwAuthorization.digestCompute(_config.getPassword(),"MESSAGE");
		    	wwwAuthorization.setResponse(s);
		    	//Send new authenticated MESSAGE
		    	String toAlias = sipRequest.getTOalias();
		    	
		    	sipMess=new JSC_SipRequest(_epoint,"MESSAGE");
				// A temporary call object is built only to get the address, port, tags and branch
				// for the resent MESSAGE.
				jc = new JSC_Call(sipRequest.getAttribute(JSC_SipMessage.CALL_ID),toAlias,_epoint.getAlias());
		    		sipMess.setRemoteAddress(jc.getRemoteAddress());
				sipMess.setRemotePort(jc.getRemotePort());
                sipMess.setDisplay(_epoint.getDisplay());
		    		sipMess.setFrom(_epoint.getAlias());
		    		sipMess.setFromTag(jc.getSipLocalTag());
		    		sipMess.setTo(toAlias);
		    		sipMess.setCallId(jc.getSipCallId());
		    		sipMess.setCseq(sipRequest.getSeqNumL()+1);
		    		sipMess.setViaBranch(jc.getViaBranch());
		    		sipMess.setProxyAuthorization(wwwAuthorization.build());
		    		sipMess.setContentType("text/plain");
		    		// The text saved by sendMessage under this Call-ID is taken out of the map, so
		    		// a MESSAGE is resent with credentials at most once.
		    		sipMess.setRawBody(_smsTexts.remove(jc.getSipCallId()));
		    		sipMess.build();
		    		sipMess.send();        
		    	}
		    	return; 
		    	}
		    else if(sipRequest.getStatusCode()==JSC_SipMessage.MOVEDTEMPORARILY)
              {
			  // 302 Moved Temporarily: the response is ACKed and the call is redialled on the same
			  // channel to the Contact's alias and domain. dialOutFromChannel reuses the channel's
			  // existing call object.
			  String contact;
			  sipRequest.getAttribute(JSC_SipMessage.CSEQ);
			  contact = sipRequest.getAttribute(JSC_SipMessage.CONTACT); //Contact
              if((call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID)))==null)
				return;
              sipMess=new JSC_SipRequest(_epoint,"ACK");
				sipMess.setUri(call.getRqURI());
				sipMess.setRecordRoutes(call.getRecordRoutes());
				sipMess.setRemoteAddress(call.getRemoteAddress());
				sipMess.setRemotePort(call.getRemotePort());
            sipMess.setDisplay(_epoint.getDisplay());
				sipMess.setFrom(call.getLocalAlias());
				sipMess.setFromTag(call.getSipLocalTag());
				sipMess.setTo(call.getRemoteAlias());
				sipMess.setToTag(call.getSipRemoteTag());
				sipMess.setCallId(call.getSipCallId());
				sipMess.setCseq(call.getCSeq_and_increase());
				sipMess.setViaBranch(call.getViaBranch());
              sipMess.build();
              sipMess.send();        
 			  if(call.getChannel()!=null)
				{
				contact=JSC_SipMessage.getURIAliasAndDomain(contact); //Get alias and domain 
				call.setRqURI(contact);
				dialOutFromChannel(call.getChannel(),contact);
				}
              return;
              }
		    else if(sipRequest.getStatusCode()>=400 && sipRequest.getStatusCode()<=699)
		      {
			  String reqs=sipRequest.getAttribute(JSC_SipMessage.CSEQ); //CSeq method
			  call=findCallSip(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
			  if(reqs.indexOf("INVITE")>=0)
				{
				if(call==null)
					return;
				if (call.getChannel()!=null)
		          call.getChannel().setModeClosed();
				if (call.getVideoChannel()!=null)
		          call.getVideoChannel().setModeClosed();
			    call.setStatusCode(sipRequest.getStatusCode());
		        call.setSipRemoteTag(sipRequest.getTOtag());
		        call.setRqURI(sipRequest.getContactURI());
					sipMess=new JSC_SipRequest(_epoint,"ACK");
				sipMess.setUri(call.getRqURI());
				sipMess.setRecordRoutes(call.getRecordRoutes());
				sipMess.setRemoteAddress(call.getRemoteAddress());
				sipMess.setRemotePort(call.getRemotePort());
                sipMess.setDisplay(_epoint.getDisplay());
					sipMess.setFrom(call.getLocalAlias());
				sipMess.setFromTag(call.getSipLocalTag());
				sipMess.setTo( call.getRemoteAlias());
				sipMess.setToTag(call.getSipRemoteTag());
				sipMess.setCallId(call.getSipCallId());
				sipMess.setCseq(sipRequest.getSeqNumL());
				sipMess.setViaBranch(call.getViaBranch());
				sipMess.build();
				sipMess.send();        
			    if(_callBackObject!=null)
                  if(call.getStatusCode()!=JSC_SipMessage.REQUESTTERMINATED)
		            ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLREJECTED,call,null);
				}
              else
                {
				sipMess=new JSC_SipRequest(_epoint,"ACK");
                sipMess.setViaBranch(_epoint.getRegisterViaBranch());
				sipMess.setCallId(sipRequest.getAttribute(JSC_SipMessage.CALL_ID));
				sipMess.setCseq(sipRequest.getSeqNumL()); //Use same cseq
                if(call!=null)
		          sipMess.setFrom(call.getLocalAlias());
	            sipMess.setFromTag(sipRequest.getFROMtag());
		        sipMess.setToTag(sipRequest.getTOtag());
				sipMess.build();
	            sipMess.send();        
                }
			  if(_activeCalls!=null)
			    _activeCalls.removeElement(call); 
			  }
		     }
		   else //200 OK
		    {
              // 200 OK, handled by the method in CSeq.
              s=sipRequest.getAttribute(JSC_SipMessage.CSEQ); //CSeq method			
			  if(s.indexOf("REGISTER")>-1)
		     	{
                // The 200 OK to an unregistration stops the timer and the listener and drops the
                // endpoint; the SIPUNREGISTER timer case does the same when no answer comes.
                if(_epoint!=null && _epoint.isUnregistrationRequest()) //SIP Unregistration requested
                  {
  	              if(_regTimer!=null)
                    {
					_regTimer.stopIt();
                    _regTimer=null;
					}
		          _epoint.stopListener();
				  _epoint=null;
	              _sipRegistered=false;
		          _registrationRetryCount=0;
  	              if(_callBackObject!=null)
					((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_UNREGISTERED,null,null);
                  return;
                  }
				// Clearing _registrationPending tells the next SIPREGISTER timer run that this
				// REGISTER was answered, so it refreshes instead of retrying.
				_registrationPending=false;
                _registrationRetryCount=0;
                if (_epoint!=null)
                    _epoint.setDigestRequest(false);
  	            if(_sipRegistered==false)
		          {
		          _sipRegistered=true;
                  _registrationRetryCount=0; //Reset retry counter
	              _serverId=sipRequest.getAttribute(JSC_SipMessage.SERVER); //Server
		          if(_callBackObject!=null)
					  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_REGISTERED,_serverId,senderAddress+":"+senderPort);
		          
                }
	  	        //Rearm Keep Alive timer
                _epoint.getTTL();
			    // Expires from the server replaces the TTL when above 9, and the refresh timer is
			    // rearmed only when the header is present. Example: "Expires: 3600" sets TTL 3600,
			    // while "Expires: 5" is ignored and keeps the old TTL.
			    String expiresField=sipRequest.getAttribute(JSC_SipMessage.EXPIRES); //Expires
                if(expiresField!=null)
                  {
                  try
                    {
                    i=Integer.parseInt(expiresField);
                    if(i>9)
                      _epoint.setTTL(i);
                    } catch(Exception ee) {}
 		          if(_regTimer!=null)
                    {
                    _regTimer.stopIt();
		            }
				_regTimer=new JSC_Timer(this,"SIPREGISTER",null,_epoint.getTTL(),1000);
				_regTimer.start();
                  }
			    } //End if REGISTER
                     else if(s.indexOf("INVITE")>-1)
				   {
				   // A 200 OK to an INVITE carries the SDP answer and is handled with the 183
				   // path.
				   connectMedia(sipRequest);
				   } //End if INVITE
               else if(s.indexOf("NOTIFY")>-1) //Discovery response
                 {
                 String fromTag=sipRequest.getFROMtag();
                 int ui;
		         String display=sipRequest.getAttribute(JSC_SipMessage.CONTACT); //Contact
                 if(display!=null)
		           {
		  	       ui=display.indexOf("display=");
                   if(ui>0)
			         display=display.substring(ui+8);
                   else
                     display=null;
		           }
                 else
                   display=null;

                 // Responses to our discovery NOTIFY echo the "Discover" From tag. Each one adds
                 // an entry with the peer's alias, address, port and Contact display name, except
                 // a reply from our own alias.
                 if(fromTag!=null)
                   if(fromTag.indexOf("Discover")!=-1)
                     {
                     String alias=JSC_SipMessage.getURIAlias(sipRequest.getContactURI());
                     if(alias.equals(_epoint.getAlias())==false)
                       {
					   JSC_DiscoverEntry de=new JSC_DiscoverEntry(alias,senderAddress,senderPort,display);
                       synchronized(_discoveredClients)
                        {
					    _discoveredClients.add(de);
                        }
			           }
                   }
                 }

 	          // A 200 OK to a MESSAGE raises EVT_MESSAGEOK with the Call-ID that sendMessage
 	          // returned for it.
 	          if(s.indexOf("MESSAGE")<0) //Not for SMS
			    return;
	          s=sipRequest.getAttribute(JSC_SipMessage.CALL_ID); 	//CallId
		  if(_callBackObject!=null)
		    {
		    ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_MESSAGEOK,s,null);
		    }
  	          }
		} 
	}

	/**
	 * Handles timer expiries. SIPREGISTER refreshes the registration, or retries it while a
	 * REGISTER is still unanswered. SIPUNREGISTER ends the unregistration when no 200 OK arrived
	 * in time.
	 */
	protected void processTimer(String key,Object o)
    {
    JSC_SipRequest sipMess;
    
	  if(key.equals("SIPREGISTER"))
	    {
		// No REGISTER is outstanding, so this is a periodic refresh. It marks one as pending,
		// re-subscribes to voice mail when a voice messaging number is set, and rearms the timer
		// for one TTL.
		if(_registrationPending==false)
		  {
			//Periodic registration refresh
			_registrationPending=true;
			sipMess=new JSC_SipRequest(_epoint,"REGISTER");
			Object o2 = new Object(); 
	        sipMess.setCallId(o2.hashCode()+"@"+_epoint.getDomain());
			sipMess.setCseq(_epoint.getCSeqRegister_and_increase());
			sipMess.setExpires(_epoint.getTTL());
			sipMess.setDisplay(_epoint.getDisplay());
	        sipMess.setFromTag(";tag=m2mjsclient"); 
			_epoint.setRegisterViaBranch(allocateViaBranch(sipMess));
			sipMess.setViaBranch(_epoint.getRegisterViaBranch());
	        sipMess.build();
			sipMess.send();        

			if(_epoint.getVoiceMessagingNumber()!=null)
			  if(_epoint.getVoiceMessagingNumber().length()>0)
				subscribe_VMWI();	

			_regTimer.stopIt();
			_regTimer=new JSC_Timer(this,"SIPREGISTER",null,_epoint.getTTL(),1000);
			_regTimer.start();
		   return;
		   }
		//No response to the previous REGISTER: retry
		sipMess=new JSC_SipRequest(_epoint,"REGISTER");
		Object o2 = new Object(); 
        sipMess.setCallId(o2.hashCode()+"@"+_epoint.getDomain());
		sipMess.setCseq(_epoint.getCSeqRegister_and_increase());
		sipMess.setExpires(_epoint.getTTL());
		sipMess.setDisplay(_epoint.getDisplay());
        sipMess.setFromTag(";tag=m2mjsclient");
		_epoint.setRegisterViaBranch(allocateViaBranch(sipMess));
		sipMess.setViaBranch(_epoint.getRegisterViaBranch());
        sipMess.build();
		sipMess.send();        

		if(_activeCalls!=null)
		  if(_activeCalls.size()>0)
		    {
		    for(int i=0;i<_activeCalls.size();i++)
		      {
		      terminateCall(_activeCalls.elementAt(i));
		      }
		  }
        // Example with 3 retries: the count goes 0 to 1 to 2 to 3 on the first three unanswered
        // timeouts, and the fourth stops the endpoint and raises EVT_UNREGISTERED. A retry number
        // of 0 keeps retrying.
        if(_epoint.getRetryRegNb()>0 && _registrationRetryCount>=_epoint.getRetryRegNb())
          {
	       _sipRegistered=false;
		   _registrationPending=false;
   		   _registrationRetryCount=0;
           _epoint.stopListener(); 
           _epoint=null;
		   if(_callBackObject==null)
		     return;
		    ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_UNREGISTERED,null,null);
           return;
            }
		if (_epoint.getRetryRegNb()>0)
			_registrationRetryCount++;
		_sipRegistered=false;
		if(_callBackObject!=null)
		  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_REGTIMEOUT,null,null);
                
		_regTimer.stopIt();
		// Retries use the retry interval instead of the TTL, and EVT_REGTIMEOUT is raised on each
		// one.
		_regTimer=new JSC_Timer(this,"SIPREGISTER",null,_epoint.getRetryRegTimer(),1000);
		_regTimer.start();
		return;
		}
	  else if(key.equals("SIPUNREGISTER"))
        {
        System.out.println("Main.processTimer.event=SIPUNREGISTER");
		
        // The endpoint is already gone when the 200 OK to the unregistration arrived first.
        if(_epoint==null)
          return;

        if(_regTimer!=null)
          {
          _regTimer.stopIt();
          _regTimer=null;
		  }

  		_epoint.stopListener();
		_epoint=null;
	    _sipRegistered=false;
		
		_registrationRetryCount=0;
		if(_callBackObject==null)
	      return;
		((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_UNREGISTERED,null,null);
        return;
        }
    }

	/**
	 * Answers the stored INVITE with the given status (486 Busy Here when no channel is free, 415
	 * for refused media). It then removes the call, frees its channels and raises EVT_CALLCLOSED.
	 */
	public void rejectDialIn(JSC_Call call,int reason)
      {
	  if(call==null)
		return;
	  JSC_SipResponse sipMess;
	  sipMess=new JSC_SipResponse(_epoint,reason,call.getInviteInfo());
	  sipMess.setToTag(call.getSipLocalTag());
	  sipMess.build();
	  sipMess.send();        
	  _activeCalls.removeElement(call);
      if(call.getChannel()!=null)
		call.getChannel().setModeClosed();
      if(call.getVideoChannel()!=null)
		call.getVideoChannel().setModeClosed();
	  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCLOSED,call,null);
      }

	/** 
	* "Resume call" command
	* <br>
	* This call allows resuming a remote party that has been previously placed to the Hold position
	* with a holdCall() command. In this case, you should receive the corresponding EVT_CALLRESUME
	* event as a JSC_SipCallBack.processClientCallBack() callback.
	* 
	* @param   call   call to resume
	* @return  no return code
	*/
	public void resumeCall(JSC_Call call)
	{
		//reInvite with SDP containing IP@ and ports of other party
		reInvite(call,false,null);
	}

	/** 
	* "Send Dtmf" command
	* <br>
	* Send DTMF digits over SIP using INFO message
	* 
	* @param   call   Call object where the digits shall be sent
	* @param   digit  Digit to send
	* @return  no return code
	*/
	public void sendDtmf(JSC_Call call,String digit)
      {
	  // With RFC 2833 enabled this method sends nothing. For recorder or player calls the digit
	  // drives the RTSP session: "1" starts record or replay depending on the mode, "0" pauses,
	  // and other digits are ignored. Otherwise the digit goes out in an INFO with an
	  // application/dtmf-relay body.
	  if(_epoint.isRfc2833())
		  return;
      if(call.getChannel().getRtspSession()!=null)
        {
        //Change rec/play mode
		if(digit.equals("1"))
		  {
		  if(call.getChannel().getRtspSession().getRtspMode()==JSC_RtspSession.RTSPMODEREC) //Record
			{
			call.getChannel().getRtspSession().sendRecord();
           	return;
			}
		  else if(call.getChannel().getRtspSession().getRtspMode()==JSC_RtspSession.RTSPMODEPLAY) //Play
			{
			call.getChannel().getRtspSession().sendReplay();
           	return;
			}
          }
		else if(digit.equals("0"))
		  {
		  call.getChannel().getRtspSession().sendPause();
		  }
		return;
		}
	  JSC_SipRequest sipMess;
	  sipMess=new JSC_SipRequest(_epoint,"INFO");
      sipMess.setUri(call.getRqURI());
	  sipMess.setRecordRoutes(call.getRecordRoutes());
      sipMess.setRemoteAddress(call.getRemoteAddress());
      sipMess.setRemotePort(call.getRemotePort());
      sipMess.setDisplay(_epoint.getDisplay());
      sipMess.setFrom(call.getLocalAlias());
      sipMess.setFromTag(call.getSipLocalTag());
      sipMess.setTo(call.getRemoteAlias());
      sipMess.setToTag(call.getSipRemoteTag());
      sipMess.setCallId(call.getSipCallId());
      sipMess.setCseq(call.getCSeq_and_increase());
      sipMess.setViaBranch(call.getViaBranch());
	  sipMess.setFrom(call.getLocalAlias());
	  sipMess.setContentType("application/dtmf-relay");
	  sipMess.setDtmfKey(digit);
	  sipMess.build();
	  sipMess.send();        
	}

	/**
	 * Sends the text as one MESSAGE per recipient and returns the Call-ID of the first one, which
	 * EVT_MESSAGEOK later reports. Returns null when the text or list is null or when unregistered
	 * outside REG_PTTOPT. Addresses are cleaned like dialOut aliases.
	 */
	public String sendMessage(String s,Vector<String> alist) //Send text message
	{
	JSC_SipRequest sipMess;

	String callText=null;
	if(alist!=null)
	  {
	  if(s==null)
	    return(null);
      if(!_sipRegistered && _config.getRegistrationMode()!=JSC_Config.REG_PTTOPT)
		return(null);
	  for(int i=0;i<alist.size();i++)
	    {
        String to=alist.elementAt(i);
		to=to.replaceAll(" ","");		//remove white spaces
		to=to.replaceAll("\\G([^@.]*)\\.","$1");		//remove dots of the user part
		sipMess=new JSC_SipRequest(_epoint,"MESSAGE");
			// Each MESSAGE gets its own Call-ID, built from the request's hash and the domain.
			JSC_Call jc = new JSC_Call(sipMess.hashCode()+"@"+_epoint.getDomain(),to,_epoint.getAlias());
		if(i==0)
		  callText=jc.getSipCallId();
        sipMess.setRemoteAddress(jc.getRemoteAddress());
        sipMess.setRemotePort(jc.getRemotePort());
        sipMess.setDisplay(_epoint.getDisplay());
        sipMess.setFrom(_epoint.getAlias());
        sipMess.setFromTag(jc.getSipLocalTag());
        sipMess.setTo(to);
        sipMess.setCallId(jc.getSipCallId());
        sipMess.setCseq(jc.getCSeq_and_increase());
        sipMess.setViaBranch(jc.getViaBranch());
        String body=s;
	    // A "html:" prefix selects text/html and is stripped from the body. Example:
	    // "html:<b>hi</b>" is sent as "<b>hi</b>" with the lowercased SMS charset.
	    sipMess.setContentType((body.startsWith("html:")
				?"text/html;charset=\""
				:"text/plain;charset=\"")+_epoint.getSmsCharset().toLowerCase()+"\"");

		if (body.startsWith("html:"))
			body=body.substring(5);
		sipMess.setRawBody(body);
		// The text is kept by Call-ID so the 407 handler can resend it with credentials.
		_smsTexts.put(jc.getSipCallId(),body);
	    sipMess.build();
	    sipMess.send();        

        }
	  }
	return(callText);
	}

	/**
	 * Must be called before startServices, which exits when no configuration is set.
	 */
	public void setConfig(JSC_Config config)
	{
	_config=config;
	}

	/** 
	* To send the SIP register request (Registration mode 1)
	* 
	* @param   no parameter
	* @return  no return code
	*/
	public void sipRegistration()
      {
	  // Restarts the endpoint, pausing 100 ms after stopping the old listener. The timer is armed
	  // with the retry interval and the REGISTER is marked pending first, so a missing 200 OK
	  // leads to the retry branch of processTimer.
	  if(_epoint!=null)
        {
  		_epoint.stopListener();
		_epoint=null;
		try 
		  { 
		  Thread.sleep(100); 
		  } catch(Exception ex) {}
		}
	  _epoint=new JSC_Endpoint(this);  
	  if (_regTimer!=null)
	    {
		_regTimer.stopIt();
	    _regTimer=null;
        }
	  _regTimer=new JSC_Timer(this,"SIPREGISTER",null,_config.getRetryRegTimer(),1000);
	  _regTimer.start();
	  _registrationPending=true;
      JSC_SipRequest sipMess;
        sipMess=new JSC_SipRequest(_epoint,"REGISTER");
        Object o=new Object();
        sipMess.setCallId(o.hashCode()+"@"+_epoint.getDomain());
		sipMess.setCseq(_epoint.getCSeqRegister_and_increase());
        sipMess.setExpires(_epoint.getTTL());
        sipMess.setDisplay(_epoint.getDisplay());
        sipMess.setFromTag(";tag=m2mjsclient");
		_epoint.setRegisterViaBranch(allocateViaBranch(sipMess));
		sipMess.setViaBranch(_epoint.getRegisterViaBranch());
	    sipMess.build();
	    sipMess.send();

      }

	/** 
	* To send the SIP register with expires=0 (Registration mode 1)
	* 
	* @param   no parameter
	* @return  no return code
	*/
	public void sipUnregistration()
	{
   // In REG_PTTOPT mode without a registration there is nothing to unregister, so only the
   // endpoint is stopped. Otherwise a REGISTER with expiry 0 is sent and a short SIPUNREGISTER
   // timer tears down even when no answer arrives.
   if(_epoint==null)
     return;
   if(_sipRegistered==false && _config.getRegistrationMode()==JSC_Config.REG_PTTOPT)
     {
  		_epoint.stopListener();
		_epoint=null;
	    _sipRegistered=false;
		_registrationRetryCount=0;
		return;
     }
	  _epoint.setUnregistrationRequest(true);
      JSC_SipRequest sipMess;
        sipMess=new JSC_SipRequest(_epoint,"REGISTER");
        Object o=new Object();
        sipMess.setCallId(o.hashCode()+"@"+_epoint.getDomain());
		sipMess.setCseq(_epoint.getCSeqRegister_and_increase());
        sipMess.setExpires(0);
        sipMess.setDisplay(_epoint.getDisplay());
        sipMess.setFromTag(";tag=m2mjsclient");
		_epoint.setRegisterViaBranch(allocateViaBranch(sipMess));
		sipMess.setViaBranch(_epoint.getRegisterViaBranch());
	    sipMess.build();
	    sipMess.send();

      if(_regTimer!=null)
        {
        _regTimer.stopIt(); 
		}
	  _regTimer=new JSC_Timer(this,"SIPUNREGISTER",null,2,1000);
	  _regTimer.start();
	}

	/** 
	* "Start services" command
	* <br>
	* This command starts all SIP components, RTP streams and the registration if requested
	* 
	* @param   no parameter
	* @return  no return code
	*/
	public void startServices()
    {
    startServices(null);
    }

	/** 
	* "Start services" command
	* <br>
	* This command starts all SIP components, RTP streams and the registration if requested.
	* The specified application identifier can be used to identify the Operator in statistics
	* 
	* @param   appId   Application identifier
	* @return  no return code
	*/
    public void startServices(String appId)
    {
   // A license install code is appended to the application id. Example: "op" with code X gives
   // "op-icode=X", and a null id gives "-icode=X".
   _appId=appId;
   if(_lic!=null)
     if(_lic.getIcode()!=null)
	    {
     if(_appId==null)
	    _appId="";
      _appId=_appId+"-icode="+_lic.getIcode();
	    }         
      // Without a configuration or a granted license the whole process exits, so setConfig and
      // checkLicStr must come first.
      if (_config==null)
	    {
	    flog("JSC_Main abort. No configuration loaded\n");
	    System.exit(0);
	    }
	flog("########## Start BrariTra V"+getVersion()+((_appId!=null)?("/"+_appId):"")+"\n"); 
	if(_licGranted==false)
	    {
	    System.out.println("JSC_Main abort. License not granted");
	    System.exit(0);
	    }
	flog("BrariTra license granted="+_licGranted+" nbChannels="+_maxChannels+"\n"); 		  
	int i,k;
	JSC_Channel ctab;

	  //Init of channels
	  if(_channelsList==null)
		_channelsList=new Vector<JSC_Channel>(_maxChannels);
  	  // Each channel gets two consecutive RTP ports, so local ports advance by 2. Example: first
  	  // port 10000 and 3 channels give 10000, 10002 and 10004.
  	  k=_config.getFirstRtpPort();
	  for (i=0;i<_maxChannels;i++)
  		{
		ctab=new JSC_Channel(k);
		k=k+2;
		ctab.setChannelNber(i);
 		ctab.setCodecList(_config.getCodecList());
		_channelsList.addElement(ctab);
		}

	  // REG_AUTO registers at once, while REG_PTTOPT only starts the endpoint for direct calls
	  // without a registrar.
	  if (_config.getRegistrationMode()==JSC_Config.REG_AUTO)
		  sipRegistration();
	  else if (_config.getRegistrationMode()==JSC_Config.REG_PTTOPT)
		_epoint=new JSC_Endpoint(this);

	  // Without the license SRTP option, SRTP is switched off in the configuration, after
	  // registration has already started.
	  if(_licSrtp==false)
        //Disable SRTP if license does not grant it
    	  _config.setSrtp(JSC_Config.SRTP_NONE);

	}

	/**
	 * Ends a call from this side. It tears down an RTSP session when present, sends CANCEL or BYE
	 * through disconnectCall and raises EVT_CALLCLOSED. The call is removed from _activeCalls only
	 * after 2000 ms, so late responses such as the 487 to a CANCEL can still be matched. A call
	 * without a channel is left untouched.
	 */
	public void terminateCall(JSC_Call call)
      {
		if(call.getChannel()!=null)
	      {
		  if(call.getChannel().getRtspSession()!=null)
            {
			call.getChannel().getRtspSession().sendTeardown();
		    }
		  disconnectCall(call,true);
		  //Notify disconnection to application
		  ((JSC_SipCallBack)_callBackObject).processClientCallBack(JSC_Main.EVT_CALLCLOSED,call,null);
          new RemoveCallThread(call,2000).start();  //Keep call in list 2s
		  }
	}

	/** 
	* "Transfer call" command
	* <br>
	* This command allows transferring one remote party (call1) to a second one (call2).
	* This operation is sometimes described as a 'call transfer with consultation'
	* 
	* @param   call1  One party
	* @param   call2  Second party
	* @return  no return code
	*/
	public void transferCall(JSC_Call call1,JSC_Call call2)
	{
	  // Attended transfer of call1's party to call2's party through REFER with Replaces.
	  refer(call1,call2);
	}

	/** 
	* "Transfer call" command
	* <br>
	* This command allows transferring a remote party (call1) to a second one at the specified 
	* alias. This operation is sometimes described as a 'blind transfer'
	* 
	* @param   call1    The party to be transferred
	* @param   url      Remote number/alias of the second party
	* @return  no return code
	*/
	public void transferCall(JSC_Call call1,String url)
	{
	  // Blind transfer through REFER without Replaces.
	  refer(call1,url);
	}

	/** 
	* "Update call" command
	* <br>
	* This operation allows sending a SIP UPDATE to the specified call.
	* The SIP server will send this UPDATE to the remote party of course
	* 
	* @param   call     Call object to send the UPDATE to
	* @param   callerId Caller Id to be displayed to the remote party
	* @param   partyId  Current party Id of the caller
	* @return  no return code
	*/
	public void updateCall(JSC_Call call,String callerId,String partyId)
	{
    // With anonymous mode the caller id sent in the UPDATE is replaced by "anonymous".
    if(_config.isAnonymous())
	  callerId="anonymous";
	update(call,callerId,partyId);
	}

/**
 * Thread that drops one call from _activeCalls after a delay.
 */
private class RemoveCallThread extends Thread
{
JSC_Call _call=null;
int _delay=0;

public RemoveCallThread(JSC_Call call,int delay)
{
super();

_call=call;
_delay=delay;
}

@Override
public void run()
{
try
  {
  // An interrupt during the sleep skips the removal, as the exception is swallowed.
  Thread.sleep(_delay);
  _activeCalls.remove(_call); //Remove from call list
  } catch(Exception e) {}
}

} //private class RemoveCallThread extends Thread


} //class JSC_Main
