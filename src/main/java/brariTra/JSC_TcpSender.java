/*
 * Writes one byte array to the given socket's output stream on a separate thread and drops any
 * write error without reporting it.
 */
package brariTra;

import java.io.OutputStream;
import java.net.Socket;

public class JSC_TcpSender extends Thread {

    private Socket _sock = null;
    private byte[] _b = null;
    
    protected JSC_TcpSender(Socket sock, byte[] b) {

        _sock = sock;
        _b = b;
    }

    @Override
    public void run() {

try{
        OutputStream os = _sock.getOutputStream();
        os.write(_b);
} catch(Exception et) {
}

        return;
    }
}
