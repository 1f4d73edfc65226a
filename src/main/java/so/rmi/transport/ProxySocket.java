/*
 * Socket subclass that forwards streams, addresses, ports, options, shutdown and close to the
 * socket it wraps. Code that holds it as a plain Socket therefore works on the wrapped connection.
 * Methods not overridden here act on the superclass's own socket. That socket comes from the
 * implicit no-argument Socket constructor and is never connected. Any new Socket method that
 * callers rely on must be forwarded in the same way.
 */
package so.rmi.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket that hands everything to the socket it wraps.
 */
public class ProxySocket extends Socket
{
    /**
     * Owns the real connection; every override reads or changes only this socket.
     */
    private final Socket socket;

    /**
     * There is no null check, so a null socket makes each forwarding method throw
     * NullPointerException.
     */
    public ProxySocket(Socket socket)
    {
        this.socket = socket;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // The wrapped socket's own streams are returned, so bytes go straight to the real
        // connection with nothing in between.
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    @Override
    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort()
    {
        return socket.getPort();
    }

    @Override
    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException
    {
        socket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException
    {
        return socket.getSoLinger();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException
    {
        socket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException
    {
        return socket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException
    {
        socket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException
    {
        return socket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
        socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException
    {
        return socket.getKeepAlive();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    {
        socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public void shutdownInput() throws IOException
    {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException
    {
        socket.shutdownOutput();
    }

    /**
     * Closes the wrapped socket and thereby its streams. isClosed below reports the wrapped
     * socket's state, not the superclass's.
     */
    @Override
    public void close() throws IOException
    {
        socket.close();
    }

    @Override
    public boolean isClosed()
    {
        return socket.isClosed();
    }
}
