/*
 * Input filter that throttles reads to STL.getSpeedLimit() bytes per second, averaged from
 * construction time. After each read it adds the bytes to a running total and sleeps until that
 * total is due. The static hold method is shared with LimitedSpeedOutputStreem.
 */
package so.rmi.transport.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import so.rmi.transport.STL;
import so.util.SystemTime;

/**
 * Holds what is read to STL's bytes-per-second limit.
 */
class LimitedSpeedInputStreem extends FilterInputStream
{
    private final String name;
    private final long start = SystemTime.currentNanoTime();
    private long bytes = 0;

    LimitedSpeedInputStreem(InputStream in, String name)
    {
        super(in);
        this.name = name;
    }

    @Override
    public int read() throws IOException
    {
        final int b = in.read();
        if (b >= 0) bytes = hold(name, start, bytes + 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        final int n = in.read(b, off, len);
        // Only positive counts advance the total; end of stream and zero-byte reads never sleep.
        if (n > 0) bytes = hold(name, start, bytes + n);
        return n;
    }

    /**
     * Sleeps until the bytes moved since start fit the limit; returns the bytes.
     */
    static long hold(String name, long start, long bytes) throws IOException
    {
        // Milliseconds at which this many bytes are allowed. Example: at a limit of 1000 B/s, 5000
        // bytes are due at 5000 ms; if 3200 ms have passed, the wait is 1800 ms. A limit of 0
        // throws ArithmeticException, so these streams need STL.isSpeedLimited() to be true.
        final long due = bytes * 1000L / STL.getSpeedLimit();
        final long wait = due - (SystemTime.currentNanoTime() - start) / 1000000L;
        if (wait > 0) {
            if (STL.logLevel >= 20) {
                STL.log(name + ": " + bytes + " bytes, waits " + wait + " ms");
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // InterruptedException clears the thread's interrupt flag and surfaces here as an
                // IOException subtype.
                throw new InterruptedIOException();
            }
        }
        return bytes;
    }
}
