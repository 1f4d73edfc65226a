/*
 * Checks the counters of the shared KTLStat singleton: the RPC time average, maximum and minimum
 * over completed calls, and how ping sends, timeouts, failures and late answers are counted. It
 * also checks that just loading the class still lets a separate JVM exit on its own.
 */
package so.rmi.transport.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.util.SystemTime;

class KTLStatTest
{
    private final KTLStat stat = KTLStat.getInstance();

    @Test
    void rpcAverageDividesByCompletedCalls()
    {
        // These are the values before any completed call, and they hold only while no other test
        // has touched the shared instance.
        assertEquals(-1L, stat.getRmiRpcAvgTime());
        assertEquals(Long.MIN_VALUE, stat.getRmiRpcMaxTime());
        assertEquals(Long.MAX_VALUE, stat.getRmiRpcMinTime());
        for (int i = 0; i < 10; i++) {
            stat.rmiRPCInvoking();
        }
        for (int i = 1; i <= 7; i++) {
            stat.rmiRPCInvoked(i * 100L);
        }
        stat.rmiRPCInvokeFail();
        /* 10 started, 2 in flight, 1 failed: 2800 over 7 */
        assertEquals(400L, stat.getRmiRpcAvgTime());
        // The maximum and minimum come only from the seven recorded durations, where i = 7 gives
        // 700 and i = 1 gives 100.
        assertEquals(700L, stat.getRmiRpcMaxTime());
        assertEquals(100L, stat.getRmiRpcMinTime());
    }

    @Test
    void pingAveragesAndLateAnswers()
    {
        assertEquals(-1L, stat.getAvgPingTime());
        final long timedOut = SystemTime.currentNanoTime();
        stat.sndPing(timedOut);
        // The timeout is reported twice for the same timestamp but counted once.
        stat.timeoutPing(timedOut);
        stat.timeoutPing(timedOut);
        assertEquals(1, stat.getTimeoutPings());
        // An answer that arrives after its ping timed out still counts as received.
        stat.rcvPing(timedOut);
        assertEquals(1, stat.getReceivedPings());

        final long failed = timedOut + 1;
        stat.sndPing(failed);
        stat.failPing(failed);
        assertEquals(1, stat.getSentPings());
        assertEquals(1, stat.getFailPings());
        // An answer to a failed ping is not counted, so received stays at 1 and the average, taken
        // over one answer, equals the total.
        stat.rcvPing(failed);
        assertEquals(1, stat.getReceivedPings());
        assertEquals(stat.getTotalPingTime(), stat.getAvgPingTime());
    }

    @Test
    void programThatUsesTheStatisticsEnds(@TempDir Path dir) throws Exception
    {
        final Path program = Files.writeString(dir.resolve("Uses.java"),
                "class Uses { public static void main(String[] args) { so.rmi.transport.client.KTLStat.getInstance(); } }");
        final Path classes = Path.of(KTLStat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes.toString(), program.toString()).redirectErrorStream(true).start();
        try {
            // If getInstance left a non-daemon thread running, the child JVM would outlive main
            // and waitFor would return false. The merged output of the child becomes the failure
            // message.
            assertTrue(java.waitFor(30, TimeUnit.SECONDS), "the JVM is still running after main returned");
            assertEquals(0, java.exitValue(), new String(java.getInputStream().readAllBytes()));
        } finally {
            java.destroyForcibly();
        }
    }
}
