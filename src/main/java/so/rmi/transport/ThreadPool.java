package so.rmi.transport;

/**
 * Runs the transport's tasks on daemon threads, so they never hold the JVM open.
 */
public final class ThreadPool
{
    private ThreadPool()
    {
    }

    public static void startThread(int priority, Runnable task)
    {
        final Thread thread = new Thread(task, "so.rmi.transport-" + priority);
        thread.setDaemon(true);
        thread.setPriority(priority);
        thread.start();
    }
}
