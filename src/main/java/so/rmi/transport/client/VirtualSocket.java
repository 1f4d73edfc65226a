/*
 * Presents an existing connected socket under a separate port number, delegating addresses, socket
 * options, shutdown and close to that wrapped socket. Input and output streams are built lazily on
 * first request and cached, optionally wrapped in speed-limited streams when STL reports speed
 * limiting, then wrapped in monitoring streams. The monitoring layer reports every byte read or
 * written to the shared DataTransferRegistry. Reads can also use a per-thread timeout taken from
 * the thread's Context, which temporarily overrides the wrapped socket's timeout.
 */
package so.rmi.transport.client;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

import so.rmi.transport.STL;
import so.util.Context;

public class VirtualSocket extends Socket {

	/**
	 * Shared by every instance so each socket gets a distinct sequential name, starting at 1.
	 */
	private static final AtomicInteger COUNT_SOCKETS = new AtomicInteger(0);

	private final int port;
	private final Socket remoteSocket;
	/**
	 * Used only as a label in log output and speed-limited stream names.
	 */
	private final int name = COUNT_SOCKETS.incrementAndGet();

	VirtualSocket(int port, Socket remoteSocket) {
		this.port = port;
		this.remoteSocket = remoteSocket;
		if (STL.isSpeedLimited())
			System.out.println("<soket " + name + "> - port:" + port + " remoteSocket " + remoteSocket);
	}

	public InetAddress getInetAddress() {
		return remoteSocket.getInetAddress();
	}

	public InetAddress getLocalAddress() {
		return remoteSocket.getLocalAddress();
	}

	/**
	 * Returns the port given to the constructor, not the wrapped socket's port, while addresses
	 * and local port still come from the wrapped socket.
	 */
	public int getPort() {
		return port;
	}

	public int getLocalPort() {
		return remoteSocket.getLocalPort();
	}

	private InputStream ins = null;
	private OutputStream outs;

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		// Builds the wrapper chain once and caches it; synchronization makes concurrent first
		// callers share one instance. The monitor is outermost, so it counts bytes as the caller
		// sees them.
		if (ins == null) {
			InputStream in = remoteSocket.getInputStream();
			if (STL.isSpeedLimited()) {
				in = new LimitedSpeedInputStreem(in, "socket " + name);
			}
			ins = new MonitoredInputStream(in);
		}
		return ins;
	}

	@Override
	public synchronized OutputStream getOutputStream() throws IOException {
		if (outs == null) {
			OutputStream out = remoteSocket.getOutputStream();
			if (STL.isSpeedLimited()) {
				out = new LimitedSpeedOutputStreem(out, "socket " + name);
			}
			outs = new MonitoredOutputStream(out);
		}
		return outs;
	}

	/**
	 * Counts received bytes and applies a per-thread read timeout taken from
	 * the thread context, restoring the socket's own timeout afterwards.
	 */
	private class MonitoredInputStream extends FilterInputStream {
		public MonitoredInputStream(InputStream stream) {
			super(stream);
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			Context ctx = Context.getThreadContext();
			Integer tout = (Integer) ctx.get("SO.KTL.SoTimeout", Integer.class);
			int soTimeout = 0;
			// A missing, zero or negative context value means no override, and tout is nulled so
			// the finally block leaves the socket timeout untouched.
			if (tout != null && tout.intValue() > 0) {
				// The socket timeout is shared by all threads, so the previous value is saved here
				// and restored in finally. The synchronized read keeps another thread's read from
				// starting while the override is in place.
				soTimeout = remoteSocket.getSoTimeout();
				remoteSocket.setSoTimeout(tout.intValue());
			} else
				tout = null;
			try {
				int retValue = in.read(b, off, len);
				// The raw return value is reported, so end of stream reports -1.
				DataTransferRegistry.getInstance().recievedBytes(retValue);
				return retValue;
			} finally {
				if (tout != null) {
					remoteSocket.setSoTimeout(soTimeout);
				}
			}
		}

		@Override
		public synchronized int read() throws IOException {
			Context ctx = Context.getThreadContext();
			Integer tout = (Integer) ctx.get("SO.KTL.SoTimeout", Integer.class);
			int soTimeout = 0;
			if (tout != null && tout.intValue() > 0) {
				soTimeout = remoteSocket.getSoTimeout();
				remoteSocket.setSoTimeout(tout.intValue());
			} else
				tout = null;
			try {
				int res = in.read();

				// Converts the returned byte into a count: res 65 gives 1, while res -1 at end of
				// stream stays -1.
				int toRead = (res != -1) ? 1 : res;

				DataTransferRegistry.getInstance().recievedBytes(toRead);
				return res;
			} finally {
				if (tout != null) {
					remoteSocket.setSoTimeout(soTimeout);
				}
			}
		}
	}

	/**
	 * Static and tied to no socket, it only counts bytes and applies no timeout.
	 */
	private static class MonitoredOutputStream extends FilterOutputStream {
		public MonitoredOutputStream(OutputStream stream) {
			super(stream);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// Counts only after the write returns, so a write that throws is not recorded.
			DataTransferRegistry.getInstance().sentBytes(len);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			DataTransferRegistry.getInstance().sentBytes(1);
		}
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		remoteSocket.setTcpNoDelay(on);
	}

	public boolean getTcpNoDelay() throws SocketException {
		return remoteSocket.getTcpNoDelay();
	}

	public void setSoLinger(boolean on, int linger) throws SocketException {
		remoteSocket.setSoLinger(on, linger);
	}

	public int getSoLinger() throws SocketException {
		return remoteSocket.getSoLinger();
	}

	/**
	 * Sets the value that MonitoredInputStream saves and restores around reads that use a
	 * per-thread timeout.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		remoteSocket.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return remoteSocket.getSoTimeout();
	}

	public void setSendBufferSize(int size) throws SocketException {
		remoteSocket.setSendBufferSize(size);
	}

	public int getSendBufferSize() throws SocketException {
		return remoteSocket.getSendBufferSize();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		remoteSocket.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return remoteSocket.getReceiveBufferSize();
	}

	public void setKeepAlive(boolean on) throws SocketException {
		remoteSocket.setKeepAlive(on);
	}

	public boolean getKeepAlive() throws SocketException {
		return remoteSocket.getKeepAlive();
	}

	/**
	 * Closes only the wrapped socket; the cached stream wrappers are not closed separately.
	 */
	public void close() throws IOException {
		remoteSocket.close();
	}

	public void shutdownInput() throws IOException {
		remoteSocket.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		remoteSocket.shutdownOutput();
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		remoteSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

}
