/*
 * Builds a SIP response to a received request and sends it back to that request's sender. The
 * constructor captures the request, the status code with its reason phrase, and the request's
 * Record-Route list. build() copies Via, From, To, Call-ID and CSeq from the request, adds
 * Contact, User-Agent and session timer headers, and optionally an SDP body. send() serializes the
 * message from the last build().
 */
package brariTra;

import java.util.Vector;

public class JSC_SipResponse {

    private JSC_Endpoint _epoint = null;
    private JSC_SipMessage _smsg = null;
    /**
     * Response produced by build(); send() reads it, so build() must run first.
     */
    private JSC_SipMessage _sfwd = null;
    private int _statusCode = 0;
    private String _reasonPhrase = null;

    /**
     * Added to the copied To value only when the request's To had no tag.
     */
    private String _toTag = null;

    private String _contentType = null;
    private Vector<JSC_SdpMedia> _mediaList = null;
    /**
     * Taken from the request in the constructor and copied back unchanged.
     */
    private Vector<String> _recordRoutes = null;
    
    // display name sent as a Contact parameter, kept apart from the alias
    private String _contactDisplay = null;    
    
    /**
     * Kept as text and sent exactly as given, unlike Min-SE, which is a number.
     */
    private String _sessionExpires = null;
    /**
     * Min-SE is sent only when this is positive.
     */
    private int _minSessionExpires = 0;

    /****************************** Class Constructor **********************************/

    protected JSC_SipResponse(JSC_Endpoint oCaller, int statusCode, JSC_SipMessage smsg) {
        _epoint = oCaller;
        _smsg = smsg;
        _statusCode = statusCode;
        _reasonPhrase = _smsg.getReasonPhrase(_statusCode);

        _recordRoutes = smsg.getAttributesRECORDROUTE();
    }

    /****************************** Package Methods ************************************/

    protected JSC_SipMessage build() {

        _sfwd = new JSC_SipMessage();

        _sfwd.setType(JSC_SipMessage.RESPONSE);
        _sfwd.setStatusCode(_statusCode);
        _sfwd.setReasonPhrase(_reasonPhrase);

        // CSeq
       String cseq = _smsg.getAttribute(JSC_SipMessage.CSEQ);

        // To, with our tag appended if the request had none
        String toInfos = _smsg.getAttribute(JSC_SipMessage.TO);
        // With a tag value T and a request To that had no tag, the reply's To is the request's To
        // followed directly by T; if the request already carried a tag, To is copied as is.
        if(_toTag!=null && _smsg.getTOtag().length()==0) {
            toInfos += _toTag;
        }

        // The whole Via list is copied so the response retraces the request's path.
        _sfwd.setAttributesVIA(_smsg.getAttributesVIA());
        _sfwd.addAttribute(JSC_SipMessage.FROM, _smsg.getAttribute(JSC_SipMessage.FROM));
        _sfwd.addAttribute(JSC_SipMessage.TO, toInfos);
        _sfwd.addAttribute(JSC_SipMessage.CALL_ID, _smsg.getAttribute(JSC_SipMessage.CALL_ID));
        _sfwd.addAttribute(JSC_SipMessage.CSEQ, cseq);

        if(_recordRoutes!=null) _sfwd.setAttributesRECORDROUTE(_recordRoutes);
        // Allow and Allow-Events are added only when the CSeq text contains INVITE, that is, for
        // responses to INVITE requests.
        if( cseq.indexOf("INVITE") != -1 ) {

            // Allow and Allow-Events
            _sfwd.addAttribute(JSC_SipMessage.ALLOW, "INVITE,ACK,BYE,CANCEL,OPTIONS,PRACK,SUBSCRIBE,NOTIFY,UPDATE,REFER,REGISTER,INFO");
            _sfwd.addAttribute(JSC_SipMessage.ALLOW_EVENTS, "refer,dialog,message-summary,check-sync,talk,hold");
        }

        // Contact
        _sfwd.addAttribute(JSC_SipMessage.CONTACT, "<sip:" + _epoint.getAlias() + "@" + _epoint.getLocalAddress() + ":" + _epoint.getLocalPort() + ">" + (_contactDisplay!=null?";display="+_contactDisplay:""));

        // User-Agent
        String userAgent = "Examplesoft-BrariTra-V1.0-r96";
        // Unlike requests, no application id is appended here.
        _sfwd.addAttribute(JSC_SipMessage.USER_AGENT, userAgent);

        if(_sessionExpires!=null) {
            _sfwd.addAttribute(JSC_SipMessage.SESSION_EXPIRES, _sessionExpires);
        }
        if(_minSessionExpires>0) {
            // Min-SE
            _sfwd.addAttribute(JSC_SipMessage.MINSE, _minSessionExpires + "");
        }

        // Content BEG
        // Content-Length is attribute 17, Content-Type is attribute 16
        if(_contentType == null) {
            _sfwd.addAttribute(JSC_SipMessage.CONTENT_LENGTH, "0");
        } else {
          // An SDP body is built only when the type is exactly application/sdp and a media list is
          // set; each SDP line counts 4 plus its value, as in the request builder.
          if(_contentType.equals("application/sdp") && _mediaList!=null) {

            _sfwd.addAttribute(JSC_SipMessage.CONTENT_TYPE, "application/sdp");

            String localAddress = _epoint.getLocalAddress();
            String alias = _epoint.getAlias();

            // SDP CONTENT BEG
            // v=0
            _sfwd.addSDPAttribute( JSC_SipMessage.SDP_VERSION, "0");
            _sfwd.contentLengthAdd(4+"0".length());
            // o=
            String owner = new JSC_SdpOwner(alias, localAddress).convertToString();
            if(owner!=null) {
                _sfwd.addSDPAttribute( JSC_SipMessage.OWNER, owner);
                _sfwd.contentLengthAdd(4 +owner.length());
            }
            // s=
            String session = "session1";
            _sfwd.addSDPAttribute( JSC_SipMessage.SESSION_NAME, session);
            _sfwd.contentLengthAdd(4+session.length());
            // c=
            String connection = "IN IP4 " + localAddress;
            _sfwd.addSDPAttribute( JSC_SipMessage.CONNECTIONINFO, connection);
            _sfwd.contentLengthAdd(4+connection.length());
            //Time
            String sdpTime = "0 0";
            _sfwd.addSDPAttribute( JSC_SipMessage.TIMEDESCR, sdpTime);
            _sfwd.contentLengthAdd(4+sdpTime.length());

            _sfwd.setSdpMedia(_mediaList, false);
            // Content-Length is added last, from the length accumulated while the SDP lines and
            // media were added.
            _sfwd.addAttribute(JSC_SipMessage.CONTENT_LENGTH,
                                String.valueOf(_sfwd.getContentLength()));
          }
        }

        // Content END

        return _sfwd;
    }

    protected void send() {
        byte[] sbuf = _sfwd.build();
        // Goes to the address and port the request was received from, not to the topmost Via, and
        // is never marked as a retry.
        _epoint.send(sbuf, _smsg.getSenderAddress(), _smsg.getSenderPort(), false);
    }

    protected void setContactDisplay(String contactDisplay) {
        _contactDisplay = contactDisplay;
    }
    
    protected void setContentType(String contentType) {
        _contentType = contentType;
    }

    protected void setMediaList(Vector<JSC_SdpMedia> mediaList) {
        _mediaList = mediaList;
    }

    protected void setMinSessionExpires(int minSessionExpires) {
        _minSessionExpires = minSessionExpires;
    }

    protected void setSessionExpires(String sessionExpires) {
        _sessionExpires = sessionExpires;
    }

    protected void setToTag(String tag) {
        _toTag = tag;
    }

}
