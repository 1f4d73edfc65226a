/*
 * Immutable pair of host name and port; only the host has a getter.
 */
package so.rmi.transport;

public class Endpoint
{
    private final String host;
    private final int port;

    public Endpoint(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }
}
