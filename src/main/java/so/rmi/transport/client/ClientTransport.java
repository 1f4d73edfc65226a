/*
 * Runs the client side of an RMI transport. A handshake over a signalling channel yields the
 * server endpoint, a channel id and a wildcard; after that a listener thread reads every server
 * opcode, and a checker thread pings and rebuilds the channel when it fails. A callback port is
 * negotiated by sending requests and taking offered ports from a queue that the listener fills, so
 * the listener must run before that negotiation. Data sockets are opened by dialing the base port
 * or a random server-supplied factory and sending opcode 2 or 18 with the channel id. The listener
 * and checker hand control back and forth through the startChecker and reseted flags.
 */
package so.rmi.transport.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.dgc.VMID;
import java.rmi.server.RMIClientSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.CallbackInfo;
import so.rmi.transport.Endpoint;
import so.rmi.transport.PartInputStream;
import so.rmi.transport.PartOutputStream;
import so.rmi.transport.ProxySocket;
import so.rmi.transport.STL;
import so.rmi.transport.SupportSockFactContainer;
import so.rmi.transport.ThreadPool;
import so.rmi.transport.WeakCollection;
import so.util.SystemTime;

/**
 * Client side of the transport: keeps a signalling channel to the server,
 * negotiates a callback port and opens virtual sockets.
 */
public class ClientTransport
{
    /**
     * Ping wait limit; while no failure is pending, the checker sleeps twice this, 40 seconds,
     * between checks.
     */
    private static final long TIMEOUT = 20 * 1000; // milliseconds
    private static final long TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(TIMEOUT); 
    /**
     * Only one VMID. Loaded at once when class is load.
     */
    private static final VMID vmid = new VMID();
    /**
     * Client control/serialize transport layer inteface
     */
    private final ClientTransportLayer ctl;
    /**
     * Plain TCP channel by which signalling and ping-pong
     * information is exchanged with the server.
     * 
     * When the channel is broken, the checker thread resets and
     * reinitializes it.
     */
    private ClientSignallingChannel plainChannel;
    /**
     * Suported Factories if any
     */
    private final List<SupportSockFactContainer.Item> factories = new ArrayList<SupportSockFactContainer.Item>();
    /**
     * Destination endpoint
     */
    private Endpoint destination;
    /**
     * Server Virtual sockets.
     */
    private final WeakCollection srvSockets = new WeakCollection();
    /**
     * for selecting factorie for socket creation from array
     */
    private final Random random = new Random();
    /**
     * for posting ports from another threads.
     */
    private final BlockingQueue<Integer> ports = new ArrayBlockingQueue<Integer>(10);
    /**
     * Generated port for calback
     */
    private int port = 0;
    /**
     * Virtual socket crated from generated port
     */
    private VirtualServerSocket vss = null;
    /**
     * flag showing that signaling channel arleady REALLY open
     * and server IO is ready
     */
    private boolean signallingChanelDone = false;
    
    private boolean closed = false;

    /**
     * The order is required: the listener thread must be running before initCallbackPort, since
     * offered ports arrive through it, and the checker starts only after the callback port is
     * agreed.
     */
    public ClientTransport(final ClientTransportLayer ctl) throws IOException
    {
        this.ctl = ctl;
        init();
        ThreadPool.startThread(9, new ChannelListener());
        initCallbackPort();/* In case of any error exception will be thrown */
        signallingChanelDone = true;
        ThreadPool.startThread(5, new CheckConnection());
    }

    public Endpoint getDestination()
    {
        return destination;
    }

    /**
     * Polls the queue in 2-second slices; continue still evaluates the loop condition, so it keeps
     * waiting only while the listener is healthy (startChecker false, reseted true). Once the
     * listener has failed and called startChecker, the next empty poll ends in a plain
     * IOException, and an interrupt becomes InterruptedIOException.
     */
    private int waitPort() throws IOException
    {
        do {
            try {
                Integer port = ports.poll(2, TimeUnit.SECONDS);
                if (port == null) continue;
                return port.intValue();
            } catch (InterruptedException ex) {
                Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
                throw new InterruptedIOException();
            }
        } while (!startChecker && reseted);
        throw new IOException();
    }
    /**
     * 
     * If method return true then calback port has beed created and must be
     * ready
     */
    private boolean tryToCreateVirtualSocket(int port)
    {
        // A port already bound to a retained socket is reused, as can happen when check
        // renegotiates after a reconnect; otherwise a failed bind returns false and the caller
        // asks the server for another port.
        if (port == this.port && this.vss != null) return true;
        try {
            final VirtualServerSocket vss = new VirtualServerSocket(port);
            this.port = port;
            this.vss = vss;
            CallbackInfo.setPort(port);
            return true;
        } catch(Exception e) {
            if (STL.logLevel >= 20) {
                Logger.getLogger(ClientTransport.class.getName()).log(Level.FINE, null, e);
            }
        }
        return false;             
    }
    
    /**
     * Hands the negotiated socket over once: the field is cleared, so a second call for the same
     * port gets null.
     */
    VirtualServerSocket getCreatedSocket(final int port)
    {
        VirtualServerSocket rslt = null;
        if (port == this.port) {
            rslt = vss;
            vss = null;
        }
        return rslt;
    }

    /**
     * Opcode 9 asks for a first candidate; opcode 10 also sends the rejected port so the server
     * offers another.
     */
    private void setNextCallbackPortRequest(final DataOutputStream out, final boolean first, final int port) throws IOException
    {
        if (first) {
            synchronized (out) {
                if (STL.logLevel >= 20) {
                    STL.sndLog(9);
                }
                out.writeInt(9);
                out.flush();
            }
        } else {
            synchronized (out) {
                if (STL.logLevel >= 20) {
                    STL.sndLog(10);
                }
                out.writeInt(10);
                out.writeInt(port);
                out.flush();
            }
        }
    }

    /**
     * Loops until both sides agree. Example: the server offers 5000 through opcode 12, the local
     * bind fails, so opcode 10 with 5000 goes out; it then offers 5001, the bind works, opcode 11
     * with 5001 is sent, and an answer of 5001 ends the loop. If the answer differs, the bound
     * socket is closed and the answered port is reported with opcode 10 at the top of the loop.
     */
    private void initCallbackPort() throws IOException
    {
        final DataOutputStream out = plainChannel.getOutputStream();
        int port = 0;
        boolean first = true;
        for (;;) {
            setNextCallbackPortRequest(out, first, port);
            first = false;
            port = waitPort();
            if (tryToCreateVirtualSocket(port)){
                synchronized (out) {
                    if (STL.logLevel >= 20) {
                        STL.sndLog(11);
                    }
                    out.writeInt(11);
                    out.writeInt(port);
                    out.flush();
                }
                final int answeredPort = waitPort();
                if (answeredPort == port) {
                    return;                
                } else {
                    try {
                        vss.close();
                    } catch(Exception e) {
                      Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, e);
                    }
                    this.port = 0;
                    this.vss = null;
                    port = answeredPort;
                }
            }
        }
    }

    private void storeVMID(final OutputStream out) throws IOException
    {
        // The single class-wide VMID is serialized through a PartOutputStream wrapper on every
        // handshake and reinit, so the server sees the same identifier across reconnects.
        ObjectOutputStream oos = new ObjectOutputStream(new PartOutputStream(out));
        try {
            oos.writeObject(vmid);
        } finally {
            try {
                oos.close();
            } catch (IOException ignored) {
                /* ignoring closing */
            }
        }
    }

    private SupportSockFactContainer loadFactories(final InputStream in) throws IOException
    {
        ObjectInputStream ois = new ObjectInputStream(new PartInputStream(in));

        try {
            return (SupportSockFactContainer) ois.readObject();
        } catch (ClassNotFoundException e) {
            Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, e);
            throw new IOException(e.getMessage(), e);
        } finally {
            try {
                ois.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Clears the list, sends request 13 and waits up to 60 seconds for the listener to store the
     * opcode 14 reply and notify. The wait is skipped if entries are already present, and an empty
     * reply still wakes the caller.
     */
    void initRMIFactory()
    {
        synchronized (factories) {
            factories.clear();
        }
        try {
            final DataOutputStream out = plainChannel.getOutputStream();
            synchronized (out) {
                if (STL.logLevel >= 20) {
                    STL.sndLog(13);
                }
                out.writeInt(13);
                out.flush();
            }
        } catch (IOException e) {
            /* no request sent: no answer to wait for */
            return;
        }
        synchronized (factories) {
            if (factories.isEmpty()) {
                try {
                    factories.wait(60000);
                } catch (InterruptedException ex) {
                    /* ignoring */
                }
            }
        }
    }

    /**
     * Handshake: magic, opcode 0, the local address bytes and the VMID. The reply must repeat the
     * magic and carry opcode 4, while 3 means refusal; an accepted reply holds a 4-byte server
     * address, a port, the channel id and the wildcard kept for reinit.
     */
    private void init() throws IOException
    {
        final int port = ctl.getBasePort();
        final String host = ctl.getRemoteHost();
        plainChannel = new ClientSignallingChannel(host, port);
        final DataInputStream in = plainChannel.getInputStream();
        final DataOutputStream out = plainChannel.getOutputStream();
        synchronized (out) {
            /* protocol magic */
            out.writeInt(1196705568);
            if (STL.logLevel >= 20) {
                STL.sndLog(0);
            }
            out.writeInt(0);
            out.write(plainChannel.getLocalAddress().getAddress());
            out.writeInt(0);
            out.writeShort(1);
            storeVMID(out);
            out.flush();
        }
        synchronized (in) {
            int magic = in.readInt();
            if (magic != 1196705568) {
                throw new IOException("Unsupported protocol");
            }
            int opcode = in.readInt();           
            if (STL.logLevel >= 20) {
                STL.rcvLog(opcode);
            }
            if (opcode != 4) {
                if (opcode == 3) {
                    throw new IOException("Refuse to initialize signalling channel");
                }
                throw new IOException("Unsupported protocol!");
            }
            final byte[] address = new byte[4];
            in.readFully(address, 0, address.length);
            final String destinationAddress = STL.getAddressString(address);
            final int destinationPort = in.readInt();
            destination = new Endpoint(destinationAddress, destinationPort);
            long channelId = in.readLong();
            plainChannel.setId(channelId);
            serverWildCard = in.readInt();
        }
    }
    
    /**
     * Wildcard from the first handshake, sent back by reinit; a reply of 19 reports that the
     * server's value differs.
     */
    private int serverWildCard;
    
    /**
     * Same exchange as init but with opcode 1 and the stored wildcard, and the reply carries no
     * new wildcard. On opcode 19 the transport shuts down, the reject handler runs on its own
     * thread, and the thrown IOException makes check give up.
     */
    private void reinit() throws IOException
    {
        /* '1' differ from general init '0' */
        if (STL.logLevel >= 20) {
            STL.log("ClientTransport.reinit()");
        }
        final DataInputStream in = plainChannel.getInputStream();
        final DataOutputStream out = plainChannel.getOutputStream();
        synchronized (out) {
            out.writeInt(1196705568);
            if (STL.logLevel >= 20) {
                STL.sndLog(1);
            }
            out.writeInt(1);
            out.write(plainChannel.getLocalAddress().getAddress());
            out.writeInt(0);
            out.writeShort(1);
            out.writeInt(serverWildCard);
            storeVMID(out);
            out.flush();
        }
        synchronized (in) {
            int magic = in.readInt();
            if (magic != 1196705568) {
                throw new IOException("Unsupported protocol");
            }
            int opcode = in.readInt();
            if (STL.logLevel >= 20) {
                STL.rcvLog(opcode);
            }
            if (opcode != 4) {
                if (opcode == 3) {
                    throw new IOException("Refuse to initialize signalling channel");
                } else
                if (opcode == 19) {
                      shutdown();
                      ThreadPool.startThread(5, new Thread("RejectHadler Thread") {
                          @Override
                          public void run() {
                              ClientTransportLayer.getRejectHandler().reject();
                          }
                      });
                      throw new IOException("Wildcards are different. Can't initialize singalling channel.");
                }              
                throw new IOException("Unsupported protocol!");
            }
            final byte[] address = new byte[4];
            in.readFully(address, 0, address.length);
            final String destinationAddress = STL.getAddressString(address);
            final int destinationPort = in.readInt();
            destination = new Endpoint(destinationAddress, destinationPort);
            long channelId = in.readLong();
            plainChannel.setId(channelId);
        }
    }
    
    private Socket createSocket() throws IOException 
    {
        final String remoteHost = ctl.getRemoteHost();
        int port = ctl.getBasePort();
        RMIClientSocketFactory csf = null;
        synchronized (factories) {
            final int len = factories.size();
            if (len > 0) {
                // The remainder lies in (-len, len), so negating a negative value keeps the index
                // in range; for example nextInt -7 with len 3 gives -1, then index 1.
                int index =  random.nextInt() % len;
                if (index < 0) {
                    index = -index;
                }
                final SupportSockFactContainer.Item item = factories.get(index);
                if (item != null) {
                    port = item.getPort();
                    csf = item.getSockFactory();
                }
            }
        }
        // With no server-supplied factories, the plain base port is dialed.
        if (csf != null) {
            return csf.createSocket(remoteHost, port);
        } else {
            return new Socket(remoteHost, port);
        }
    }

    Socket createSocket(final int port) throws IOException
    {
        // Refused until the constructor finishes, while check is rebuilding the channel, and after
        // shutdown.
        if (!signallingChanelDone) {
            throw new IOException("Signalling channel not done yet.");
        }
        // The proxy wrapper registers the connection with KTLStat and counts its bytes in the RMI
        // totals.
        Socket remoteSock = new ProxySocketImpl(createSocket());
        try {
            final DataOutputStream out = new DataOutputStream(remoteSock.getOutputStream());
            final DataInputStream in = new DataInputStream(remoteSock.getInputStream());
            out.writeInt(1196705568);
            if (STL.logLevel >= 20) {
                STL.sndLog(2);
            }
            // Opcode 2 names the client port and the channel id; the server must answer with the
            // magic plus 6, otherwise the socket is closed and the error rethrown.
            out.writeInt(2);
            /* port on a clients host */
            out.writeInt(port);
            /*  Channel ID */
            out.writeLong(plainChannel.getId());
            out.flush();
            final int magic = in.readInt();
            if (magic != 1196705568) {
                throw new IOException("Unsupported protocol");
            }
            int opcode = in.readInt();
            if (STL.logLevel >= 20) {
                STL.rcvLog(opcode);
            }
            if (opcode != 6) {
                throw new IOException("Refuse to open socket");
            }
        } catch (IOException e) {
            remoteSock.close();
            throw e;
        }
        return new VirtualSocket(port, remoteSock);
    }

    /**
     * Same exchange as the port variant but with opcode 18 and a wildcard, with no
     * signallingChanelDone check and no counting wrapper; the returned virtual socket takes the
     * remote port number.
     */
    Socket createSocket(final Integer wildCard) throws IOException
    {
        Socket remoteSock = createSocket();
        try {
            final DataOutputStream out = new DataOutputStream(remoteSock.getOutputStream());
            final DataInputStream in = new DataInputStream(remoteSock.getInputStream());
            out.writeInt(1196705568);
            if (STL.logLevel >= 20) {
                STL.sndLog(18);
            }
            out.writeInt(18);
            out.writeInt(wildCard);
            /*  Channel ID */
            out.writeLong(plainChannel.getId());
            out.flush();
            final int magic = in.readInt();
            if (magic != 1196705568) {
                throw new IOException("Unsupported protocol");
            }
            int opcode = in.readInt();
            if (STL.logLevel >= 20) {
                STL.rcvLog(opcode);
            }
            if (opcode != 6) {
                throw new IOException("Refuse to open socket");
            }
        } catch (IOException e) {
            remoteSock.close();
            throw e;
        }
        return new VirtualSocket(remoteSock.getPort(), remoteSock);
    }

    VirtualServerSocket findServerSocket(final int port)
    {
        // Linear scan of the registered callback sockets by local port; entries that come back
        // null are skipped.
        for (int i = 0; i < srvSockets.size(); i++) {
            final VirtualServerSocket sock = (VirtualServerSocket) srvSockets.get(i);
            if (sock != null && sock.getLocalPort() == port) {
                return sock;
            }
        }
        return null;
    }

    void registryVirtualSocket(final VirtualServerSocket sock)
    {
         if (STL.logLevel >= 10) {
           System.out.println("registry virtual socket on " + sock.getLocalPort());
        }
        try {
            final DataOutputStream out = plainChannel.getOutputStream();
            synchronized (out) {
                if (STL.logLevel >= 20) {
                    STL.sndLog(8);
                }
                out.writeInt(8);
                out.writeInt(sock.getLocalPort());
                out.flush();
            }
            // The socket is kept only if the opcode 8 registration was written.
            srvSockets.add(sock);
        } catch (IOException e) {
            Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * sndPng counts pings waiting for a pong and rcvPng counts pongs not yet consumed; both change
     * only under PNG_LOCK.
     */
    private int sndPng = 0;
    private int rcvPng = 0;
    private final Object PNG_LOCK = new Object();

    /**
     * Sends opcode 15 with a nanosecond timestamp, then waits on PNG_LOCK for up to TIMEOUT for
     * any pong. The wait releases the lock so rcvPing can run, and pongs are not matched to
     * timestamps.
     */
    boolean ping()
    {
        synchronized (PNG_LOCK) {
            long sentTime = 0;
            final KTLStat stat = KTLStat.getInstance();
            try {
                final DataOutputStream out = plainChannel.getOutputStream();
                synchronized (out) {
                    if (STL.logLevel >= 20) {
                        STL.sndLog(15);
                    }
                    sentTime = SystemTime.currentNanoTime();
                    out.writeInt(15);
                    out.writeLong(sentTime);
                    stat.sndPing(sentTime);
                    out.flush();
                }
            } catch (IOException e) {
                stat.failPing(sentTime);
                return false;
            }
            // Drops pongs left over from pings that already timed out: a late pong with no waiter
            // leaves rcvPng 1 and sndPng 0, and clamping to 0 keeps it from satisfying this ping.
            if (rcvPng > sndPng) {
                rcvPng = sndPng;
            }
            sndPng++;
            long et = SystemTime.currentNanoTime();
            while (rcvPng == 0 && SystemTime.currentNanoTime()  - et < TIMEOUT_NS) {
                try {
                    PNG_LOCK.wait(TIMEOUT);
                } catch (InterruptedException ed) {
                    /* ignoring */
                }
            }
            // Consuming one pong means true; none within 20 seconds records a timeout and returns
            // false, which makes check rebuild the channel.
            sndPng--;
            if (rcvPng > 0) {
                rcvPng--;
                return true;
            }
            stat.timeoutPing(sentTime);
            return false;
        }
    }

    private void rcvPing(final long timestamp)
    {
        KTLStat.getInstance().rcvPing(timestamp);
        synchronized (PNG_LOCK) {
            rcvPng++;
            PNG_LOCK.notifyAll();
        }
    }

    /**
     * Reads opcodes until the stream fails and always returns false; an opcode not handled here is
     * ignored without reading any payload.
     */
    private boolean listen()
    {
        try {
            final DataInputStream in = plainChannel.getInputStream();
            for (;;) {
                final int opcode = in.readInt();
                if (STL.logLevel >= 20) {
                    STL.rcvLog(opcode);
                }
                switch (opcode) {
                    case 14:
                        final SupportSockFactContainer cont = loadFactories(in);
                        final SupportSockFactContainer.Item items[] = cont.getFactories();
                        synchronized (factories) {
                            factories.clear();
                            if (items != null && items.length > 0) {
                                factories.addAll(Arrays.asList(items));
                            }
                            factories.notifyAll();
                        }
                        break;
                    case 15: {
                        /* ping from the server: answer with a pong */
                        final long timestamp = in.readLong();
                        final DataOutputStream out = plainChannel.getOutputStream();
                        synchronized (out) {
                            if (STL.logLevel >= 20) {
                                STL.sndLog(16);
                            }
                            out.writeInt(16);
                            out.writeLong(timestamp);
                            out.flush();
                        }
                        break;
                    }
                    case 16: {
                        final long timestamp = in.readLong();
                        rcvPing(timestamp);
                        break;
                    }
                    // Server request to connect to a local callback port. An unregistered port is
                    // ignored by continuing the read loop; otherwise a new data socket announces
                    // opcode 7 with the local address and the port, then is handed to that virtual
                    // server socket.
                    case 2: {
                        final int port = in.readInt();
                        final byte[] localAddress = InetAddress.getLocalHost().getAddress();
                        final VirtualServerSocket vss = findServerSocket(port);
                        if (vss == null) continue;
                        final Socket remoteSocket = createSocket();
                        try {
                            final DataOutputStream remoteOut = new DataOutputStream(remoteSocket.getOutputStream());
                            remoteOut.writeInt(1196705568);
                            if (STL.logLevel >= 20) {
                                STL.sndLog(7);
                            }
                            remoteOut.writeInt(7);
                            remoteOut.write(localAddress);
                            remoteOut.writeInt(port);
                            remoteOut.flush();
                        } catch (IOException e) {
                            /* only this connection failed, not the signalling channel */
                            remoteSocket.close();
                            Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, e);
                            break;
                        }
                        vss.addSocket(InetAddress.getLocalHost(), port, remoteSocket);
                        break;
                    }
                    // Offered callback port for waitPort. The queue holds 10; if it is full, a
                    // helper thread blocks on put so the listener keeps reading.
                    case 12:
                        final int port = in.readInt();
                        if (STL.logLevel >= 21) {
                            STL.log("callback port " + port);
                        }
                        if (! ports.offer(port)) {
                            ThreadPool.startThread(5, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ports.put(port);
                                    } catch (InterruptedException ex) {
                                        /* ignoring */
                                    }
                                }
                            });
                        }
                        break;
                    case 18: {
                        final int wildCard = in.readInt();
                        // A wildcard announced by the server is registered with the layer for this
                        // transport.
                        ctl.addWildCard(wildCard, this);
                        break;
                    }
                } // switch
            } // while
        } catch (IOException ex) {
            // Any IOException, including end of stream when the server closes, ends listening and
            // hands recovery to the checker.
            if (STL.logLevel >= 21) {
                Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }
    
    /**
     * Sends opcode 17, then sets closed so both threads stop at their next loop test, and wakes
     * the listener in case it is blocked in startChecker.
     */
    void shutdown()
    {
        plainChannel.shutdown();
        closed = true;
        signallingChanelDone = false;
        wakeUpListener();
    }
    
    /**
     * When ping fails, marks the channel unusable, reconnects and reruns the handshake under the
     * channel lock, then renegotiates the callback port and re-registers its socket. The listener
     * is woken before reinit so that it is reading again by the time initCallbackPort waits for
     * offered ports. Any failure returns early with signallingChanelDone false, and the checker
     * tries again later.
     */
    private void check()
    {        
        if (! plainChannel.check(this)) {
            signallingChanelDone = false;
            if (STL.logLevel >= 20) {
                STL.log("ClientTransport.check() false");
            }
            synchronized (plainChannel) {
                // If reconnection fails, the listener stays parked and reseted stays false, so
                // checkerWait retries every 2 seconds instead of 40.
                if (! plainChannel.reset()) return;
                wakeUpListener();
                try {
                    reinit();
                } catch (IOException ex2) {
                    return;
                }
            }
            try {
                initCallbackPort();
                registryVirtualSocket(vss);
            } catch (EOFException e) {
                return;
            } catch (IOException ex) {
                Logger.getLogger(ClientTransport.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            signallingChanelDone = true;
        }
    }
    
    private final Object CHECKER_WAIT = new Object();
    private final Object LISTENER_WAIT = new Object();
    /**
     * startChecker asks the checker to run at once. reseted is false from a listener failure until
     * the checker reconnects or shutdown runs; while it is false the listener waits and waitPort
     * gives up.
     */
    private boolean startChecker = false;
    private boolean reseted = true;

    /**
     * Called by the listener after listen fails: wakes the checker immediately, then blocks until
     * wakeUpListener reports a new channel or the transport is closed.
     */
    private void startChecker()
    {
        synchronized (CHECKER_WAIT) {
            startChecker = true;
            reseted = false;
            CHECKER_WAIT.notifyAll();
        }
        synchronized (LISTENER_WAIT) {
            while (! reseted && ! closed) {
                try {
                    LISTENER_WAIT.wait();
                } catch (InterruptedException ex) {
                    /* ignoring */
                }
            }
        }        
    }
    
    private void wakeUpListener()
    {
        synchronized (LISTENER_WAIT) {
            reseted = true;
            LISTENER_WAIT.notifyAll();
        }    
    }
    
    /**
     * Sleeps unless a check was requested, and clears the flag to consume any pending request.
     * While a failure is outstanding the sleep is 2 seconds, otherwise the given timeout.
     */
    private void checkerWait(final long timeout)
    {
        synchronized (CHECKER_WAIT) {
            if (! startChecker) {
                final long t = reseted ? timeout : 2000L;             
                try {
                    CHECKER_WAIT.wait(t);
                } catch (InterruptedException ex) {
                    /* ignoring */
                }
            }
            startChecker = false;
        }
    }
    
    private class ChannelListener implements Runnable
    {
        @Override
        public void run()
        {
            // Each failed listen parks the thread in startChecker until the channel is rebuilt,
            // then listening resumes on the new streams.
            for (;;) {
                if (closed) break;
                if (! listen()) {
                    if (STL.logLevel >= 20) {
                        STL.log("ClientTransport.ChannelListener false");
                    }
                    startChecker();                
                }
            }
        }        
    }
    
    private class CheckConnection implements Runnable
    {
        @Override
        public void run()
        {
            // Checks once, then sleeps through checkerWait; a listener failure cuts the sleep
            // short.
            for (;;) {
                if (closed) break;
                check();
                checkerWait(TIMEOUT * 2);
            }
        }        
    }

    /**
     * Socket wrapper that registers itself with KTLStat and wraps its streams once, counting bytes
     * in the RMI totals; the volatile fields make the double-checked creation publish fully built
     * streams.
     */
    private static final class ProxySocketImpl extends ProxySocket
    {
        ProxySocketImpl(final Socket socket) { super(socket); KTLStat.getInstance().addRMISocket(this); }
        private volatile InputStream in;
        private volatile OutputStream out;

        @Override
        public InputStream getInputStream() throws IOException
        {
            if (in == null) {
                synchronized (this) {
                    if (in == null) {
                        in = new CountableInputStream(super.getInputStream(), KTLStat.getInstance().rmiReceived);
                    }
                }
            }
            return in;
        }

        @Override
        public OutputStream getOutputStream() throws IOException
        {
            if (out == null) {
                synchronized (this) {
                    if (out == null) {
                        out = new CountableOutputStream(super.getOutputStream(), KTLStat.getInstance().rmiSent);
                    }
                }
            }
            return out;
        }

    }

}
