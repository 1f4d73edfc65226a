/*
 * Stand-in for the transport server, which is not in this repository. It speaks the server's side
 * of the protocol that ClientTransport, ClientSignallingChannel and ClientTransportLayer use, does
 * the relaying for real, and holds only what the client's code needs. It prints one line an event.
 *
 * Ports: base - signalling channels and data connections; base + 1 - the same data connections,
 * listed to the client as its socket factory (opcode 14); base + 2 - the server side's own
 * connections to the client: the caller sends one line, "port P" or "wildcard N", then its data.
 */
package so.rmi.transport.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import so.rmi.transport.PartInputStream;
import so.rmi.transport.PartOutputStream;
import so.rmi.transport.SupportSockFactContainer;

public class TransportServerStub implements Closeable
{
    static final int MAGIC = 1196705568;
    private static final long PING_PERIOD = 5000L;

    private final int basePort;
    private final int wildCard;
    private final PrintStream log;
    private final ServerSocket[] servers = new ServerSocket[3];
    private final Thread[] acceptors = new Thread[3];
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Map<Long, Channel> channels = new ConcurrentHashMap<Long, Channel>();
    /** callback ports confirmed to a channel (opcode 11) */
    private final Map<Integer, Channel> callbackPorts = new ConcurrentHashMap<Integer, Channel>();
    /** ports a channel listens on (opcode 8) */
    private final Map<Integer, Channel> listeners = new ConcurrentHashMap<Integer, Channel>();
    /** server-side callers waiting for the client's connection, by "port P" or "wildcard N" */
    private final Map<String, Socket> waiting = new ConcurrentHashMap<String, Socket>();
    private final AtomicLong channelIds = new AtomicLong();
    private volatile boolean stopped = false;

    public TransportServerStub(int basePort, int wildCard, PrintStream log) throws IOException
    {
        this.basePort = basePort;
        this.wildCard = wildCard;
        this.log = log;
        try {
            for (int i = 0; i < servers.length; i++) {
                servers[i] = new ServerSocket(basePort + i, 50, InetAddress.getLoopbackAddress());
            }
        } catch (IOException | IllegalArgumentException e) {
            close();
            throw e;
        }
        for (int i = 0; i < servers.length; i++) {
            final ServerSocket server = servers[i];
            final boolean serverSide = i == 2;
            acceptors[i] = start("accept " + server.getLocalPort(), () -> acceptLoop(server, serverSide));
        }
        start("ping", this::pingLoop);
        log.println("stub: transport server on " + basePort + ", factory port " + (basePort + 1)
                + ", server-side port " + (basePort + 2) + ", wild card " + wildCard);
    }

    public static void main(String[] args) throws Exception
    {
        final int wildCard = args.length > 1 ? Integer.parseInt(args[1]) : new Random().nextInt(Integer.MAX_VALUE);
        new TransportServerStub(Integer.parseInt(args[0]), wildCard, System.out);
        Thread.currentThread().join();
    }

    private static Thread start(String name, Runnable task)
    {
        final Thread thread = new Thread(task, "stub " + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void acceptLoop(ServerSocket server, boolean serverSide)
    {
        while (!stopped) {
            try {
                final Socket socket = server.accept();
                open.add(socket);
                if (stopped) {
                    /* a closed ServerSocket accepts until this thread leaves accept(), maybe after close() swept open */
                    closeQuietly(socket);
                    break;
                }
                start("connection", () -> {
                    try {
                        if (serverSide) {
                            serverSideConnection(socket);
                        } else {
                            clientConnection(socket, server.getLocalPort());
                        }
                    } catch (IOException e) {
                        if (!stopped) log.println("stub: connection ended: " + e);
                        closeQuietly(socket);
                    }
                });
            } catch (IOException e) {
                if (!stopped) log.println("stub: accept failed: " + e);
            }
        }
    }

    private void clientConnection(Socket socket, int localPort) throws IOException
    {
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (in.readInt() != MAGIC) {
            log.println("stub: wrong magic on " + localPort);
            closeQuietly(socket);
            return;
        }
        final int opcode = in.readInt();
        switch (opcode) {
            case 0:
            case 1:
                signalling(socket, in, out, opcode);
                break;
            case 2: {
                final int port = in.readInt();
                final long id = in.readLong();
                final Socket target;
                try {
                    target = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (IOException e) {
                    log.println("stub: channel " + id + " data connection to port " + port + " refused");
                    out.writeInt(MAGIC);
                    out.writeInt(3);
                    out.flush();
                    closeQuietly(socket);
                    return;
                }
                log.println("stub: channel " + id + " data connection on " + localPort + " to port " + port);
                out.writeInt(MAGIC);
                out.writeInt(6);
                out.flush();
                relay(socket, target);
                break;
            }
            case 7: {
                in.readFully(new byte[4]);
                final int port = in.readInt();
                pair("port " + port, socket, null);
                break;
            }
            case 18: {
                final int card = in.readInt();
                final long id = in.readLong();
                log.println("stub: channel " + id + " opened wild card " + card);
                pair("wildcard " + card, socket, out);
                break;
            }
            default:
                log.println("stub: unknown opcode " + opcode + " on " + localPort);
                closeQuietly(socket);
        }
    }

    private void signalling(Socket socket, DataInputStream in, DataOutputStream out, int opcode) throws IOException
    {
        final byte[] address = new byte[4];
        in.readFully(address);
        in.readInt();
        in.readShort();
        final int card = opcode == 1 ? in.readInt() : wildCard;
        final Object vmid;
        try (ObjectInputStream ois = new ObjectInputStream(new PartInputStream(in))) {
            vmid = ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        if (card != wildCard) {
            log.println("stub: reinit with wild card " + card + " rejected (opcode 19)");
            out.writeInt(MAGIC);
            out.writeInt(19);
            out.flush();
            closeQuietly(socket);
            return;
        }
        final Channel channel = new Channel(channelIds.incrementAndGet(), out);
        channels.put(channel.id, channel);
        synchronized (out) {
            out.writeInt(MAGIC);
            out.writeInt(4);
            out.write(socket.getLocalAddress().getAddress());
            out.writeInt(basePort);
            out.writeLong(channel.id);
            if (opcode == 0) out.writeInt(wildCard);
            out.flush();
        }
        log.println("stub: channel " + channel.id + (opcode == 0 ? " opened" : " re-initialised")
                + " by " + socket.getRemoteSocketAddress() + ", VMID " + vmid);
        try {
            channel.listen(in);
        } finally {
            channels.remove(channel.id);
            callbackPorts.values().removeIf(held -> held == channel);
            listeners.values().removeIf(held -> held == channel);
            closeQuietly(socket);
        }
    }

    private void serverSideConnection(Socket socket) throws IOException
    {
        final InputStream in = socket.getInputStream();
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("no request line");
            if (b != '\r') line.write(b);
        }
        final String request = line.toString("US-ASCII").trim();
        final String[] words = request.split("\\s+");
        final int number;
        try {
            number = Integer.parseInt(words[words.length - 1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad request: " + request);
        }
        if (words.length == 2 && words[0].equals("port")) {
            final Channel channel = listeners.get(number);
            if (channel == null) throw new IOException("no client listens on port " + number);
            waiting.put(request, socket);
            log.println("stub: server side connects to port " + number + " of channel " + channel.id + " (opcode 2)");
            channel.send(2, number);
        } else if (words.length == 2 && words[0].equals("wildcard")) {
            waiting.put(request, socket);
            log.println("stub: wild card " + number + " sent to " + channels.size() + " channel(s) (opcode 18)");
            for (Channel channel : channels.values()) {
                channel.send(18, number);
            }
        } else {
            throw new IOException("bad request: " + request);
        }
    }

    /**
     * Joins the client's connection to the server-side caller waiting under key; answers 6 (or 3
     * when none waits) where the client expects an answer.
     */
    private void pair(String key, Socket socket, DataOutputStream answer) throws IOException
    {
        final Socket caller = waiting.remove(key);
        if (answer != null) {
            answer.writeInt(MAGIC);
            answer.writeInt(caller == null ? 3 : 6);
            answer.flush();
        }
        if (caller == null) {
            log.println("stub: nobody waits for " + key);
            closeQuietly(socket);
            return;
        }
        log.println("stub: client connected for " + key);
        relay(caller, socket);
    }

    private void relay(Socket a, Socket b)
    {
        open.add(b);
        final AtomicInteger done = new AtomicInteger();
        pump(a, b, done);
        pump(b, a, done);
    }

    private void pump(Socket from, Socket to, AtomicInteger done)
    {
        start("relay", () -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                done.incrementAndGet();
            }
            if (done.incrementAndGet() >= 2) {
                closeQuietly(from);
                closeQuietly(to);
            }
        });
    }

    /**
     * A callback port that no channel holds and that is free on this host, other than rejected.
     */
    private int freePort(int rejected) throws IOException
    {
        for (;;) {
            final int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            if (port != rejected && !callbackPorts.containsKey(port)) return port;
        }
    }

    private void pingLoop()
    {
        while (!stopped) {
            try {
                Thread.sleep(PING_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            for (Channel channel : channels.values()) {
                try {
                    channel.send(15, System.nanoTime());
                } catch (IOException e) {
                    log.println("stub: ping to channel " + channel.id + " failed: " + e);
                }
            }
        }
    }

    @Override
    public void close()
    {
        stopped = true;
        for (ServerSocket server : servers) {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    /* closing */
                }
            }
        }
        for (Socket socket : open) {
            closeQuietly(socket);
        }
        /* a port is free again only once the thread blocked in its accept() has left it */
        for (Thread acceptor : acceptors) {
            try {
                if (acceptor != null) acceptor.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log.println("stub: stopped");
    }

    private void closeQuietly(Socket socket)
    {
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            /* closing */
        }
    }

    private final class Channel
    {
        final long id;
        final DataOutputStream out;

        Channel(long id, DataOutputStream out)
        {
            this.id = id;
            this.out = out;
        }

        void send(int opcode, long value) throws IOException
        {
            synchronized (out) {
                out.writeInt(opcode);
                if (opcode == 15 || opcode == 16) {
                    out.writeLong(value);
                } else {
                    out.writeInt((int) value);
                }
                out.flush();
            }
        }

        void listen(DataInputStream in) throws IOException
        {
            for (;;) {
                final int opcode = in.readInt();
                switch (opcode) {
                    case 9:
                    case 10: {
                        final int rejected = opcode == 10 ? in.readInt() : 0;
                        final int port = freePort(rejected);
                        log.println("stub: channel " + id + " offered callback port " + port
                                + (opcode == 10 ? " (" + rejected + " refused)" : ""));
                        send(12, port);
                        break;
                    }
                    case 11: {
                        final int port = in.readInt();
                        callbackPorts.put(port, this);
                        log.println("stub: channel " + id + " callback port " + port + " confirmed");
                        send(12, port);
                        break;
                    }
                    case 8: {
                        final int port = in.readInt();
                        listeners.put(port, this);
                        log.println("stub: channel " + id + " listens on port " + port);
                        break;
                    }
                    case 13: {
                        final SupportSockFactContainer factories = new SupportSockFactContainer(
                                new SupportSockFactContainer.Item[] {new SupportSockFactContainer.Item(basePort + 1, null)});
                        synchronized (out) {
                            out.writeInt(14);
                            try (ObjectOutputStream oos = new ObjectOutputStream(new PartOutputStream(out))) {
                                oos.writeObject(factories);
                            }
                            out.flush();
                        }
                        log.println("stub: channel " + id + " sent factory port " + (basePort + 1));
                        break;
                    }
                    case 15: {
                        final long timestamp = in.readLong();
                        log.println("stub: channel " + id + " ping");
                        send(16, timestamp);
                        break;
                    }
                    case 16: {
                        final long timestamp = in.readLong();
                        log.println("stub: channel " + id + " answered ping in "
                                + (System.nanoTime() - timestamp) / 1000 + " us");
                        break;
                    }
                    case 17:
                        log.println("stub: channel " + id + " shut down by the client");
                        return;
                    default:
                        log.println("stub: channel " + id + " unknown opcode " + opcode);
                        return;
                }
            }
        }
    }
}
