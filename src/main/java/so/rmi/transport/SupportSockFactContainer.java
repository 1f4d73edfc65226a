/*
 * Serializable list of ports, each paired with an RMIClientSocketFactory, where a null factory
 * stands for a plain socket. Both classes fix serialVersionUID at 1, so both sides stay compatible
 * as long as the fields keep their shape.
 */
package so.rmi.transport;

import java.io.Serializable;
import java.rmi.server.RMIClientSocketFactory;

/**
 * The endpoints on which the transport server accepts connections, sent to the client as one part.
 */
public class SupportSockFactContainer implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * getFactories returns this array itself, so the caller shares it with this object.
     */
    private final Item[] factories;

    public SupportSockFactContainer(Item[] factories)
    {
        this.factories = factories;
    }

    public Item[] getFactories()
    {
        return factories;
    }

    public static class Item implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final int port;
        /**
         * null: a plain socket
         */
        private final RMIClientSocketFactory factory;

        public Item(int port, RMIClientSocketFactory factory)
        {
            this.port = port;
            this.factory = factory;
        }

        public int getPort()
        {
            return port;
        }

        public RMIClientSocketFactory getSockFactory()
        {
            return factory;
        }
    }
}
