/*
 * Output filter that adds each byte written to a shared AtomicLong. The count is added after the
 * wrapped write returns, so a write that throws adds nothing.
 */
package so.rmi.transport.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds every byte written to the counter.
 */
class CountableOutputStream extends FilterOutputStream
{
    private final AtomicLong counter;

    CountableOutputStream(OutputStream out, AtomicLong counter)
    {
        super(out);
        this.counter = counter;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        counter.incrementAndGet();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Overriding the array write avoids FilterOutputStream's default, which would push each
        // byte through write(int) one by one.
        out.write(b, off, len);
        counter.addAndGet(len);
    }
}
