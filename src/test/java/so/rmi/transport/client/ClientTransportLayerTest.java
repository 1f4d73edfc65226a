/*
 * Drives ClientTransportLayer over loopback against a TransportServerStub, whose log text is the
 * main evidence of what crossed the wire. Before each test, a base port is found with base+1 and
 * base+2 also free, a stub is started there, and an echo server is opened on an ephemeral port;
 * both are closed afterwards. KTLStat is one singleton for the whole JVM, so the tests assert only
 * counter differences. Outcomes that arrive asynchronously are polled with await.
 */
package so.rmi.transport.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import so.rmi.transport.CallbackInfo;
import so.rmi.transport.Handler;
import so.rmi.transport.PartInputStream;
import so.rmi.transport.STL;
import so.rmi.transport.stub.TransportServerStub;

/**
 * What the library does, through ClientTransportLayer as an RMI client uses it, against the
 * transport-server stand-in on loopback.
 */
class ClientTransportLayerTest
{
    /**
     * A first reply int that the layer accepts and answers with the refusal message; any other
     * value yields "Unsupported protocol".
     */
    private static final int MAGIC = 1196705568;
    /**
     * The wild card each stub starts with. Restarting with WILD_CARD + 1 leads to the rejection
     * checked in keepAliveAndReconnect.
     */
    private static final int WILD_CARD = 4242;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String HOST = LOOPBACK.getHostAddress();

    /**
     * Shared across all tests and the layers they leave behind; read only as before/after deltas.
     */
    private final KTLStat stat = KTLStat.getInstance();
    private int base;
    private TransportServerStub stub;
    private ByteArrayOutputStream stubLog;
    private ServerSocket echo;

    @BeforeEach
    void startStub() throws Exception
    {
        base = freeBase();
        startStub(WILD_CARD);
        echo = new ServerSocket(0, 50, LOOPBACK);
        // The daemon accept loop ends when stopStub closes echo. Each connection gets a thread
        // that copies input back to output until the peer closes.
        final Thread thread = new Thread(() -> {
            try {
                for (;;) {
                    final Socket socket = echo.accept();
                    new Thread(() -> {
                        try (socket) {
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException e) {
                            /* peer gone */
                        }
                    }).start();
                }
            } catch (IOException e) {
                /* closed */
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** a free port whose next two ports are free too */
    private static int freeBase() throws IOException
    {
        // Retries until the port the OS picks has both following ports free. For 65534, port + 2
        // exceeds 65535 and ServerSocket throws IllegalArgumentException, hence that catch.
        for (;;) {
            try (ServerSocket first = new ServerSocket(0, 1, LOOPBACK)) {
                final int port = first.getLocalPort();
                try (ServerSocket second = new ServerSocket(port + 1, 1, LOOPBACK);
                        ServerSocket third = new ServerSocket(port + 2, 1, LOOPBACK)) {
                    return port;
                } catch (IOException | IllegalArgumentException e) {
                    /* taken: try another */
                }
            }
        }
    }

    private static long listenerThreads()
    {
        // Counts live threads named so.rmi.transport-9, the name ThreadPool gives tasks started at
        // priority 9.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("so.rmi.transport-9")).count();
    }

    private void startStub(int wildCard) throws IOException
    {
        stubLog = new ByteArrayOutputStream();
        // Autoflush makes log lines reach stubLog at once. A fresh buffer per start means stubSaid
        // sees only the current stub.
        stub = new TransportServerStub(base, wildCard, new PrintStream(stubLog, true));
    }

    @AfterEach
    void stopStub() throws IOException
    {
        stub.close();
        echo.close();
    }

    private boolean stubSaid(String text)
    {
        return stubLog.toString().contains(text);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 50 ms and fails after 60 s, naming what was awaited.
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Each readLine wraps a new BufferedReader, which may read past the first line, so each socket
     * should carry only one echoed line per call.
     */
    private static String roundTrip(Socket socket, String line) throws IOException
    {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
        return readLine(socket);
    }

    private static String readLine(Socket socket) throws IOException
    {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
    }

    @Test
    void connect() throws Exception
    {
        final int channels = stat.getCurrentSignallingChannels();
        // Constructing one layer must add exactly one open signalling channel.
        new ClientTransportLayer(HOST, base);
        assertTrue(stubSaid("callback port " + CallbackInfo.getPort() + " confirmed"), stubLog.toString());
        assertEquals(channels + 1, stat.getCurrentSignallingChannels());

        /* a server that refuses (opcode 3), then one that speaks another protocol */
        for (int magic : new int[] {MAGIC, 0x4a524d49}) {
            // First with MAGIC, which gives the refusal message, then with another value, which
            // gives "Unsupported protocol".
            try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
                final Thread refuser = new Thread(() -> {
                    try (Socket socket = server.accept()) {
                        final DataInputStream in = new DataInputStream(socket.getInputStream());
                        // Discards the client's first 18 bytes and one framed part without looking
                        // at them, then replies.
                        in.readFully(new byte[18]);
                        new PartInputStream(in).close();
                        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.writeInt(magic);
                        out.writeInt(3);
                        out.flush();
                        // Blocks until the client sends or closes, so the socket stays open until
                        // the reply has been read.
                        in.read();
                    } catch (IOException e) {
                        /* client gone */
                    }
                });
                refuser.start();
                final IOException e = assertThrows(IOException.class,
                        () -> new ClientTransportLayer().establishSignallingChannel(HOST, server.getLocalPort()));
                assertEquals(magic == MAGIC ? "Refuse to initialize signalling channel" : "Unsupported protocol", e.getMessage());
            }
        }
    }

    @Test
    void protocolLog() throws Exception
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Level 20 makes the handshake log each opcode to System.out, captured here. The level is
        // restored in finally because STL.logLevel is a static shared with later tests.
        STL.logLevel = 20;
        try {
            new ClientTransportLayer(HOST, base);
        } finally {
            STL.logLevel = 0;
            System.setOut(out);
        }
        // Only the presence of each opcode line is checked, not their order.
        for (String line : new String[] {"send opcode 0", "received opcode 4", "send opcode 9", "received opcode 12", "send opcode 11"}) {
            assertTrue(printed.toString().contains(line), line);
        }
    }

    @Test
    void outgoing() throws Exception
    {
        final ClientTransportLayer ctl = new ClientTransportLayer(HOST, base);
        final int sockets = stat.getRmiTotalSocket();
        final long sent = stat.getRmiSent();
        // An address string goes through the transport: the stub logs a data connection on base,
        // and the socket and byte counters rise.
        try (Socket socket = ctl.createSocket(HOST, echo.getLocalPort())) {
            assertEquals("through the transport", roundTrip(socket, "through the transport"));
        }
        assertTrue(stubSaid("data connection on " + base + " to port " + echo.getLocalPort()));
        assertEquals(sockets + 1, stat.getRmiTotalSocket());
        assertTrue(stat.getRmiSent() > sent && stat.getRmiReceived() > 0);

        final int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
            // The probe is closed right away, so this port is very likely closed, and the
            // transport must report the failed connect as IOException.
            closedPort = probe.getLocalPort();
        }
        assertThrows(IOException.class, () -> ctl.createSocket(HOST, closedPort));

        final int direct = stat.getRmiTotalDirectSocket();
        // The name "localhost" instead of the address makes the layer connect directly, which the
        // direct counter shows.
        try (Socket socket = ctl.createSocket("localhost", echo.getLocalPort())) {
            assertEquals("direct", roundTrip(socket, "direct"));
        }
        assertEquals(direct + 1, stat.getRmiTotalDirectSocket());

        /* one RMI call through the transport */
        final int registryPort;
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
            registryPort = probe.getLocalPort();
        }
        // A real registry bound into itself gives list() one known name. Passing ctl as the client
        // factory routes the call through the stub.
        final Registry registry = LocateRegistry.createRegistry(registryPort);
        try {
            registry.bind("registry", registry);
            assertArrayEquals(new String[] {"registry"}, LocateRegistry.getRegistry(HOST, registryPort, ctl).list());
            assertTrue(stubSaid("to port " + registryPort));
        } finally {
            // Forced unexport frees the port and the RMI threads for later tests.
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    @Test
    void incoming() throws Exception
    {
        final ClientTransportLayer ctl = new ClientTransportLayer(HOST, base);
        final int port = CallbackInfo.getPort();
        // The callback port must be bound exactly. The stub learns of it asynchronously, hence the
        // await.
        try (ServerSocket server = ctl.createServerSocket(port)) {
            assertEquals(port, server.getLocalPort());
            await("registration of port " + port, () -> stubSaid("listens on port " + port));

            try (Socket caller = new Socket(LOOPBACK, base + 2)) {
                // A caller on base+2 names the target port in its first line; the rest of the
                // stream reaches accept() as a VirtualSocket.
                caller.getOutputStream().write(("port " + port + "\nfrom the server side\n").getBytes(StandardCharsets.US_ASCII));
                try (Socket accepted = server.accept()) {
                    assertTrue(accepted instanceof VirtualSocket);
                    assertEquals("from the server side", readLine(accepted));
                    accepted.getOutputStream().write("from the client\n".getBytes(StandardCharsets.US_ASCII));
                    assertEquals("from the client", readLine(caller));
                }
            }

            /* a local caller of that port goes straight to it */
            final int direct = stat.getRmiTotalDirectSocket();
            // A local connect to the callback port bypasses the relay: the accepted socket's
            // remote port equals the client's local port.
            try (Socket socket = ctl.createSocket(HOST, port); Socket accepted = server.accept()) {
                assertEquals(direct + 1, stat.getRmiTotalDirectSocket());
                assertEquals(socket.getLocalPort(), accepted.getPort());
            }
        }
    }

    @Test
    void factories() throws Exception
    {
        final ClientTransportLayer ctl = new ClientTransportLayer(HOST, base);
        ctl.setSupportRMIFactory();
        try (Socket socket = ctl.createSocket(HOST, echo.getLocalPort())) {
            assertEquals("via the factory port", roundTrip(socket, "via the factory port"));
        }
        // After setSupportRMIFactory, data connections arrive on base+1.
        assertTrue(stubSaid("data connection on " + (base + 1) + " to port " + echo.getLocalPort()), stubLog.toString());
    }

    @Test
    void keepAliveAndReconnect() throws Exception
    {
        final CountDownLatch rejected = new CountDownLatch(1);
        // The handler is static and stays installed for later tests; it counts down once on
        // rejection.
        ClientTransportLayer.setRejectHandler(rejected::countDown);
        final int received = stat.getReceivedPings();
        final long listeners = listenerThreads();
        final ClientTransportLayer ctl = new ClientTransportLayer(HOST, base);
        /* a transport to another server, with another wild card, in the same process */
        final int otherBase = freeBase();
        // A second layer to another stub with its own wild card must keep its listener when the
        // first one is rejected.
        final TransportServerStub other = new TransportServerStub(otherBase, WILD_CARD + 7, new PrintStream(OutputStream.nullOutputStream()));
        new ClientTransportLayer(HOST, otherBase);
        // Keep-alive runs in both directions: the client both sends and answers pings.
        await("the client's ping", () -> stat.getReceivedPings() > received && stat.getSentPings() > 0);
        await("the server's ping", () -> stubSaid("answered ping"));

        stub.close();
        // Same base and wild card: the layer must re-initialise and register its port again. The
        // await retries sockets until the new channel carries one.
        startStub(WILD_CARD);
        await("re-initialisation", () -> stubSaid("re-initialised") && stubSaid("listens on port"));
        await("a socket through the new channel", () -> {
            try (Socket socket = ctl.createSocket(HOST, echo.getLocalPort())) {
                return "again".equals(roundTrip(socket, "again"));
            } catch (IOException e) {
                return false;
            }
        });

        stub.close();
        // A changed wild card makes the new stub reject the client with opcode 19, which fires the
        // reject handler.
        startStub(WILD_CARD + 1);
        // Afterwards, at most one listener beyond the starting count remains, namely the other
        // layer's.
        assertTrue(rejected.await(60, TimeUnit.SECONDS));
        assertTrue(stubSaid("rejected (opcode 19)"));
        /* the rejected transport's listener ends */
        await("the listener's end", () -> listenerThreads() <= listeners + 1);
        other.close();
    }

    @Test
    void wildCards() throws Exception
    {
        final ClientTransportLayer ctl = new ClientTransportLayer(HOST, base);
        // Capacity 1 holds the single expected outcome: the line read, the exception text, or
        // "rejected".
        final BlockingQueue<String> arrived = new ArrayBlockingQueue<String>(1);
        ctl.addWildCard(77, new Handler() {
            @Override
            public void run(Socket socket)
            {
                try (socket) {
                    arrived.add(readLine(socket));
                } catch (IOException e) {
                    arrived.add(e.toString());
                }
            }

            @Override
            public void reject()
            {
                arrived.add("rejected");
            }
        });
        try (Socket caller = new Socket(LOOPBACK, base + 2)) {
            // The caller asks for wild card 77 on base+2, and the handler must read the second
            // line.
            caller.getOutputStream().write("wildcard 77\npaired\n".getBytes(StandardCharsets.US_ASCII));
            // poll returns null on timeout, so the test fails instead of hanging.
            assertEquals("paired", arrived.poll(30, TimeUnit.SECONDS));
        }
    }
}
