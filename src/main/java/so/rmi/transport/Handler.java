package so.rmi.transport;

import java.net.Socket;

/**
 * Receives the socket opened for a wild card, or reject() when none can be opened.
 */
public interface Handler
{
    void run(Socket socket);

    void reject();
}
