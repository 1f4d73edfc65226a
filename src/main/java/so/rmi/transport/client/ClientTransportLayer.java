/*
 * Acts as the RMI socket factory for a client that reaches remote servers through ClientTransport
 * objects, one per destination host. Server sockets are virtual: createServerSocket reuses a
 * socket some transport already holds for the port, or makes one, and registers it with every
 * transport. Outgoing sockets go straight over TCP when a local target has a matching virtual
 * server socket or when no transport exists for the host; otherwise the host's transport makes
 * them. Wild cards pair a key with a handler and a transport; when both halves arrive the pair
 * runs on a pool thread, and a sweeper thread rejects handlers left waiting past the timeout.
 */
package so.rmi.transport.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.RMISocketFactory;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.rmi.transport.Handler;
import so.rmi.transport.RejectHandler;
import so.rmi.transport.STL;
import so.rmi.transport.ThreadPool;

public class ClientTransportLayer extends RMISocketFactory {
    /**
     * One minute in milliseconds, counted from the moment the first half of a wild card was added.
     */
    private static final long WILD_CARD_TIME_OUT = 60000L;
    /**
     * Each instance made through the no-argument constructor is appended here, and nothing in this
     * class removes it.
     */
    private static final List<ClientTransportLayer> hooks = new ArrayList<ClientTransportLayer>();
    private static RejectHandler rejectHandler = null;
    private String remoteHost;
    private int basePort;
    /**
     * Keyed by destination host; init replaces any earlier entry for the same host and shuts the
     * old transport down.
     */
    final private ConcurrentMap<String, ClientTransport> transports = new ConcurrentHashMap<String, ClientTransport>();
    final private Lock wildCardsMutex = new ReentrantLock();
    final private Condition wildCardsWait = wildCardsMutex.newCondition();
    /**
     * Pending wild cards by key, plus the same items in arrival order; both are guarded by
     * wildCardsMutex, and the sweeper relies on the queue being in deadline order, which holds
     * because every deadline is creation time plus one fixed timeout.
     */
    final private Map<Object, WildCardItem> wildCards = new HashMap<Object, WildCardItem>();
    final private Queue<WildCardItem> vWildCards = new LinkedList<WildCardItem>();
    final private ShutdownHook shutdownHook;

    @SuppressWarnings("LeakingThisInConstructor")
    public ClientTransportLayer() {
        // Registering the hook shuts every transport down at JVM exit; if a security manager
        // forbids it, the AccessControlException is swallowed and the layer works without the
        // hook.
        shutdownHook = new ShutdownHook();
        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (AccessControlException exc) {
        }

        hooks.add(this);

        // Each instance starts its own sweeper, which loops for the life of the process.
        ThreadPool.startThread(8, new WildCardOpenning());
    }

    /**
     * Host and port are stored before init, which builds a transport from this layer.
     */
    public ClientTransportLayer(String remoteHost, int basePort) throws IOException {
        this();

        this.remoteHost = remoteHost;
        this.basePort = basePort;

        init();
    }

    /**
     * The first non-null handler wins; once one is set, later calls change nothing.
     */
    public static void setRejectHandler(RejectHandler rejectHandler) {
        if (ClientTransportLayer.rejectHandler == null) {
            ClientTransportLayer.rejectHandler = rejectHandler;
        }
    }

    public static RejectHandler getRejectHandler() {
        return rejectHandler;
    }

    /**
     * A null, empty or "localhost" host is replaced by the local machine's address; if that lookup
     * fails the error is logged and the given value is kept.
     */
    public void establishSignallingChannel(String remoteHost, int basePort) throws IOException {
        if (remoteHost == null || remoteHost.length() == 0 || remoteHost.equalsIgnoreCase("localhost")) {
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                remoteHost = localHost.getHostAddress();
            } catch (UnknownHostException ex) {
                Logger.getLogger(ClientTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (STL.logLevel >= 10) {
            STL.log("establishSignallingChannel to '" + remoteHost + "' on port" + basePort);
        }
        // A new transport is built only when host or port differ from the stored pair, so
        // repeating a call with the same values does nothing.
        if (this.remoteHost == null || !this.remoteHost.equals(remoteHost) || this.basePort != basePort) {
            this.remoteHost = remoteHost;
            this.basePort = basePort;
            init();
        }
    }

    /**
     * Covers only transports present now; a transport added later by init is not set up unless
     * this is called again.
     */
    public void setSupportRMIFactory() {
        for (ClientTransport transport : transports.values())
            transport.initRMIFactory();
    }

    private void init() throws IOException {
        ClientTransport transport = new ClientTransport(this);
        // The key is the destination host. A second transport to the same host replaces the map
        // entry, and the one it replaces is shut down.
        ClientTransport replaced = transports.put(transport.getDestination().getHost(), transport);
        if (replaced != null) {
            replaced.shutdown();
        }
    }

    private ClientTransport getTransport(String host) {
        return transports.get(host);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        if (STL.logLevel >= 20) {
            STL.log("create server socket on " + port + " port");
        }

        // Reuses the first socket any transport already holds for this port, so all transports
        // share one VirtualServerSocket per port; a new one is made only if none has it.
        VirtualServerSocket sock = null;
        for (Iterator<ClientTransport> it = transports.values().iterator();
                sock == null && it.hasNext();) {
            ClientTransport transport = it.next();

            sock = transport.getCreatedSocket(port);
        }

        if (sock == null) {
            sock = new VirtualServerSocket(port);
        }

        for (Iterator<ClientTransport> it = transports.values().iterator();
                it.hasNext();) {
            ClientTransport transport = it.next();

            transport.registryVirtualSocket(sock);
        }

        return sock;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        if (STL.logLevel >= 20) {
            STL.log("connect to '" + host + "' on " + port + " port");
        }

        InetAddress addr = InetAddress.getByName(host);
        if (addr != null && (addr.isSiteLocalAddress() || addr.isLoopbackAddress())) {
            VirtualServerSocket sock = null;
            for (Iterator<ClientTransport> it = transports.values().iterator();
                    sock == null && it.hasNext();) {
                ClientTransport transport = it.next();

                sock = transport.findServerSocket(port);
            }
            if (sock != null) {
                return new DirectSocket(host, port);
            }
        }

        // The lookup uses the host string exactly as given, so it only matches the key init
        // stored; with no match the connection is direct.
        ClientTransport transport = getTransport(host);
        if (transport != null) {
            return transport.createSocket(port);
        } else {
            return new DirectSocket(host, port);
        }
    }

    /**
     * A new key is queued and the sweeper woken so it can schedule the timeout; if the transport
     * half is already waiting, the handler is attached and the pair runs at once. The lock is
     * reentrant, so the nested runWildCard call can take it again.
     */
    public void addWildCard(Object wildCard, Handler handler) {
        wildCardsMutex.lock();
        try {
            WildCardItem item = wildCards.get(wildCard);
            if (item == null) {
            	if (STL.logLevel >= 20) {
                    STL.log("Add wileCard wild card \"" + wildCard + "\" handler=" + handler);
                }
            	
                item = new WildCardItem(wildCard, handler);

                wildCards.put(wildCard, item);
                vWildCards.add(item);

                wildCardsWait.signalAll();
            } else {
                item.handler = handler;
                runWildCard(item);
            }
        } finally {
            wildCardsMutex.unlock();
        }
    }

    /**
     * Transport half of the same rendezvous: whichever half arrives first waits in the queue, and
     * the second completes it.
     */
    void addWildCard(Integer wildCard, ClientTransport transport) {
        wildCardsMutex.lock();
        try {
            WildCardItem item = wildCards.get(wildCard);
            if (item == null) {
                if (STL.logLevel >= 20) {
                    STL.log("Add wild card \"" + wildCard + "\"");
                }

                item = new WildCardItem(wildCard, transport);

                wildCards.put(wildCard, item);
                vWildCards.add(item);

                wildCardsWait.signalAll();
            } else {
                item.transport = transport;
                runWildCard(item);
            }
        } finally {
            wildCardsMutex.unlock();
        }
    }

    /**
     * The item leaves both collections under the lock, so neither the sweeper nor a later add can
     * see it again; the socket creation and handler call run on a pool thread outside the lock.
     */
    void runWildCard(WildCardItem item) {
        wildCardsMutex.lock();
        try {
            wildCards.remove(item.wildCard);
            vWildCards.remove(item);

            if (STL.logLevel >= 20) {
                STL.log("Run wild card \"" + item.wildCard + "\"");
            }
            Runnable doIt = new Runnable() {

                @Override
                public void run() {
                    try {
                        // The key is cast to Integer and used as the port; an IOException from the
                        // socket or from the handler ends in reject on the handler.
                        Socket sock = item.transport.createSocket((Integer) item.wildCard);
                        if (STL.logLevel >= 20) {
                            STL.log("Run handler \"" + item.wildCard + "\" handler" + item.handler);
                        }
                        item.handler.run(sock);
                    } catch (IOException ex) {
                        Logger.getLogger(ClientTransportLayer.class.getName()).log(Level.SEVERE, null, ex);
                        item.handler.reject();
                    }
                }
            };
            ThreadPool.startThread(7, doIt);
        } finally {
            wildCardsMutex.unlock();
        }
    }

    int getBasePort() {
        return basePort;
    }

    String getRemoteHost() {
        return remoteHost;
    }

    /**
     * An exception from one transport is ignored so the others still shut down; the one-second
     * sleep then delays the hook's return.
     */
    private void shutdown() {
        for (ClientTransport transport : transports.values()) {
            try {
                transport.shutdown();
            } catch (Exception exc) {
            }
        }

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
    }

    private class ShutdownHook extends Thread {

        @Override
        public void run() {
            shutdown();
        }
    }

    /**
     * One waiting half of a rendezvous; time is fixed at creation, so filling the other half later
     * does not move the deadline.
     */
    private static class WildCardItem {

        Object wildCard;
        Handler handler;
        ClientTransport transport;
        final private long time;

        WildCardItem(Integer wildCard, ClientTransport transport) {
            this.wildCard = wildCard;
            this.transport = transport;

            time = System.currentTimeMillis();
        }

        WildCardItem(Object wildCard, Handler handler) {
            this.wildCard = wildCard;
            this.handler = handler;

            time = System.currentTimeMillis();
        }

        long getTimeOut() {
            return time + WILD_CARD_TIME_OUT;
        }

    }

    /**
     * Each pass drops expired items from the front of the queue, rejecting any with a handler on a
     * pool thread, then waits: without limit while nothing is pending, or until the first live
     * deadline; an add signals the condition and ends the wait early.
     */
    private class WildCardOpenning implements Runnable {

        private void process() {
            long t = System.currentTimeMillis();
            long sleep = -1;
            wildCardsMutex.lock();
            try {
                for (Iterator<WildCardItem> it = vWildCards.iterator();
                        it.hasNext();) {
                    WildCardItem item = it.next();
                    long deadline = item.getTimeOut();
                    // The first unexpired item ends the scan and its remaining time becomes the
                    // wait. Example: created at 1000, checked at 31000, deadline 61000, so the
                    // wait is 30000 ms.
                    if (deadline > t) {
                        sleep = deadline - t;
                        break;
                    }
                    final WildCardItem entry = wildCards.remove(item.wildCard);

                    it.remove();

                    // An item with no handler, only a transport, expires without any callback.
                    if (entry != null && entry.handler != null) {
                        ThreadPool.startThread(5, new Runnable() {

                            @Override
                            public void run() {
                                entry.handler.reject();
                            }
                        });
                        t = System.currentTimeMillis();
                    }
                }

                // Reached only when the queue is now empty; the loop re-checks after each wakeup
                // because await can return spuriously or on interrupt.
                if (sleep == -1) {
                    while (wildCards.isEmpty()) {
                        try {
                            wildCardsWait.await();
                        } catch (InterruptedException ex) {
                        }
                    }
                } else {
                    try {
                        wildCardsWait.await(sleep, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ex) {
                    }
                }
            } finally {
                wildCardsMutex.unlock();
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    process();
                } catch(Throwable thr) {
                    Logger.getLogger(WildCardOpenning.class.getName()).log(Level.SEVERE, null, thr);
                }
            }
        }
    }
    
    /**
     * Plain TCP socket registered with KTLStat, whose streams count bytes into the direct-traffic
     * totals.
     */
    private final static class DirectSocket extends Socket{
       private volatile InputStream in;
       private volatile OutputStream out;
        DirectSocket(String host, int port) throws UnknownHostException, IOException{
            super(host, port);
            KTLStat.getInstance().addRMIDirectSocket(this);
        }
        @Override public InputStream getInputStream ()
            throws IOException
        {
           // Double-checked creation on a volatile field builds the wrapper once, so every caller
           // shares one counting stream and no bytes are counted twice.
           if (this.in == null) synchronized(this){
              if( this.in == null) this.in = new CountableInputStream(super.getInputStream(), KTLStat.getInstance().rmiDirectReceived);
           }
           return this.in;
        }
        @Override public OutputStream getOutputStream ()
            throws IOException
        {
           if (this.out == null) synchronized (this){
              if ( this.out == null) this.out = new CountableOutputStream(super.getOutputStream(), KTLStat.getInstance().rmiDirectSent);
           }
           return this.out;
        }
    }
}
