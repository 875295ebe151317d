/*
 * Drives one RTSP session over TCP to a recorder, either to record a call or to play one back.
 * connect() opens the socket, starts this thread as the reader and sends ANNOUNCE (record) or
 * DESCRIBE (play). run() hands each reply to processRtspMessage, which sends SETUP after that
 * first 200 reply and then RECORD or PLAY once SETUP returns a Session id. Every request takes its
 * number from the shared _rtspCSeq counter and writes its method name after it, which is how
 * replies are matched to requests. close() stops the loop and releases the streams and socket.
 */
package brariTra;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class JSC_RtspSession extends Thread {
  private static final int RTSPMODEOFF = 0;
  public static final int RTSPMODEREC = 1;
  public static final int RTSPMODEPLAY = 2;
  /**
   * The mode picks the first request in connect() and the request sent after SETUP; connect()
   * resets it to off when the socket cannot be opened.
   */
  private int _rtspMode = RTSPMODEOFF;
  private JSC_Main _main = null;
  private JSC_Channel _channel = null;
  private int _rtspRemotePort = -1;
  private Socket _rtspSock = null;
  private OutputStream _rtspWriter = null;
  private InputStream _rtspReader = null;
  private String _rtspConnectedTime = null;
  /**
   * Next CSeq to send, starting at 1, so the first request carries 1 and the next 2.
   */
  private long _rtspCSeq = 1;
  private String _rtspSessionId = null;
  /**
   * Set by run() and cleared by close(); it keeps the read loop going and makes close() act only
   * once.
   */
  private boolean _running = false;
  private int _storageIdx = 0;

  /**
   * Three random longs printed as uppercase hex are joined, and the first 32 characters are cut
   * into groups of 8, 4, 4, 4 and 12 (characters 0-7, 8-11, 12-15, 16-19, 20-31). The generator is
   * seeded from the current time in milliseconds.
   */
  private String allocRtspConnref() {
    Random r = new Random(Calendar.getInstance().getTimeInMillis());
    String s = String.format("%X%X%X", Math.abs(r.nextLong()), Math.abs(r.nextLong()), Math.abs(r.nextLong()));
    return s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20, 32);
  }

  /**
   * Closing the streams and socket makes the blocked read in run() fail or return, and the loop
   * then stops because _running is already false; errors are only logged.
   */
  private void close() {
    if (_running) {
      _running = false;
      try {
        _rtspWriter.close();
        _rtspReader.close();
        if (isAlive()) {
          interrupt();
        }
        _rtspSock.close();
      }
      catch (Exception e) {
        _main.flog("RtspSession.close: error: " + e);
      }
    }
  }

  /**
   * Handles only responses that carry a CSeq header; requests from the server and replies without
   * CSeq are ignored. The CSeq value holds the method name this class appended, for example "3
   * SETUP", so a substring test tells which request the reply answers.
   */
  private void processRtspMessage(String s, int n) {
    _main.flog("RX: from " + _rtspSock.getInetAddress().getHostAddress() + ":" + _rtspSock.getPort() + "\n" + s);
    JSC_RtspMessage m = new JSC_RtspMessage(s, n);
    m.decode();
    if (m.isRequest()) {
      return;
    }
    String cseq = m.decodeAttribute("CSeq");
    if (cseq == null) {
      return;
    }
    switch (m.getStatusCode()) {
      case 200:
        // A 200 to ANNOUNCE or DESCRIBE carries the server's audio port, which becomes the
        // channel's remote RTP port; the call is then reported as connected and SETUP follows. An
        // ANNOUNCE reply also passes through the tests below, none of which match it.
        if (cseq.indexOf("ANNOUNCE") != -1) { // for rec connection
          _channel.setRemoteRtpPort(m.getAudioPort()); // first audio port
          if (_main.getCallbackObject() != null) {
            ((JSC_SipCallBack)_main.getCallbackObject()).processClientCallBack(JSC_Main.EVT_CALLCONNECTED, _channel.getCall(), null);
          }
          sendSetup();
        }
        if (cseq.indexOf("DESCRIBE") != -1) { // for play connection
          _channel.setRemoteRtpPort(m.getAudioPort()); // first audio port
          if (_main.getCallbackObject() != null) {
            ((JSC_SipCallBack)_main.getCallbackObject()).processClientCallBack(JSC_Main.EVT_CALLCONNECTED, _channel.getCall(), null);
          }
          sendSetup();
        }
        else if (cseq.indexOf("SETUP") != -1) {
          // The Session id is kept because PAUSE, RECORD, PLAY and TEARDOWN all send it back.
          _rtspSessionId = m.decodeAttribute("Session");
          if (_rtspMode == RTSPMODEREC) {
            sendRecord();
          }
          else if (_rtspMode == RTSPMODEPLAY) {
            sendReplay();
          }
        }
        else if (cseq.indexOf("RECORD") != -1) {
        }
        else if (cseq.indexOf("PLAY") != -1) {
        }
        else if (cseq.indexOf("PAUSE") != -1) {
        }
        else if (cseq.indexOf("TEARDOWN") != -1) {
          // A 200 to TEARDOWN ends the session here; the delayed close in sendTeardown then finds
          // _running false and does nothing.
          close();
        }
        break;
      // These statuses are copied to the call before it is terminated, so the call carries the
      // reason; any other status is ignored.
      case 404:
      case 415:
      case 481:
        _channel.getCall().setStatusCode(m.getStatusCode());
        _main.terminateCall(_channel.getCall());
        break;
    }
  }

  /**
   * Logs the message first, then writes it as bytes of the default charset and flushes; a write
   * failure is ignored here.
   */
  private void send(String m) {
    _main.flog("TX: to " + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "\n" + m);
    try {
      _rtspWriter.write(m.getBytes());
      _rtspWriter.flush();
    }
    catch (Exception e) {
    }
  }

  /**
   * The SDP body offers the local RTP address and port with payload type 8, PCMA at 8000 Hz;
   * Content-Length is the length of that body string.
   */
  private void sendAnnounce() {
    String content = "v=0\r\no=0 0 IN IP4 " + _channel.getLocalRtpAddress() + "\r\ns=1\nt=0 0\r\nc=IN IP4 " + _channel.getLocalRtpAddress()
    + "\r\nm=audio " + _channel.getLocalRtpPort() + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\n";
    String s = "ANNOUNCE rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease()
    + " ANNOUNCE\r\nContent-Type: application/sdp\r\nContent-Length: " + content.length() + "\r\n\r\n" + content;
    send(s);
  }

  /**
   * Same body as sendAnnounce, sent as DESCRIBE to open a playback session.
   */
  private void sendDescribe() {
    String content = "v=0\r\no=0 0 IN IP4 " + _channel.getLocalRtpAddress() + "\r\ns=1\nt=0 0\r\nc=IN IP4 " + _channel.getLocalRtpAddress()
    + "\r\nm=audio " + _channel.getLocalRtpPort() + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\n";
    String s = "DESCRIBE rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease()
    + " DESCRIBE\r\nContent-Type: application/sdp\r\nContent-Length: " + content.length() + "\r\n\r\n" + content;
    send(s);
  }

  private void sendSetup() {
    String s = "SETUP rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease() + " SETUP\r\nContent-Length: 0\r\n\r\n";
    send(s);
  }

  public JSC_Channel getChannel() {
    return _channel;
  }

  /**
   * Post-increment: returns the value for the request and stores the next, so 4 is returned and 5
   * kept.
   */
  public long getRtspCSeqAndIncrease() {
    return _rtspCSeq++;
  }

  public String getRtspConnectedTime() {
    return _rtspConnectedTime;
  }

  public int getRtspMode() {
    return _rtspMode;
  }

  public String getRtspSessionId() {
    return _rtspSessionId;
  }

  public Socket getRtspSock() {
    return _rtspSock;
  }

  public int getStorageIdx() {
    return _storageIdx;
  }

  /**
   * Skips a CSeq number without sending a request.
   */
  public void incrRtspCSeq() {
    _rtspCSeq++;
  }

  @Override
  public void run() {
    _running = true;
    // Each read of up to 3501 bytes is handled as one whole message, with n as its length; a read
    // of 0 bytes just loops again.
    while (_running) {
      try {
        byte[] buffer = new byte[3501];
        int n = _rtspReader.read(buffer);
        if (n > 0) {
          processRtspMessage(new String(buffer, 0, n), n);
        }
        else if (n < 0) { // the server closed the connection
          close();
        }
      }
      catch (Exception e) {
        // A read failure closes the session, which stops the loop; after close() it does nothing.
        close();
      }
    }
  }

  public void sendPause() {
    String s = "PAUSE rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease() + " PAUSE\r\n" + "Session: " + _rtspSessionId + "\r\nContent-Length: 0\r\n\r\n";
    send(s);
  }

  /**
   * The remote alias must hold "calling/called": "1001/2002" gives CallingNr 1001 and CalledNr
   * 2002. With no slash, or a slash first, nothing is sent. SetupTime is the time taken in
   * connect().
   */
  public void sendRecord() {
    String callingnr = "";
    String callednr = "";
    String s = _channel.getCall().getRemoteAlias();
    int n = s.indexOf('/');
    if (n <= 0) {
      return;
    }
    callingnr = s.substring(0, n);
    callednr = s.substring(n + 1);
    String content = "<call-record-data connref=\"" + allocRtspConnref() + "\">\r\n <properties>\r\n  <property name=\"CallingNr\">" + callingnr + "</property>\r\n  <property name=\"CalledNr\">"
    + callednr + "</property>\r\n  <property name=\"SetupTime\">" + _rtspConnectedTime + "</property>\r\n  <property name=\"Storage\">" + _storageIdx + "</property>\r\n"
    + " </properties>\r\n</call-record-data>\r\n";
    s = "RECORD rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease() + " RECORD\r\n" + "Session: " + _rtspSessionId
    + "\r\nContent-Type: application/x-crd+xml\r\nContent-Length: " + content.length() + "\r\n\r\n" + content;
    send(s);
  }

  /**
   * Like sendRecord, but the alias may carry a third part: "1001/2002/T" gives CalledNr 2002 and
   * SetupTime T, while "1001/2002" gives SetupTime 0. The body goes in a PLAY request.
   */
  public void sendReplay() {
    String callingnr = "";
    String callednr = "";
    String setuptime = "";
    String s = _channel.getCall().getRemoteAlias();
    int n = s.indexOf('/');
    if (n <= 0) {
      return;
    }
    callingnr = s.substring(0, n);
    callednr = s.substring(n + 1);
    n = callednr.indexOf('/');
    if (n > 0) { // with setup time
      setuptime = callednr.substring(n + 1);
      callednr = callednr.substring(0, n);
    }
    else { // without setup time
      setuptime = "0";
    }
    String content = "<call-record-data connref=\"" + allocRtspConnref() + "\">\r\n <properties>\r\n  <property name=\"CallingNr\">" + callingnr + "</property>\r\n  <property name=\"CalledNr\">"
    + callednr + "</property>\r\n  <property name=\"SetupTime\">" + setuptime + "</property>\r\n  <property name=\"Storage\">" + _storageIdx + "</property>\r\n"
    + " </properties>\r\n</call-record-data>\r\n";
    s = "PLAY rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease() + " PLAY\r\n" + "Session: " + _rtspSessionId
    + "\r\nContent-Type: application/x-crd+xml\r\nContent-Length: " + content.length() + "\r\n\r\n" + content;
    send(s);
  }

  public void sendTeardown() {
    String s = "TEARDOWN rtsp://" + _channel.getRemoteRtpAddress() + ":" + _rtspRemotePort + "/iprecorder RTSP/1.0\r\nCSeq: " + getRtspCSeqAndIncrease() + " TEARDOWN\r\n" + "Session: "
    + _rtspSessionId + "\r\nContent-Length: 0\r\n\r\n";
    send(s);
    // The socket is closed one second later on a separate thread, leaving time for the TEARDOWN
    // reply without blocking the caller; if that reply already closed the session, close() does
    // nothing.
    Thread g = new Thread() {
      @Override
      public void run() {
        try {
          sleep(1000);
          close();
        }
        catch (Exception e) {
        }
      }
    };
    g.start();
  }

  public void setRtspConnectedTime(String connectedtime) {
    _rtspConnectedTime = connectedtime;
  }

  public void setRtspMode(int mode) {
    _rtspMode = mode;
  }

  public void setRtspRemotePort(int port) {
    _rtspRemotePort = port;
  }

  public void setRtspSessionId(String sessionid) {
    _rtspSessionId = sessionid;
  }

  public void setRtspSock(Socket sock) {
    _rtspSock = sock;
  }

  public void setStorageIdx(int storageidx) {
    _storageIdx = storageidx;
  }

  /**
   * Only stores the channel, mode and main object; no socket is opened until connect().
   */
  public JSC_RtspSession(JSC_Channel channel, int mode, JSC_Main main) {
    _channel = channel;
    _rtspMode = mode;
    _main = main;
  }

  /**
   * The remote RTSP port must already be set with setRtspRemotePort, since it is used for the
   * connect and every request line.
   */
  public void connect() {
    // The setup time is taken in the Europe/Paris zone and written as
    // year-month-day_hour-minute-second.millis; one is added to the month because Calendar months
    // start at zero.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
    _rtspConnectedTime = String.format("%04d-%02d-%02d_%02d-%02d-%02d.%03d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
    c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    try {
      _rtspSock = new Socket();
      // Lets the local port be bound again while an earlier connection on it is still closing.
      _rtspSock.setReuseAddress(true);
      // Any free local port, so several sessions can be open at once.
      _rtspSock.bind(new InetSocketAddress(InetAddress.getByName(_channel.getLocalRtpAddress()), 0));
      // Waits at most 3000 ms for the connection.
      _rtspSock.connect(new InetSocketAddress(InetAddress.getByName(_channel.getRemoteRtpAddress()), _rtspRemotePort), 3000);
      _rtspWriter = _rtspSock.getOutputStream();
      _rtspReader = _rtspSock.getInputStream();
    }
    catch (Exception e) {
      _main.flog("RtspSession.connect: socket error: " + e);
      try {
        _rtspSock.close();
      }
      catch (Exception e2) {
      }
      // After a failure the mode is off and the reader thread is never started.
      _rtspMode = RTSPMODEOFF;
      return;
    }
    // The reader starts before the first request is written so its reply is picked up.
    start();
    if (_rtspMode == RTSPMODEREC) {
      sendAnnounce();
    }
    else if (_rtspMode == RTSPMODEPLAY) {
      sendDescribe();
    }
  }
}
