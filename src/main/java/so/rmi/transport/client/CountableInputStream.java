/*
 * Input filter that adds each byte actually delivered to a shared AtomicLong, so streams on
 * different threads can total into one counter.
 */
package so.rmi.transport.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds every byte read to the counter.
 */
class CountableInputStream extends FilterInputStream
{
    private final AtomicLong counter;

    CountableInputStream(InputStream in, AtomicLong counter)
    {
        super(in);
        this.counter = counter;
    }

    @Override
    public int read() throws IOException
    {
        final int b = in.read();
        // End of stream (-1) adds nothing. skip() passes straight to the wrapped stream and is not
        // counted.
        if (b >= 0) counter.incrementAndGet();
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        final int n = in.read(b, off, len);
        if (n > 0) counter.addAndGet(n);
        return n;
    }
}
