/*
 * Collects process-wide counters for the client transport: signalling channels and their traffic,
 * ping round trips, direct and transport RMI sockets with their bytes, RMI pings and RPC calls. A
 * single instance is made when the class loads, and its constructor schedules three periodic jobs
 * on one daemon thread: one turns pings unanswered for ten minutes into lost pings, the other two
 * forget sockets that are closed or collected and lower the open-socket gauges. Callers report
 * events through package or public methods; minimum and maximum values are kept with
 * compare-and-set loops, and averages are derived when read.
 */
package so.rmi.transport.client;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.SystemTime;

final public class KTLStat {
  /**
   * Ping timestamps and their differences are in nanoseconds, so the ten minutes are too.
   */
  static final private long PINGS_TIMEOUT = TimeUnit.MINUTES.toNanos(10);
  static final private ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){
    @Override
    public Thread newThread(Runnable task){
      // A daemon, so that the sweeps never keep the JVM from exiting.
      Thread thread = new Thread(task, "KTLStat");
      thread.setDaemon(true);
      return thread;
    }
  });
  /**
   * Declared after EXEC, so static initialisation has the executor ready when this constructor
   * schedules its jobs.
   */
  static final private KTLStat instance = new KTLStat();
  static public KTLStat getInstance(){return instance;}
  
  private final AtomicInteger totalSignalingChannels = new AtomicInteger();  
  private final AtomicInteger currentSignallingChannels = new AtomicInteger();
  final AtomicLong scSent = new AtomicLong();
  final AtomicLong scReceived = new AtomicLong();
  private final AtomicInteger sentPings = new AtomicInteger();
  private final AtomicInteger receivedPings = new AtomicInteger();
  private final AtomicInteger pingsFails = new AtomicInteger();
  private final AtomicInteger pingsTimeout = new AtomicInteger();
  private final AtomicInteger pingsLost = new AtomicInteger();
  private final AtomicLong pingsTotalTime = new AtomicLong();
  /**
   * Each extreme starts at the opposite limit so the first sample replaces it; until a sample
   * arrives the getters return Long.MIN_VALUE or Long.MAX_VALUE.
   */
  private final AtomicLong pingsMaxTime = new AtomicLong(Long.MIN_VALUE);
  private final AtomicLong pingsMinTime = new AtomicLong(Long.MAX_VALUE);
  private final AtomicInteger rmiTotalDirectSocket = new AtomicInteger();
  private final AtomicInteger rmiDirectSocket = new AtomicInteger();
  final AtomicLong rmiDirectSent = new AtomicLong();
  final AtomicLong rmiDirectReceived = new AtomicLong();
  private final AtomicInteger rmiTotalSocket = new AtomicInteger();
  private final AtomicInteger rmiSocket = new AtomicInteger();
  final AtomicLong rmiSent = new AtomicLong();
  final AtomicLong rmiReceived = new AtomicLong();
  private final AtomicInteger rmiPings = new AtomicInteger();
  private final AtomicInteger rmiPingsFails = new AtomicInteger();
  private final AtomicLong rmiPingsTotalTime = new AtomicLong();
  private final AtomicLong rmiPingsMaxTime = new AtomicLong(Long.MIN_VALUE);
  private final AtomicLong rmiPingsMinTime = new AtomicLong(Long.MAX_VALUE);  
  private final AtomicInteger rmiRPCTotal = new AtomicInteger();  
  private final AtomicInteger rmiRPC = new AtomicInteger();  
  private final AtomicInteger rmiRPCFailed = new AtomicInteger();
  private final AtomicLong rmiRPCTotalTime = new AtomicLong();
  private final AtomicLong rmiRPCMaxTime = new AtomicLong(Long.MIN_VALUE);
  private final AtomicLong rmiRPCMinTime = new AtomicLong(Long.MAX_VALUE);  
  /**
   * Pending pings by send timestamp; the value turns TRUE once a timeout is counted. Sorted keys
   * let LostDetecting take every entry at or before a cutoff.
   */
  private final ConcurrentNavigableMap<Long, Boolean> pingTimestamps = new ConcurrentSkipListMap<Long, Boolean>();
  /**
   * Weak references do not keep a socket alive; a collected socket counts as closed in the sweeps.
   */
  private final List<WeakReference<Socket>> directSockets = new CopyOnWriteArrayList<WeakReference<Socket>>();
  private final List<WeakReference<Socket>> sockets = new CopyOnWriteArrayList<WeakReference<Socket>>();
  
  private KTLStat(){
    // Delays and periods in seconds: the lost-ping check starts after 20 then runs every 2, direct
    // sockets after 10 then every 5, transport sockets after 10 then every 3. With a fixed delay a
    // slow run pushes the next one back instead of overlapping it.
    EXEC.scheduleWithFixedDelay(new LostDetecting(), 20, 2, TimeUnit.SECONDS);
    EXEC.scheduleWithFixedDelay(new CloseDirectSocket(), 10, 5, TimeUnit.SECONDS);
    EXEC.scheduleWithFixedDelay(new CloseSocket(), 10, 3, TimeUnit.SECONDS);
  }

  public int getTotalSignalingChannels() {
    return  this.totalSignalingChannels.get();
  }
  
  public int getCurrentSignallingChannels() {
    return  this.currentSignallingChannels.get();
  }
  
  public long getSignalingChannelSent() {
    return  this.scSent.get();
  }
  
  public long getSignalingChannelReceived() {
    return  this.scReceived.get();
  }
  
  public int getSentPings() {
    return  this.sentPings.get();
  }
  
  public int getReceivedPings() {
    return  this.receivedPings.get();
  }
  
  public int getFailPings() {
    return  this.pingsFails.get();
  }

  public int getTimeoutPings() {
    return  this.pingsTimeout.get();
  }
  
  public int getLostPings() {
    return  this.pingsLost.get();
  }  
  
  public long getTotalPingTime() {
    return  this.pingsTotalTime.get();
  }
  
  public long getMaxPingTime() {
    return this.pingsMaxTime.get();
  }
  
  public long getMinPingTime() {
    return this.pingsMinTime.get();
  }
  
  /**
   * Mean round trip over received pings, or -1 before any. Example: 3 pings totalling 900 give
   * 300.
   */
  public long getAvgPingTime() {
    int ps = this.receivedPings.get();
    if( ps <=0 )
      return -1L;
    long total = this.pingsTotalTime.get();
    return total/ps;
  }

  public int getRmiTotalDirectSocket() {
    return  this.rmiTotalDirectSocket.get();
  }
  
  public int getRmiDirectSocket() {
    return  this.rmiDirectSocket.get();
  }  
  
  public long getRmiDirectReceived() {
    return  this.rmiDirectReceived.get();
  }
  
  public long getRmiDirectSent() {
    return  this.rmiDirectSent.get();
  }  
  
  public int getRmiTotalSocket() {
    return  this.rmiTotalSocket.get();
  }
  
  public int getRmiSocket() {
    return  this.rmiSocket.get();
  }
  
  public long getRmiReceived() {
    return  this.rmiReceived.get();
  }
  
  public long getRmiSent() {
    return  this.rmiSent.get();
  }
  
  public int getRmiPings() {
    return  this.rmiPings.get();
  }
  
  public int getRmiPingsFail() {
    return  this.rmiPingsFails.get();
  }
  
  public long getRmiTotalPingTime() {
    return  this.rmiPingsTotalTime.get();
  }
  
  public long getRmiMaxPingTime() {
    return this.rmiPingsMaxTime.get();
  }
  
  public long getRmiMinPingTime() {
    return this.rmiPingsMinTime.get();
  }
  
  public long getRmiAvgPingTime() {
    int ps = this.rmiPings.get();
    if( ps <=0 )
      return -1L;
    long total = this.rmiPingsTotalTime.get();
    return total/ps;
  }
  
  public int getRmiRpcTotal(){
    return this.rmiRPCTotal.get();
  }
  
  public int getRmiRpcCurrent(){
    return this.rmiRPC.get();
  }

  public int getRmiRpcFail(){
    return this.rmiRPCFailed.get();
  }
  
  public long getRmiRpcTotalTime() {
    return  this.rmiRPCTotalTime.get();
  }

  public long getRmiRpcMaxTime() {
    return this.rmiRPCMaxTime.get();
  }
  
  public long getRmiRpcMinTime() {
    return this.rmiRPCMinTime.get();
  }
  
  public long getRmiRpcAvgTime() {
    // Completed calls are derived as started minus running minus failed. Example: 10 started, 2
    // running and 1 failed give 7, so a total time of 700 averages 100. A call ended by
    // rmiRPCRemove adds no time yet counts as completed here.
    int ps = this.rmiRPCTotal.get() - this.rmiRPC.get() - this.rmiRPCFailed.get();
    if( ps <=0 )
      return -1L;
    long total = this.rmiRPCTotalTime.get();
    return total/ps;
  }

  
  /**
   * Raises both the running total and the current gauge; removeSignalingChannel lowers only the
   * gauge.
   */
  void addSignalingChannel(){
    this.totalSignalingChannels.incrementAndGet();
    this.currentSignallingChannels.incrementAndGet();
  }
  
  void removeSignalingChannel(){
    this.currentSignallingChannels.decrementAndGet();
  }
  
  void addSignalingChannelReceived(long t){
    this.scReceived.addAndGet(t);
  }
  
  void addSignalingChannelSent(long t){
    this.scSent.addAndGet(t);
  }
  
  /**
   * Raises the collector to time unless it already holds at least that much; the compare-and-set
   * retries when another thread changed the value between read and write, so a concurrent larger
   * peak is never overwritten.
   */
  private void setPeek(AtomicLong collector, final long time){
    for( long t = collector.get(); 
        t < time && !collector.compareAndSet(t, time); 
        t = collector.get() );
  }
  
  /**
   * Mirror of setPeek for minimums: lowers the collector only while it holds more than time.
   */
  private void setDown(AtomicLong collector, final long time){
    for( long t = collector.get(); 
        t > time && !collector.compareAndSet(t, time); 
        t = collector.get() );
  }

  /**
   * Marks the ping pending and not yet timed out; a reply, a failure or the lost sweep later
   * removes it.
   */
  void sndPing(final long timestamp) {
    this.sentPings.incrementAndGet();
    this.pingTimestamps.put(timestamp, Boolean.FALSE);
  }

  /**
   * A key still pending counts as received. A missing key with a delta under the timeout was
   * already removed by an earlier reply or failure, so the reply is ignored; with a delta at or
   * past the timeout the sweep already counted it lost, so it moves from lost to received.
   * Example: a reply eleven minutes late takes lost from 1 to 0 and raises received by 1.
   */
  void rcvPing(final long timestamp) {
    final long now = SystemTime.currentNanoTime();
    final long delta = now - timestamp;

    Boolean timeout = this.pingTimestamps.remove(timestamp);
    if (timeout == null) {
      if (delta < PINGS_TIMEOUT) {
        // looks like old timestamp removed
        return;
      }
      this.pingsLost.decrementAndGet();
      this.receivedPings.incrementAndGet();
    } else {
      this.receivedPings.incrementAndGet();
    }
    // Total, maximum and minimum come only from replies counted above.
    this.pingsTotalTime.addAndGet(delta);
    setPeek(this.pingsMaxTime, delta);
    setDown(this.pingsMinTime, delta);
  }

  /**
   * A still-pending ping is also taken out of sentPings, so a failed send does not count as sent;
   * the failure counter rises either way.
   */
  void failPing(final long timestamp) {
    Boolean timeout = this.pingTimestamps.remove(timestamp);
    if (timeout != null)
      this.sentPings.decrementAndGet();
    this.pingsFails.incrementAndGet();
  }

  /**
   * The entry stays in the map after a timeout, so a late reply can still be received or the sweep
   * can still count it lost.
   */
  void timeoutPing(final long timestamp) {
    // do only once
    if( this.pingTimestamps.replace(timestamp, Boolean.FALSE, Boolean.TRUE) )
      this.pingsTimeout.incrementAndGet();

  }

  /**
   * Counts a ping lost only if it is still pending, so whichever of reply and sweep removes the
   * key first decides how it is counted.
   */
  private void lost(final Long timestamp) {
    Boolean timeout = this.pingTimestamps.remove(timestamp);
    if( timeout != null )
      this.pingsLost.incrementAndGet();
  }

  /**
   * The total counts every socket ever added; the current gauge drops when CloseDirectSocket finds
   * the socket closed or collected.
   */
  void addRMIDirectSocket(Socket sock) {
    this.rmiTotalDirectSocket.incrementAndGet();
    this.rmiDirectSocket.incrementAndGet();
    this.directSockets.add(new WeakReference<Socket>(sock));
  }

  void addRMISocket(Socket sock) {
    this.rmiTotalSocket.incrementAndGet();
    this.rmiSocket.incrementAndGet();
    this.sockets.add(new WeakReference<Socket>(sock));
  }

  public void rmiPing(final long time) {
    this.rmiPings.incrementAndGet();
    this.rmiPingsTotalTime.addAndGet(time);
    setPeek(this.rmiPingsMaxTime, time);
    setDown(this.rmiPingsMinTime, time);
  }

  public void rmiPingFail() {
    this.rmiPingsFails.incrementAndGet();
  }

  /**
   * Raises both total and running; each of the four ending methods lowers running once, and
   * rmiRPCInvokingStopped also undoes the total.
   */
  public void rmiRPCInvoking() {
    this.rmiRPCTotal.incrementAndGet();
    this.rmiRPC.incrementAndGet();
  }

  /**
   * The only ending that adds time and updates the minimum and maximum.
   */
  public void rmiRPCInvoked(final long time) {
    this.rmiRPC.decrementAndGet();
    this.rmiRPCTotalTime.addAndGet(time);
    setPeek(this.rmiRPCMaxTime, time);
    setDown(this.rmiRPCMinTime, time);
  }

  public void rmiRPCInvokingStopped() {
    this.rmiRPC.decrementAndGet();
    this.rmiRPCTotal.decrementAndGet();
  }

  public void rmiRPCInvokeFail() {
    this.rmiRPC.decrementAndGet();
    this.rmiRPCFailed.incrementAndGet();
  }

  public void rmiRPCRemove() {
    this.rmiRPC.decrementAndGet();
  }

  private class LostDetecting implements Runnable {
    @Override
    public void run() {
      final long now = SystemTime.currentNanoTime();
      // Pings sent at or before this cutoff have waited the full timeout.
      final long before = now - PINGS_TIMEOUT;
      // nothing can be lost before the clock has run past the timeout
      if( before < 0L && now >= 0L )
        return;
      // The head view is copied first because lost removes keys from the map it views; lost then
      // removes each key by itself, so a reply that arrives meanwhile is not also counted lost.
      ConcurrentNavigableMap<Long,Boolean> head = KTLStat.this.pingTimestamps.headMap(before, true);
      if( !head.isEmpty() ){
        Set<Long> losts = new TreeSet<Long>(head.keySet());
        for( Long t: losts )
          KTLStat.this.lost(t);
      }
    }
  }
  
  private class CloseDirectSocket implements Runnable {

    @Override
    public void run() {
      try {
      for (Iterator<WeakReference<Socket>> it = directSockets.iterator();
                it.hasNext();) {
            WeakReference<Socket> ref = it.next();
            Socket sock = ref.get();
            // CopyOnWriteArrayList iterators read a snapshot, so removing during the loop is
            // allowed; only the single scheduler thread runs these sweeps, so each dead reference
            // lowers the gauge once.
            if( sock == null || sock.isClosed() ){
              directSockets.remove(ref);
              KTLStat.this.rmiDirectSocket.decrementAndGet();
            }
      }  
      } catch (Throwable ex){
        Logger.getLogger (KTLStat.CloseSocket.class.getName ()).log(Level.SEVERE, null, ex);
      }
    }
  } 
  private class CloseSocket implements Runnable {

    @Override
    public void run() {
      try {
      for (Iterator<WeakReference<Socket>> it = sockets.iterator();
                it.hasNext();) {
            WeakReference<Socket> ref = it.next();
            Socket sock = ref.get();
            // Same sweep as for direct sockets, lowering the transport socket gauge.
            if( sock == null || sock.isClosed() ){
              sockets.remove(ref);
              KTLStat.this.rmiSocket.decrementAndGet();
            }
            
      }   
            } catch (Throwable ex){
        Logger.getLogger (KTLStat.CloseSocket.class.getName ()).log(Level.SEVERE, null, ex);
      }    
    }
  } 
}
