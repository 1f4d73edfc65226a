package so.util;

/**
 * Monotonic clock: the differences of two readings are elapsed nanoseconds.
 */
public final class SystemTime
{
    private SystemTime()
    {
    }

    public static long currentNanoTime()
    {
        return System.nanoTime();
    }
}
