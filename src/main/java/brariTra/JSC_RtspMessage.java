/*
 * Parses one RTSP message, given as text with its length, into start-line fields, headers and an
 * optional body. Nothing is parsed until decode is called, so the getters return their defaults
 * before that. decode reads the start line, Content-Length and Content-Type. From an SDP body it
 * takes the connection address and the audio port and codec; from a call-record XML body it takes
 * the connref value.
 */
package brariTra;

import java.util.StringTokenizer;

public class JSC_RtspMessage
{
	private String _data=null;
	private int _length=0;
	private boolean _isRequest = false;
	private String _method=null;
	private String _rqUri=null;
	private int _statusCode=0;
	private String _statusPhrase=null;
	
	private int _contentLength=0;
	private String _contentType=null;
	private String _body=null;
	private String _sdpAddress=null;
	private int _audioPort=-1;
	private int _audioCodec=-1;
	private String _recordRef = null;

	public JSC_RtspMessage(String s,int length)
	{
		_data=s;
		_length=length;
	}

	public void decode()
	{
		// A first token of "RTSP/1.0" marks a response, whose status code and phrase are read and
		// whose method is cleared; any other first token is a request method, followed by the
		// request URI.
		StringTokenizer st = new StringTokenizer(_data, " ");
		_method = st.nextToken();
		if (_method.equals("RTSP/1.0"))
		{   
			_method=null;
			try
			{
				_statusCode = Integer.parseInt(st.nextToken());
			}
			catch (Exception e){}

			// Switching the delimiter to CR keeps spaces, so the phrase starts with the space
			// after the code, for example " OK".
			_statusPhrase = st.nextToken("\r");
		}
		else
		{
			_isRequest=true;
			_rqUri = st.nextToken();
		}
		try
		{
			// A missing or non-numeric Content-Length leaves the length at 0, which skips body
			// parsing entirely.
			_contentLength=Integer.parseInt(decodeAttribute("Content-Length"));
		}
		catch (Exception e){}

		if (_contentLength>0)
		{
			_contentType = decodeAttribute("Content-Type");
			// The body starts after the first blank line following the Content-Length header and
			// runs to the end of the data.
			int bodystart = _data.indexOf("\r\n\r\n", _data.indexOf("Content-Length"));
			if ((_contentType!=null) && (bodystart!=-1))
			{
				_body = _data.substring(bodystart+4);

				if (_contentType.equals("application/sdp"))
				{
					// For "c=IN IP4 host" the third token becomes the SDP address.
					String s = decodeSdpAttribute("c=");
					if (s!=null)
					{
						//c=IN IP4 192.168.1.160
						st = new StringTokenizer(s, " ");
						st.nextToken();//skip IN
						st.nextToken();//skip IP4
						_sdpAddress = st.nextToken();
					}

					//m=audio <port> RTP/AVP 8 101 13 
					s = decodeSdpAttribute("m=");
					// Only an m= line whose media is audio is used, and its first payload type
					// becomes the codec; "m=audio 4000 RTP/AVP 8 101" gives port 4000 and codec 8.
					if (s!=null)
					{
						st = new StringTokenizer(s, " ");
						try
						{
							String media = st.nextToken();
							if ((media!=null) && (media.equals("audio")))
							{
								_audioPort=Integer.parseInt(st.nextToken());
								st.nextToken();//skip RTP/AVP
								_audioCodec=Integer.parseInt(st.nextToken());
							}
						}
						catch (Exception e){}
					}
				}
				else if (_contentType.equals("application/x-crd+xml"))
				{
					int pos = _body.indexOf("call-record-data");
					if (pos!=-1)
					{
						pos=_body.indexOf("connref=\"");
						if (pos!=-1)
						{
							// "connref=\"" is 9 characters long, so pos+9 is the first character
							// of the quoted value, which is read up to the next quote.
							if (_body.length()>(pos+9))
							{
								int pos2 = _body.indexOf("\"",pos+9);
								if (pos2!=-1) _recordRef=_body.substring(pos+9, pos2);
							}
						}
					}
				}
			}
		}
	}

	public String decodeAttribute(String kw)
	{
		// Matches the first "name: " anywhere in the message, case-sensitive and with exactly one
		// space, and returns the text up to the next CR; returns null if the header or that CR is
		// missing.
		int i = _data.indexOf(kw+": ");

		if (i==-1) return null;
		int i2 = _data.indexOf("\r", i+kw.length()+2);
		if (i2==-1) return null;
		return _data.substring(i+kw.length()+2, i2);

	}

	public String decodeSdpAttribute(String kw)
	{
		// Returns the text after the first two characters of kw's first match, up to CR, so it
		// suits two-character keys such as "c="; it needs _body, which only decode sets.
		int i = _body.indexOf(kw);

		if (i==-1) return null;
		int i2 = _body.indexOf("\r", i);
		if (i2==-1) return null;
		return _body.substring(i+2, i2);

	}

	public int getAudioCodec()
	{
		return _audioCodec;
	}

	public int getAudioPort()
	{
		return _audioPort;
	}

	public String getBody()
	{
		return _body;
	}

	public int getContentLength()
	{
		return _contentLength;
	}

	public String getContentType()
	{
		return _contentType;
	}

	public int getMessageLength()
	{
		return _length;
	}

	public String getMethod()
	{
		return _method;
	}

	public String getRecordRef()
	{
		return _recordRef;
	}

	public String getRqUri()
	{
		return _rqUri;
	}

	public String getSdpAddress()
	{
		return _sdpAddress;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	public String getStatusPhrase()
	{
		return _statusPhrase;
	}

	public boolean isRequest()
	{
		return _isRequest;
	}
}
