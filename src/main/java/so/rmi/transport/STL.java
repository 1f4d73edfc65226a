package so.rmi.transport;

/**
 * Settings and protocol log of the transport. The system properties:
 * SO.KTL.LogLevel - how much is logged (0 when unset; 20 and above logs every opcode),
 * SO.KTL.SpeedLimit - bytes per second allowed on each virtual socket stream (off when unset or not positive).
 */
public final class STL
{
    public static int logLevel = Integer.getInteger("SO.KTL.LogLevel", 0);

    private static final long speedLimit = Long.getLong("SO.KTL.SpeedLimit", 0L);

    private STL()
    {
    }

    public static void log(String message)
    {
        System.out.println("[STL " + Thread.currentThread().getName() + "] " + message);
    }

    public static void sndLog(int opcode)
    {
        log("send opcode " + opcode);
    }

    public static void rcvLog(int opcode)
    {
        log("received opcode " + opcode);
    }

    public static String getAddressString(byte[] address)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) sb.append('.');
            sb.append(address[i] & 0xff);
        }
        return sb.toString();
    }

    public static boolean isSpeedLimited()
    {
        return speedLimit > 0;
    }

    public static long getSpeedLimit()
    {
        return speedLimit;
    }
}
