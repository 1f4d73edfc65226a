package so.rmi.transport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames one part inside another stream: what is written is held until close(), which writes its
 * length and the bytes, flushes, and leaves the underlying stream open. PartInputStream reads it.
 */
public class PartOutputStream extends OutputStream
{
    private final OutputStream out;
    private final ByteArrayOutputStream part = new ByteArrayOutputStream();
    private boolean closed = false;

    public PartOutputStream(OutputStream out)
    {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException
    {
        part.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        part.write(b, off, len);
    }

    @Override
    public void close() throws IOException
    {
        if (closed) return;
        closed = true;
        final DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(part.size());
        part.writeTo(dout);
        dout.flush();
    }
}
