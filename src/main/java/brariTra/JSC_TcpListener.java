/*
 * Opens an outbound TCP connection to the given host and port on its own thread and feeds each
 * chunk read from it to the endpoint. The socket is registered with the endpoint before
 * connecting, and a TOS value is applied when one is set. Reading continues until the peer closes,
 * a read fails or stopMe() closes the socket.
 */
package brariTra;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class JSC_TcpListener extends Thread {

    private Socket _sock = null;
    private boolean _active = false;
    private String _ip = null;
    private int _port = -1;
    private JSC_Endpoint _epoint = null;

    /****************************** Class Constructor **********************************/

    protected JSC_TcpListener(String ip, int port, JSC_Endpoint oCaller) {

        _ip = ip;
        _port = port;
        _epoint = oCaller;

    }

    @Override
    public void run() {

        // Reused for every read, so only the first cntbytes bytes are valid in each call to the
        // endpoint.
        byte[] buffer = new byte[3501];
        int cntbytes = -1;

        _sock = new Socket();
        _epoint.setTcpLocalSock(_sock);

        // Only values 1 to 254 are applied; a failure is logged and the connection still proceeds.
        if(_epoint.getIpTos()>0 && _epoint.getIpTos()<255) {
          try{
            _sock.setTrafficClass(_epoint.getIpTos());
          }catch(Exception et){
            _epoint.getMain().flog("JSC_TCPListener exception on setTrafficClass " + _epoint.getIpTos() + " err=" + et);
          }
        }

        InputStream is = null;
        String remoteAddress = null;
        int remotePort = -1;
        try {
            InetAddress iadr = InetAddress.getByName(_ip);
            InetSocketAddress isocket = new InetSocketAddress(iadr, _port);
            _sock.setReuseAddress(true);
            // Waits at most 3000 ms for the connection; any failure in this block is logged,
            // reported to the callback and ends the thread.
            _sock.connect(isocket, 3000);
            is = _sock.getInputStream();
            remoteAddress = _sock.getInetAddress().getHostAddress();
            remotePort = _sock.getPort();
        } catch (Exception ee) {
            _epoint.getMain().flog("JSC_TcpListener exception on createSSLSocket e=" + ee);
            ((JSC_SipCallBack)_epoint.getMain().getCallbackObject()).processClientCallBack(JSC_Main.EVT_LOG, "Create TCP Socket failed: " + ee, null);
            return;
        }

        _active = true;
        while(_active) {
            try {
                cntbytes = is.read(buffer);
                if (cntbytes < 0) {
                    // connection closed by the remote side
                    stopMe();
                    break;
                }
                if(_epoint != null) {
                  if(cntbytes > 0) {
                      _epoint.processReceivedStream(buffer, cntbytes, remoteAddress, remotePort);
                  }
                }
            } catch (Exception ee) {
                // a read failure ends the listener
                _active = false;
            }
        }
    }

    /**
     * Closing the socket from another thread also unblocks a pending read, which then throws and
     * ends the loop.
     */
    protected void stopMe() {
        _active = false;
        try {
            _sock.close();
        } catch (IOException e) {
        }
    }
}
