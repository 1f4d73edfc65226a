package so.rmi.transport;

/**
 * The callback port negotiated with the transport server: the port on which the client exports
 * the objects that the server side calls back.
 */
public final class CallbackInfo
{
    private static volatile int port;

    private CallbackInfo()
    {
    }

    public static void setPort(int port)
    {
        CallbackInfo.port = port;
    }

    public static int getPort()
    {
        return port;
    }
}
