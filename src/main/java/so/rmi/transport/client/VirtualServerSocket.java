package so.rmi.transport.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import so.rmi.transport.ThreadPool;

/**
 * Server socket bound to a real local port. accept() returns both the connections made to that
 * port and the sockets that the transport hands in for it (addSocket).
 */
public class VirtualServerSocket extends ServerSocket
{
    /**
     * Put in the queue when the socket closes, so that a waiting accept() ends.
     */
    private static final Socket CLOSED = new Socket();

    private final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<Socket>();
    private boolean acceptor = false;

    public VirtualServerSocket(int port) throws IOException
    {
        super(port);
    }

    void addSocket(InetAddress address, int port, Socket socket)
    {
        accepted.add(new VirtualSocket(port, socket));
    }

    @Override
    public Socket accept() throws IOException
    {
        startAcceptor();
        final Socket socket;
        try {
            socket = accepted.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (socket == CLOSED) {
            accepted.add(CLOSED);
            throw new SocketException("Socket is closed");
        }
        return socket;
    }

    private synchronized void startAcceptor()
    {
        if (acceptor) return;
        acceptor = true;
        ThreadPool.startThread(5, new Runnable() {
            @Override
            public void run()
            {
                try {
                    for (;;) {
                        accepted.add(VirtualServerSocket.super.accept());
                    }
                } catch (IOException e) {
                    accepted.add(CLOSED);
                }
            }
        });
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        accepted.add(CLOSED);
    }
}
