package so.rmi.transport.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import so.util.SystemTime;

class KTLStatTest
{
    private final KTLStat stat = KTLStat.getInstance();

    @Test
    void rpcAverageDividesByCompletedCalls()
    {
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
        assertEquals(700L, stat.getRmiRpcMaxTime());
        assertEquals(100L, stat.getRmiRpcMinTime());
    }

    @Test
    void pingAveragesAndLateAnswers()
    {
        assertEquals(-1L, stat.getAvgPingTime());
        final long timedOut = SystemTime.currentNanoTime();
        stat.sndPing(timedOut);
        stat.timeoutPing(timedOut);
        stat.timeoutPing(timedOut);
        assertEquals(1, stat.getTimeoutPings());
        stat.rcvPing(timedOut);
        assertEquals(1, stat.getReceivedPings());

        final long failed = timedOut + 1;
        stat.sndPing(failed);
        stat.failPing(failed);
        assertEquals(1, stat.getSentPings());
        assertEquals(1, stat.getFailPings());
        stat.rcvPing(failed);
        assertEquals(1, stat.getReceivedPings());
        assertEquals(stat.getTotalPingTime(), stat.getAvgPingTime());
    }
}
