/*
 * Checks that VirtualSocket's input stream takes its read timeout from the thread context key
 * "SO.KTL.SoTimeout" and leaves the wrapped socket's own timeout unchanged. It also checks that
 * bytes read and written through the stream are added to DataTransferRegistry's totals.
 */
package so.rmi.transport.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

import so.util.Context;

class VirtualSocketTest
{
    @Test
    void readHonoursTheThreadTimeoutAndCountsTraffic() throws Exception
    {
        // The listener is on an ephemeral loopback port, and peer is the far end of remote.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket remote = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            remote.setSoTimeout(5000);
            final VirtualSocket socket = new VirtualSocket(server.getLocalPort(), remote);
            final InputStream in = socket.getInputStream();
            final DataTransferRegistry registry = DataTransferRegistry.getInstance();

            Context.getThreadContext().put("SO.KTL.SoTimeout", 200);
            final long start = System.nanoTime();
            // Nothing has been sent yet, so the read can only end by timing out. Ending well under
            // 4 s shows that the 200 ms context value applied, not the socket's 5000 ms.
            assertThrows(SocketTimeoutException.class, () -> in.read(new byte[4], 0, 4));
            assertEquals(true, System.nanoTime() - start < 4_000_000_000L);
            assertEquals(5000, remote.getSoTimeout());

            // The registry totals are shared, so the test compares differences from these
            // readings.
            final long received = registry.getReceivedBytes();
            final long sent = registry.getSentBytes();
            peer.getOutputStream().write(new byte[] {1, 2, 3});
            assertEquals(3, in.readNBytes(3).length);
            socket.getOutputStream().write(new byte[] {4, 5});
            peer.shutdownOutput();
            assertEquals(-1, in.read());
            assertEquals(received + 3, registry.getReceivedBytes());
            assertEquals(sent + 2, registry.getSentBytes());
            // Clears the key so that later code on this thread does not inherit the 200 ms
            // timeout.
            Context.getThreadContext().put("SO.KTL.SoTimeout", null);
        }
    }
}
