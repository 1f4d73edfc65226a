package so.rmi.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one part written by PartOutputStream and no byte past it; close() skips what is left of
 * the part and leaves the underlying stream open.
 */
public class PartInputStream extends InputStream
{
    private final DataInputStream in;
    private int remaining = -1;

    public PartInputStream(InputStream in)
    {
        this.in = new DataInputStream(in);
    }

    private int remaining() throws IOException
    {
        if (remaining < 0) {
            remaining = in.readInt();
        }
        return remaining;
    }

    @Override
    public int read() throws IOException
    {
        if (remaining() == 0) return -1;
        final int b = in.read();
        if (b >= 0) remaining--;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) return 0;
        if (remaining() == 0) return -1;
        final int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0) remaining -= n;
        return n;
    }

    @Override
    public void close() throws IOException
    {
        in.skipNBytes(remaining());
        remaining = 0;
    }
}
