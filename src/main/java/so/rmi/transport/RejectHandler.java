package so.rmi.transport;

/**
 * Called when the transport server rejects this client.
 */
public interface RejectHandler
{
    void reject();
}
