/*
 * Assembles one outgoing SIP request as a JSC_SipMessage from the values given to the setters,
 * then hands its bytes to the owning JSC_Endpoint. Callers set what they need, call build() to
 * produce the headers and an optional body (an SDP description, a DTMF signal or raw text), and
 * only then call send(), which serializes the message from the latest build(). Unset values fall
 * back to endpoint settings: the alias for From and To, the domain and server port for the target,
 * and the local address and port for Via and Contact. Optional headers are added only when their
 * value was set.
 */
package brariTra;

import java.util.Vector;

public class JSC_SipRequest {

    // SIP request attributes
    private JSC_SipMessage _sfwd = null;
    private JSC_Endpoint _epoint = null;
    private String _method = null;
    private String _uri = null;
    private String _remoteAddress = null;
    /**
     * -1 means no port was set, and the default Request-URI then leaves out the port part.
     */
    private int _remotePort = -1;
    private String _display = null;
    private String _from = null;
    private String _fromTag = null;
    private String _to = null;
    private String _toTag = null;

    private String _callId = null;
    private String _viaBranch = null;
    private String _referTo = null;
    private String _referredBy = null;
    private String _replaces = null;
    /**
     * Sent as the CSeq number followed by the method, so 1 with INVITE gives "1 INVITE".
     */
    private long _cseq = 1;
    /**
     * -1 means no Expires header; 0 and every other value are sent.
     */
    private int _expires = -1;
    private String _event = null;

    // SIP request body
    private String _contentType = null;
    /**
     * When this is set along with a content type, the body is an SDP description built from these
     * media entries, and it takes precedence over the DTMF key and the raw body.
     */
    private Vector<JSC_SdpMedia> _mediaList = null;
    private String _dtmfKey = null;
    private String _rawBody = null;		// end content body

    private String _authorization = null;
    private String _proxyAuthorization = null;
    /**
     * Record-Route values in received order; build() emits them as Route headers in reverse order.
     */
    private Vector<String> _recordRoutes = null;
    private String _pAssertedId = null;
    private String _privacy = null;
    private String _remotePartyId = null;

    private String _supported = null;

    // Session-Expires value, only sent when positive
    private int _sessionExpires = 0;

    // Reason header
    private String _reason = null;

    /****************************** Class Constructor **********************************/

    protected JSC_SipRequest(JSC_Endpoint oCaller, String method) {
        _epoint = oCaller;
        _method = method;
    }

    /****************************** Package Methods ************************************/

    protected JSC_SipMessage build() {
        // Starts from a new message on every call, so calling build() again discards the earlier
        // result.
        _sfwd = new JSC_SipMessage();
        _sfwd.setType(JSC_SipMessage.REQUEST);
        _sfwd.setMethod(_method);
        // transport protocol: 1 = TCP, 2 = TLS, otherwise UDP
        String protocol = "UDP";
        if(_epoint.getProtocol() == JSC_Config.PROTO_TCP) {
            protocol = "TCP";
        } else if(_epoint.getProtocol() == JSC_Config.PROTO_TLS) {
            protocol = "TLS";
        }
        // The branch parameter is added to Via only when one was set; otherwise Via ends at
        // host:port.
        String viaBranch = "";
        if(_viaBranch != null) {
            viaBranch = ";branch=" + _viaBranch;
        }
        // These defaults are written into the fields themselves, not into locals, so From and To
        // stay the alias on any later build().
        if(_from == null) {
            _from = _epoint.getAlias();
        }
        if(_to == null) {
            _to = _epoint.getAlias();
        }
        // A display name is quoted and followed by a space before the From URI, so Bob gives
        // "\"Bob\" <sip:...>".
        String display = "";
        if(_display != null) {
            display = "\"" + _display + "\" ";
        }
        // Tag strings are appended right after the closing angle bracket with no separator added,
        // so they must carry their own leading parameter text.
        String fromTag = "";
        if(_fromTag != null) {
            fromTag = _fromTag;
        }
        String toTag = "";
        if(_toTag != null) {
            toTag = _toTag;
        }
        String remoteAddress = _remoteAddress;
        int remotePort = _remotePort;

        // With no explicit remote address, both address and port come from the endpoint's server
        // settings; an explicit address keeps _remotePort even when it is -1.
        if ( remoteAddress == null ) {

          remoteAddress = _epoint.getDomain();
          remotePort = _epoint.getServerPort();
        }

        if(_uri != null) {
            _sfwd.setRequestURI( _uri );
        } else {
            _sfwd.setRequestURI( "sip:" + _to + "@" + remoteAddress + (remotePort != -1?":"+remotePort:"") +";transport=" + protocol);
        }

        // mandatory SIP request headers
        // Via header
        _sfwd.addAttribute(JSC_SipMessage.VIA,
                     "SIP/2.0/" + protocol + " " + _epoint.getLocalAddress() + ":" + _epoint.getLocalPort() + viaBranch);
        // Walking from the last element down makes the first Route the last received Record-Route,
        // so [A, B, C] yields Route C, then B, then A.
        if(_recordRoutes != null) {
            // Route headers, in reverse order of the record routes
            for(int i=_recordRoutes.size()-1; i>=0; --i) {
                String recordRoute = _recordRoutes.elementAt(i);
                 _sfwd.addAttribute(JSC_SipMessage.ROUTE, recordRoute);
            }
        }

        // in case of anonymous call, we need to send a specific From header
        if (_from.equals("anonymous")) {

            // The anonymous form drops both the display name and the endpoint domain, but the From
            // tag is still appended.
            _sfwd.addAttribute(JSC_SipMessage.FROM, "<sip:anonymous@anonymous.invalid>" + fromTag);
        } else {

            // From uses the endpoint domain while To below uses the remote address, so the two
            // headers can name different hosts.
            _sfwd.addAttribute(JSC_SipMessage.FROM, display + "<sip:" + _from + "@" + _epoint.getDomain() + ">" + fromTag);
        }

        // To
        _sfwd.addAttribute(JSC_SipMessage.TO, "<sip:" + _to + "@" + remoteAddress + ">" + toTag);

        // Call-ID, CSeq
        _sfwd.addAttribute(JSC_SipMessage.CALL_ID, _callId);
        _sfwd.addAttribute(JSC_SipMessage.CSEQ, _cseq + " " + _method);
        // CANCEL requests get no Contact header; every other method advertises the local alias at
        // the local address and port.
        if(!_method.equals("CANCEL")) {
            // Contact
            _sfwd.addAttribute(JSC_SipMessage.CONTACT, "<sip:" + _epoint.getAlias() + "@" + _epoint.getLocalAddress() + ":" + _epoint.getLocalPort() + ">");
        }

        if(_authorization != null) {
            _sfwd.addAttribute(JSC_SipMessage.AUTHORIZATION, _authorization);
        }

        // optional SIP request headers (SIP requests assumption list)
        // Allow, Max-Forwards, User-Agent
        _sfwd.addAttribute(JSC_SipMessage.ALLOW, "INVITE, ACK, BYE, CANCEL, INFO, OPTIONS, REFER, NOTIFY, SUBSCRIBE, REGISTER, MESSAGE");
        _sfwd.addAttribute(JSC_SipMessage.MAXFORWARDS, "70");
        // The application id from the main object is appended after the slash when present;
        // otherwise the value ends with the slash.
        String userAgent = "Examplesoft-BrariTra-V1.0-r96/" + (_epoint.getMain().getAppId()!=null?_epoint.getMain().getAppId():"");
        _sfwd.addAttribute(JSC_SipMessage.USER_AGENT, userAgent);

        // Refer-To is built around the endpoint domain, and a Replaces value goes inside the angle
        // brackets as a URI header, so 2000 with replaces X gives "<sip:2000@domain?Replaces=X>".
        if(_referTo != null) {
            // must add right scheme and domain
            String referTo = "<sip:" + _referTo + "@" + _epoint.getDomain();
            if(_replaces != null) {
                referTo += "?Replaces="+_replaces;
            }
            referTo += ">";
            _sfwd.addAttribute(JSC_SipMessage.REFERTO, referTo);
        }
        if(_referredBy != null) {
            String referredBy = "<sip:" + _referredBy + "@" + _epoint.getDomain() + ">";
            _sfwd.addAttribute(JSC_SipMessage.REFERREDBY, referredBy);
        }
        // An explicit 0 is sent, so only the -1 default suppresses Expires.
        if(_expires != -1) {
            _sfwd.addAttribute(JSC_SipMessage.EXPIRES, _expires + "");
        }
        if(_proxyAuthorization != null) {
            _sfwd.addAttribute(JSC_SipMessage.PROXYAUTHORIZATION, _proxyAuthorization);
        }
        if(_pAssertedId != null) {
            _sfwd.addAttribute(JSC_SipMessage.P_ASSERTED_IDENTITY, _pAssertedId);
        }
        if(_privacy != null) {
            _sfwd.addAttribute(JSC_SipMessage.PRIVACY, _privacy);
            // With Privacy set and no asserted identity, an identity is made from the local alias,
            // address and port, so the request still carries one.
            if(_pAssertedId==null) {
               _sfwd.addAttribute(JSC_SipMessage.P_ASSERTED_IDENTITY, "<sip:" + _epoint.getAlias() + "@" + _epoint.getLocalAddress() + ":" + _epoint.getLocalPort() + ">");
            }
        }
        if(_remotePartyId != null) {
            _sfwd.addAttribute(JSC_SipMessage.REMOTE_PARTYID, _remotePartyId);
        }

        if(_event != null) {
            _sfwd.addAttribute(JSC_SipMessage.EVENT, _event);
        }

        if(_supported != null) {
            _sfwd.addAttribute(JSC_SipMessage.SUPPORTED, _supported);
        }

        // Session-Expires
        if(_sessionExpires > 0) {
            _sfwd.addAttribute(JSC_SipMessage.SESSION_EXPIRES, _sessionExpires + "");
        }

        // Reason
        if(_reason != null) {
            _sfwd.addAttribute(JSC_SipMessage.REASON, _reason);
        }

        // endpoint custom headers matching this method

        for(int i=0; i<_epoint.getCustomHeaderList().size(); i++) {
          JSC_Config.SipCustomHeader cHeader =
              _epoint.getCustomHeaderList().get(i);
          // Entries with a null method are never added here; otherwise the method must equal this
          // request's method exactly, including case.
          if(cHeader._method != null) {
            if( cHeader._method.equals(_method) ){
              _sfwd.addAttribute(cHeader._attribute, cHeader._value);
            }
          }
        }

        // Content BEG
        // Content-Length is attribute 17, Content-Type is attribute 16
        if(_contentType == null) {
            // Without a content type there is no body, so Content-Length is 0 and no Content-Type
            // is sent.
            _sfwd.addAttribute(JSC_SipMessage.CONTENT_LENGTH, "0");
        } else {
            _sfwd.addAttribute(JSC_SipMessage.CONTENT_TYPE, _contentType);

            // Only one body kind is built, checked in this order: media list, DTMF key, raw body.
            if(_mediaList!=null) {
                            String localAddress = _epoint.getLocalAddress();
                            String alias = _epoint.getAlias();

                            // SDP CONTENT BEG
                            // v=0
                            _sfwd.addSDPAttribute( JSC_SipMessage.SDP_VERSION, "0");
                            // Each SDP line adds 4 to the running length, for its two-character
                            // prefix such as v= and the closing CRLF, plus the value length, so
                            // v=0 counts 5.
                            _sfwd.contentLengthAdd(4+"0".length());
                            // o=
                            String owner = new JSC_SdpOwner(alias, localAddress).convertToString();
                            // The owner line is counted only when it is actually added, which
                            // keeps the length in step with the lines present.
                            if(owner!=null) {
                                _sfwd.addSDPAttribute( JSC_SipMessage.OWNER, owner);
                                _sfwd.contentLengthAdd(4 + owner.length());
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

              // Media lines are added after the session lines, and the Content-Length header comes
              // after that, using the total the message reports at that point.
              _sfwd.setSdpMedia(_mediaList, false);

              _sfwd.addAttribute(JSC_SipMessage.CONTENT_LENGTH,
                                    String.valueOf(_sfwd.getContentLength()));
            } else if(_dtmfKey != null) {

                    // Signal
                    _sfwd.addDTMFAttribute( JSC_SipMessage.SIGNAL, _dtmfKey);
                    // 7 counts "Signal=", and 2 plus the key length counts the key and its CRLF,
                    // so a key "5" adds 7 and then 3.
                    _sfwd.contentLengthAdd(7);
                    _sfwd.contentLengthAdd(2+_dtmfKey.length());
                    // Duration
                    _sfwd.addDTMFAttribute( JSC_SipMessage.DURATION, "200");

                    // 9 counts "Duration=", and 2+3 counts the fixed "200" plus CRLF, 14 in all.
                    _sfwd.contentLengthAdd(9);
                    _sfwd.contentLengthAdd(2+3);
                    _sfwd.addAttribute(JSC_SipMessage.CONTENT_LENGTH,
                                    String.valueOf(_sfwd.getContentLength()));

            } else if(_rawBody != null) {
              // Length is measured in bytes of the endpoint's SMS charset, not in characters, so a
              // multibyte character counts more than once; if encoding throws, the length becomes
              // 0.
              byte[] abytes=null;
              try{
                abytes=_rawBody.getBytes(_epoint.getSmsCharset());
              }catch(Exception et){}
              _sfwd.setSmsCharset(_epoint.getSmsCharset());
              int contentSize = (abytes!=null)?abytes.length:0;
              _sfwd.setContentLength(contentSize);
              Vector<String> parserBody = new Vector<String>();
              parserBody.addElement(_rawBody);
              // The raw text is passed as a single-element body list.
              _sfwd.setSipFragBody(parserBody);
              _sfwd.addAttribute(JSC_SipMessage.CONTENT_LENGTH,
                                    String.valueOf(_sfwd.getContentLength()));
            }
        }

        // Content END

        return _sfwd;
    }

    /**
     * Plain sends are passed to the endpoint as first attempts.
     */
    protected void send(){
      send(false);
    }

    /**
     * Sends whatever build() produced last, to _remoteAddress and _remotePort as set rather than
     * to the domain fallback used for the Request-URI, and passes isRetry on to the endpoint.
     */
    protected void send(boolean isRetry) {
        byte[] sbuf = _sfwd.build();

        _epoint.send(sbuf, _remoteAddress, _remotePort,isRetry);
    }

    protected void setAuthorization(String authorization) {
        _authorization = authorization;
    }

    protected void setCallId(String callId) {
        _callId = callId;
    }

    /**
     * The content type alone decides whether a body is built; the media list, DTMF key or raw body
     * must also be set to fill it.
     */
    protected void setContentType(String contentType) {
        _contentType = contentType;
    }

    protected void setCseq(long cseq) {
        _cseq = cseq;
    }

    protected void setDisplay(String display) {
        _display = display;
    }

    protected void setDtmfKey(String dtmfKey) {
        _dtmfKey = dtmfKey;
    }

    protected void setEvent(String event) {
        _event = event;
    }

    protected void setExpires(int expires) {
        _expires = expires;
    }

    protected void setFrom(String from) {
        _from = from;
    }

    protected void setFromTag(String fromTag) {
        _fromTag = fromTag;
    }

    protected void setMediaList(Vector<JSC_SdpMedia> mediaList) {
        _mediaList = mediaList;
    }

    protected void setPAssertedId(String pAssertedId) {
        _pAssertedId = pAssertedId;
    }

    protected void setPrivacy(String privacy) {
        _privacy = privacy;
    }

    protected void setProxyAuthorization(String proxyAuthorization) {
        _proxyAuthorization = proxyAuthorization;
    }

    protected void setRawBody(String rawBody) {
        _rawBody = rawBody;
    }

    protected void setReason(String reason) {
        _reason = reason;
    }

    /**
     * The vector is kept by reference, not copied.
     */
    protected void setRecordRoutes(Vector<String> recordRoutes) {
        _recordRoutes = recordRoutes;
    }

    protected void setReferTo(String referTo) {
        _referTo = referTo;
    }

    protected void setReferredBy(String referredBy) {
        _referredBy = referredBy;
    }

    /**
     * Setting an address makes build() use it, instead of the endpoint domain and server port, for
     * the Request-URI and To.
     */
    protected void setRemoteAddress(String remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    protected void setRemotePartyId(String remotePartyId) {
        _remotePartyId = remotePartyId;
    }

    protected void setRemotePort(int remotePort) {
        _remotePort = remotePort;
    }

    protected void setReplaces(String replaces) {
        _replaces = replaces;
    }

    protected void setSessionExpires(int sessionExpires) {
        _sessionExpires = sessionExpires;
    }

    protected void setSupported(String supported) {
        _supported = supported;
    }

    protected void setTo(String to) {
        _to = to;
    }

    protected void setToTag(String toTag) {
        _toTag = toTag;
    }

    /**
     * An explicit URI replaces the Request-URI built from _to and the remote address, but the To
     * header still uses them.
     */
    protected void setUri(String uri) {
        _uri = uri;
    }

    protected void setViaBranch(String viaBranch) {
        _viaBranch = viaBranch;
    }

}
