package so.rmi.transport.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes received and sent through the virtual sockets of this process.
 */
public final class DataTransferRegistry
{
    private static final DataTransferRegistry instance = new DataTransferRegistry();

    private final AtomicLong received = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();

    private DataTransferRegistry()
    {
    }

    public static DataTransferRegistry getInstance()
    {
        return instance;
    }

    /**
     * Only positive amounts count: a read reports -1 at the end of the stream.
     */
    void recievedBytes(int count)
    {
        if (count > 0) received.addAndGet(count);
    }

    void sentBytes(int count)
    {
        if (count > 0) sent.addAndGet(count);
    }

    public long getReceivedBytes()
    {
        return received.get();
    }

    public long getSentBytes()
    {
        return sent.get();
    }
}
