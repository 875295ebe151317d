/*
 * Opens a client TLS connection to the given host and port on its own thread and passes each chunk
 * read to the endpoint, in the same way as the TCP listener. All instances share one static
 * SSLContext, which is created once. After that, buildHTTPSContext can install its socket factory
 * as the default for HttpsURLConnection.
 */
package brariTra;

import java.io.InputStream;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class JSC_TlsListener extends Thread {

    private static boolean _httpsMode = false;
    /**
     * Shared by all instances; once set, later buildSSLContext calls keep it, whatever protocol
     * they ask for.
     */
    private static SSLContext _sslContext = null;
    private Socket _sock = null;
    private boolean _active = false;
    private String _ip = null;
    private int _port = -1;

    private JSC_Endpoint _epoint = null;

    protected JSC_TlsListener(String ip, int port, JSC_Endpoint oCaller) {

        _ip = ip;
        _port = port;
        _epoint = oCaller;
    }

    /****************************** Static Class Methods *********************************/

    protected static void buildHTTPSContext() {
        // Does nothing until the context exists, and installs the factory at most once.
        if(!_httpsMode && _sslContext!=null) {
          HttpsURLConnection.setDefaultSSLSocketFactory(_sslContext.getSocketFactory());
          _httpsMode = true;
        }
    }

    protected static void buildSSLContext(String algoType) {
      if ( _sslContext == null ) {
        try {
            // default trust managers: server certificates are checked against the trusted CAs
            _sslContext = SSLContext.getInstance(algoType);
            // Null managers select the installed providers' defaults; a failure leaves the context
            // null.
            _sslContext.init(null, null, new SecureRandom());

        } catch (Exception ee) {
        }
      }
    }

/****************************** Public Class Methods *********************************/

    public Socket createSSLSocket(String ip, int port) throws Exception {
        Socket s = null;
        if ( _sslContext != null ) {
          // Connects at once; the HTTPS identification algorithm makes the handshake check that
          // the certificate matches the host name. Returns null when no context could be built.
          SSLSocket ssl = (SSLSocket) _sslContext.getSocketFactory().createSocket(ip, port);
          SSLParameters params = ssl.getSSLParameters();
          params.setEndpointIdentificationAlgorithm("HTTPS");
          ssl.setSSLParameters(params);
          s = ssl;
        }
        return s;
    }

/****************************** Protected Class Methods *********************************/

    protected Socket getSocket() { return _sock; }

    @Override
    public void run() {

        byte[] buffer = new byte[3501];
        int cntbytes = -1;

        try {
            // TLSv1.2 is requested only when no context exists yet.
            buildSSLContext("TLSv1.2");
            _sock = createSSLSocket(_ip, _port);
            // The endpoint receives the socket before any data is read; the handshake itself runs
            // on the first read.
            _epoint.setTcpLocalSock(_sock);
        } catch (Exception ee) {
            _epoint.getMain().flog("JSC_TlsListener exception on createSSLSocket e=" + ee);
            ((JSC_SipCallBack)_epoint.getMain().getCallbackObject()).processClientCallBack(JSC_Main.EVT_LOG, "Create TLS Socket failed: " + ee, null);
            return;
        }

        if (_epoint.getIpTos() > 0 && _epoint.getIpTos()<255) {
            try {
                _sock.setTrafficClass(_epoint.getIpTos());
            } catch (Exception et) {
                _epoint.getMain().flog("JSC_TlsListener exception on setTrafficClass " + _epoint.getIpTos() + " err=" + et);
            }
        }
        InputStream is = null;
        String remoteAddress = null;
        int remotePort = -1;
        try {
            _sock.setReuseAddress(true);
            is = _sock.getInputStream();
            remoteAddress = _sock.getInetAddress().getHostAddress();
            remotePort = _sock.getPort();
        } catch (Exception ee) {
            return;
        }

        _active = true;

        while (_active) {
            try {
                cntbytes = is.read(buffer);
                if (cntbytes < 0) {
                    // End of stream closes the socket and leaves the loop.
                    stopMe();
                    break; // exit from the while loop
                }
                if (_epoint != null) {
                    if (cntbytes > 0) {
                        _epoint.processReceivedStream(buffer, cntbytes, remoteAddress, remotePort);
                    }
                }
            } catch(Exception et) {
                // a read failure ends the listener
                _active = false;
            }
        }
    }

    protected void stopMe() {

        _active = false;
        try {
            // The null check covers a thread whose socket creation failed; close errors are logged
            // and reported to the callback.
            if(_sock!=null) _sock.close();
        } catch (Exception ee) {
            _epoint.getMain().flog("JSC_TlsListener exception on stopMe e=" + ee);
            ((JSC_SipCallBack)_epoint.getMain().getCallbackObject()).processClientCallBack(JSC_Main.EVT_LOG, "JSC_TlsListener exception on stopMe: " + ee, null);
        }
    }
}
