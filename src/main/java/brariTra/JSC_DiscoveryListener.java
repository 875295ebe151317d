/*
 * Runs a thread that receives multicast datagrams on a given socket. Each datagram is passed to
 * JSC_Endpoint.processReceivedPaquet along with the sender's address and port. The loop ends when
 * stopMe clears the flag and closes the socket.
 */
package brariTra;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class JSC_DiscoveryListener extends Thread 
{
    private MulticastSocket _sock    = null;
    private boolean         _active  = false;
    private JSC_Endpoint    _epoint  = null;
    
    protected JSC_DiscoveryListener( MulticastSocket sock, JSC_Endpoint epoint )
    {
        _sock    = sock;
        _epoint  = epoint;
    }
    
    @Override
    public void run() 
    { 
        _active = true;
        // One 2048-byte buffer is reused for every datagram, and larger datagrams are truncated. A
        // callee that keeps bytes must copy them before the next receive overwrites them.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
        
        while( _active )
        {
            // receive shrinks the packet length to the size of the last datagram, so the length is
            // reset on each pass.
            packet.setLength( buffer.length );
            
            try
            {
                _sock.receive( packet );
                
                if ( _epoint != null )
                {
                    _epoint.processReceivedPaquet( 
                            buffer, packet.getLength(),
                            packet.getAddress().getHostAddress(), packet.getPort() );
                }
            }
            catch ( Exception ex )
            {
                // any receive or processing error ends the listener
                _active = false;
            }
        }
    }
    
    protected void stopMe()
    {
        _active = false;
        // Closing the socket makes a blocked receive throw, and the run loop catches that and
        // exits.
        _sock.close();
    }
}
