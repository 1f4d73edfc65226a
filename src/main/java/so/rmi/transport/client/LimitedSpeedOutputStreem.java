/*
 * Output filter that throttles writes to STL's limit through LimitedSpeedInputStreem.hold,
 * counting from its own construction.
 */
package so.rmi.transport.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import so.util.SystemTime;

/**
 * Holds what is written to STL's bytes-per-second limit.
 */
class LimitedSpeedOutputStreem extends FilterOutputStream
{
    private final String name;
    private final long start = SystemTime.currentNanoTime();
    private long bytes = 0;

    LimitedSpeedOutputStreem(OutputStream out, String name)
    {
        super(out);
        this.name = name;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        // The byte is written first and the sleep comes after, so a burst leaves at once and the
        // following writes pay for it.
        bytes = LimitedSpeedInputStreem.hold(name, start, bytes + 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        // An array write is charged len bytes at once, avoiding FilterOutputStream's byte-by-byte
        // default.
        bytes = LimitedSpeedInputStreem.hold(name, start, bytes + len);
    }
}
