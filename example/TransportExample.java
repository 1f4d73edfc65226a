/*
 * The library's example: an RMI client whose connections run through the transport server.
 * Usage: TransportExample host basePort registryPort [wildCard]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;

import so.rmi.transport.CallbackInfo;
import so.rmi.transport.Handler;
import so.rmi.transport.RejectHandler;
import so.rmi.transport.client.ClientTransportLayer;
import so.rmi.transport.client.KTLStat;

public class TransportExample
{
    /**
     * Requires three arguments. Both ports are parsed with Integer.parseInt, so a non-numeric
     * value ends main with NumberFormatException before anything connects.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3) {
            System.err.println("usage: TransportExample host basePort registryPort [wildCard]");
            // Exit status 2 signals wrong usage. No transport or registry has been created yet.
            System.exit(2);
        }
        final String host = args[0];
        final int basePort = Integer.parseInt(args[1]);
        final int registryPort = Integer.parseInt(args[2]);

        // The handler is static and is installed before the layer is constructed. Here it only
        // prints a notice and does not stop the program.
        ClientTransportLayer.setRejectHandler(new RejectHandler() {
            @Override
            public void reject()
            {
                System.out.println("the transport server rejected this client");
            }
        });
        final ClientTransportLayer ctl = new ClientTransportLayer(host, basePort);
        // Makes the layer the JVM-wide default RMI socket factory, so the registry lookup below
        // goes through it. RMISocketFactory.setSocketFactory may be called only once per JVM; a
        // second call throws.
        RMISocketFactory.setSocketFactory(ctl);
        // After this call, outgoing data connections use basePort + 1 instead of basePort, as the
        // factories test shows in the stub log.
        ctl.setSupportRMIFactory();

        /* callback objects are exported on the negotiated port, so the server side can call back */
        LocateRegistry.createRegistry(CallbackInfo.getPort());
        System.out.println("callback port " + CallbackInfo.getPort());

        // KTLStat is a process-wide singleton. The RMI-call figures are reported by hand around
        // the call: rmiRPCInvoking first, then either rmiRPCInvokeFail or rmiRPCInvoked with the
        // elapsed System.nanoTime difference.
        final KTLStat stat = KTLStat.getInstance();
        stat.rmiRPCInvoking();
        final long start = System.nanoTime();
        final String[] names;
        try {
            // getRegistry without a factory argument uses the default factory set above. The
            // list() call therefore travels through the transport.
            names = LocateRegistry.getRegistry(host, registryPort).list();
        } catch (RemoteException e) {
            stat.rmiRPCInvokeFail();
            // The failure is counted first and then rethrown, so main ends with the
            // RemoteException.
            throw e;
        }
        stat.rmiRPCInvoked(System.nanoTime() - start);
        System.out.println("names in the server's registry: " + Arrays.toString(names));

        // The optional fourth argument registers a wild card. Without it, only the statistics are
        // shown.
        if (args.length > 3) {
            final int wildCard = Integer.parseInt(args[3]);
            ctl.addWildCard(wildCard, new Handler() {
                @Override
                public void run(Socket socket)
                {
                    // Closing the reader at the end of the try also closes the socket's input
                    // stream, which closes the socket. Lines are printed until the peer ends the
                    // stream.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            System.out.println("wild card " + wildCard + ": " + line);
                        }
                    } catch (IOException e) {
                        System.out.println("wild card " + wildCard + ": " + e);
                    }
                }

                @Override
                public void reject()
                {
                    System.out.println("wild card " + wildCard + " rejected");
                }
            });
            System.out.println("waiting for wild card " + wildCard);
        }

        // Statistics are printed before and after the wait, so the second report includes the
        // pings and traffic of the idle period.
        printStat(stat);
        System.out.println("press Enter to exit");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        printStat(stat);
        // Needed because the registry exported by createRegistry keeps non-daemon RMI threads
        // alive, and the JVM would not end on its own.
        System.exit(0);
    }

    /**
     * Reads every figure from the KTLStat singleton at the moment of the call, so the values are
     * not a consistent snapshot while traffic continues.
     */
    private static void printStat(KTLStat stat)
    {
        System.out.println("signalling channels: " + stat.getCurrentSignallingChannels() + " open, "
                + stat.getTotalSignalingChannels() + " in all, " + stat.getSignalingChannelSent() + " bytes sent, "
                + stat.getSignalingChannelReceived() + " received");
        System.out.println("pings: " + stat.getSentPings() + " sent, " + stat.getReceivedPings() + " answered, "
                + stat.getAvgPingTime() + " ns on average");
        System.out.println("RMI sockets: " + stat.getRmiTotalSocket() + " through the transport ("
                + stat.getRmiSent() + " bytes sent, " + stat.getRmiReceived() + " received), "
                + stat.getRmiTotalDirectSocket() + " direct");
        System.out.println("RMI calls: " + stat.getRmiRpcTotal() + ", " + stat.getRmiRpcAvgTime() + " ns on average");
    }
}
