/*
 * Holds one TCP connection to the server's signalling port and lazily wraps its streams in
 * byte-counting streams that feed the KTLStat totals. The client transport writes opcodes through
 * the shared output stream and reads replies through the shared input stream, and shutdown sends
 * opcode 17. When the transport finds the link dead, reset closes everything and dials the same
 * host and port again. After a failed reset both stream getters throw InterruptedIOException until
 * a later reset succeeds.
 */
package so.rmi.transport.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.STL;

public class ClientSignallingChannel {
    private Socket socket;
    private final String host;
    private final int port;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Server-assigned channel id, read during the handshake and sent whenever a data socket is
     * opened.
     */
    private long id;


    public ClientSignallingChannel(String host, int port) throws IOException 
    {
        this.host = host;
        this.port = port;
        this.socket = new Socket(host, port);
        KTLStat.getInstance().addSignalingChannel();
    }
     
    public synchronized DataInputStream getInputStream() throws IOException 
    {
        // Built once per socket and shared by all callers, so writers lock on the returned stream
        // to keep an opcode and its arguments together.
        if (in == null) {
            if (socket == null) {
                throw new InterruptedIOException();
            } else {
                in = new DataInputStream(new CountableInputStream(socket.getInputStream(), 
                        KTLStat.getInstance().scReceived));
            }
        }
        return in;
    }

    public synchronized DataOutputStream getOutputStream() throws IOException 
    {
        if (out == null) {
            if (socket == null) {
                throw new InterruptedIOException();
            } else {
                out = new DataOutputStream(new CountableOutputStream(socket.getOutputStream(), 
                                KTLStat.getInstance().scSent));
            }
        }
        return out;
    } 
  
    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    void setId(long id) 
    {
        this.id = id;
    }

    long getId() 
    {
        return id;
    }
    
    void shutdown()
    {
       if (socket != null) {
            try {
                DataOutputStream out = getOutputStream();
                synchronized (out) {
                    if (STL.logLevel >= 20) {
                        STL.sndLog(17);
                    }
                    /* channel shutdown opcode */
                    out.writeInt(17);
                    out.flush();
                }
            } catch (IOException ex) {
                Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
            }
        }
    }

    boolean check(final ClientTransport transport)
    {
        // A null socket means the last reset could not reconnect, so the channel counts as down
        // without pinging.
        return socket != null && transport.ping();
    }

    synchronized boolean reset()
    {
        try {
            if (in != null) in.close();
        } catch (IOException ex) {
            Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
        }
        try {
            if (out != null) out.close();
        } catch (IOException ex) {
            Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
        }
        final KTLStat stat = KTLStat.getInstance();
        try {
            // The statistics count is decremented only for an existing socket, matching the
            // increment made when that socket was opened.
            if (socket != null) {
                stat.removeSignalingChannel();
                socket.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(ClientSignallingChannel.class.getName()).log(Level.FINEST, null, ex);
        }
        in = null;
        out = null;
        socket = null;
        try {
            socket = new Socket(host, port);
            stat.addSignalingChannel();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

}
