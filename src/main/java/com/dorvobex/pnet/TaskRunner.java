/*
 * Runs caller-supplied Runnables on new threads, keeping a JSON description of each in a shared
 * pending map from start until it finishes, fails or times out. startThread calls maybeMonitor
 * first, captures the caller's stack, then hands off to runTask on the new thread. A positive time
 * limit routes the work through runWithTimeout, which runs it on a single-thread executor and
 * waits. Outcomes are logged, duration buckets and slow tasks are reported, and every twentieth
 * qualifying call records peak thread and task counts in settings.
 */
package com.dorvobex.pnet;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TaskRunner
{
  /**
   * Created once in the static block below, before any method in this class can use it.
   */
  private static final zerr.comp logger;

  static
  {
    final int seed = TextDecoder.seed();
    logger = util.getLogger(TextDecoder.decode(4, seed * 4 % seed != 0 ? TextDecoder.decode(111, "") : ""));
  }

  /**
   * Counts only the maybeMonitor calls that pass its build-name check; every twentieth such call
   * triggers monitorThreads.
   */
  private static final AtomicInteger callCounter = new AtomicInteger(0);
  /**
   * Supplies a unique pendingTasks key for each started thread, beginning at 1.
   */
  private static final AtomicInteger threadCounter = new AtomicInteger(0);
  /**
   * Concurrent because many task threads add and remove their own entries at once; each entry
   * lives from the start of runTask until its finally block.
   */
  private static final ConcurrentHashMap<Integer, JSONObject> pendingTasks = new ConcurrentHashMap<Integer, JSONObject>();
  /**
   * Stays null until the first getExecutor call; after that it holds exactly one shared executor,
   * under a single fixed key.
   */
  private static volatile HashMap<String, ExecutorService> executors;
  private static volatile HashMap<String, NamedThreadFactory> threadFactories = new HashMap<String, NamedThreadFactory>();
  /**
   * Latches after the first report of more than 20 pending tasks, so that report is sent at most
   * once per process.
   */
  private static boolean reported = false;

  /**
   * Includes the frames of getStackTrace and of this method itself, one element per line.
   */
  private static String getStackTraceText()
  {
    StringBuilder stack = new StringBuilder();
    StackTraceElement[] trace = Integer.parseInt("0") != 0 ? null : Thread.currentThread().getStackTrace();
    for ( StackTraceElement st : trace )
    {
      (Integer.parseInt("0") != 0 ? stack = null : stack).append(st);
      stack.append("\n");
    }
    return stack.toString();
  }

  /*
     Start a thread that runs the argument Runnable, catches its exceptions,
     and keeps it among the pending tasks while it runs
   */

  public static Thread startThread( final Runnable run, final String type, final String callingClass, final int timeLimit)
  {
    // Runs on the caller's thread, so the monitoring counters advance once per started task.
    maybeMonitor();
    // Captured here rather than inside the new thread, so the trace shows who launched the task.
    final JSONObject created = createTaskInfo(type, callingClass, getStackTraceText(), timeLimit);
    final JSONObject taskInfo;
    final int key;
    if (Integer.parseInt("0") != 0)
    {
      taskInfo = null;
      key = 1;
    }
    else
    {
      taskInfo = created;
      key = threadCounter.incrementAndGet();
    }
    // The thread is named after the task type, and all bookkeeping happens inside runTask on that
    // thread.
    Thread ret = new Thread(() -> 
    {
        runTask(key,  taskInfo, timeLimit, run, type, callingClass);
    }, type);


    ret.start();
    return ret;
  }

  /**
   * Synchronized so that concurrent first calls cannot build the map twice.
   */
  private static synchronized ExecutorService getExecutor(final String type)
  {
    if (executors == null)
    {
      HashMap<String, ExecutorService> map = new HashMap<String, ExecutorService>();
      int seed;
      if (Integer.parseInt("0") != 0)
      {
        seed = 1;
      }
      else
      {
        // The field is assigned before the entry is added, which is why the put below can go
        // through the field.
        executors = map;
        seed = StringDecoder.seed();
      }
      String name = seed * 3 % seed == 0 ? "" : StringDecoder.decode("", 92);
      if (Integer.parseInt("0") == 0)
      {
        name = StringDecoder.decode(name, -45);
      }
      ThreadFactory tf = getThreadFactory(name);
      final int keySeed = Integer.parseInt("0") != 0 ? 1 : StringDecoder.seed();
      final String key = keySeed * 2 % keySeed == 0 ? "" : StringDecoder.decode("", 125);
      executors.put(Integer.parseInt("0") == 0 ? StringDecoder.decode(key, 2145) : key, Executors.newSingleThreadExecutor(tf));
    }
    // A type without a stored executor gets a fresh single-thread executor on every call;
    // runWithTimeout shuts those down after use, while the stored one is kept.
    return (executors.containsKey(type) ? executors.get(type) : Executors.newSingleThreadExecutor(getThreadFactory(type)));
  }
  
  /**
   * Stores the trace, type, caller, creation Date and time limit; a JSONException is swallowed, so
   * the returned object may be missing later fields.
   */
  private static JSONObject createTaskInfo( final String type, final String callingMethod, final String trace, final int timeLimit)
  {
    JSONObject taskInfo = new JSONObject();
    try
    {
      int seed = StringDecoder.seed();
      taskInfo.put(StringDecoder.decode(seed * 3 % seed != 0 ? StringDecoder.decode("", 29) : "", 139), trace);
      seed = StringDecoder.seed();
      taskInfo.put(StringDecoder.decode(seed * 5 % seed == 0 ? "" : StringDecoder.decode("", 83), 235), type);
      seed = StringDecoder.seed();
      taskInfo.put(StringDecoder.decode(seed * 3 % seed != 0 ? TextDecoder.decode(29, "") : "", 2193), callingMethod);
      seed = StringDecoder.seed();
      taskInfo.put(StringDecoder.decode(seed * 3 % seed != 0 ? TextDecoder.decode(13, "") : "", 136), new Date());
      seed = StringDecoder.seed();
      taskInfo.put(StringDecoder.decode(seed * 2 % seed == 0 ? "" : StringDecoder.decode("", 59), -5), timeLimit);
    }
    catch (JSONException e)
    {
    }
    return taskInfo;
  }

  private static void runTask(final int key, final JSONObject taskInfo, final int timeLimit, final Runnable run, final String type, final String callingClass)
  {
    if (Integer.parseInt("0") == 0)
    {
      // Registered before the size check, so this task counts toward the threshold of 20.
      pendingTasks.put(key, taskInfo);
    }

    if (pendingTasks.size() > 20 && !reported)
    {
      reported = true;
      final int seed = Integer.parseInt("0") != 0 ? 1 : StringDecoder.seed();
      final String event = seed * 3 % seed != 0 ? StringDecoder.decode("", 102) : "";
      util.report(Integer.parseInt("0") == 0 ? StringDecoder.decode(event, 71) : event, taskInfo.toString());
    }
        
    try
    {
      // A zero or negative limit runs the Runnable directly on this thread with no timeout.
      if (timeLimit > 0)
      {
        if (!runWithTimeout(run, type, timeLimit))
        {
          // A timed-out task is reported only when its type and caller are not on the whitelist;
          // it is logged either way.
          if (!matchesWhitelist(type, callingClass))
          {
            final int seed = StringDecoder.seed();
            final String event = seed * 4 % seed == 0 ? "" : StringDecoder.decode("", 11);
            util.report(Integer.parseInt("0") == 0 ? StringDecoder.decode(event, 78) : event, taskInfo.toString());
          }
          final int seed = StringDecoder.seed();
          String msg = seed * 4 % seed == 0 ? "" : StringDecoder.decode("", 70);
          if (Integer.parseInt("0") == 0)
          {
            msg = StringDecoder.decode(msg, 6);
          }
          final Object[] o = { type, callingClass, util.formatDuration(timeLimit) };
          logger.err(msg, o);
          // Returning here still runs the finally block, so a timed-out task leaves the pending
          // map.
          return;
        }
      }
      else
      {
        run.run();
      }
      final int seed = StringDecoder.seed();
      String msg = seed * 3 % seed != 0 ? StringDecoder.decode("", 76) : "";
      if (Integer.parseInt("0") == 0)
      {
        msg = StringDecoder.decode(msg, -28);
      }
      Object[] o = { type, callingClass };
      logger.debug(msg, o);
    }
    catch (Exception e)
    {
      final int seed = Integer.parseInt("0") != 0 ? 1 : StringDecoder.seed();
      String msg = seed * 5 % seed == 0 ? "" : TextDecoder.decode(12, "");
      if (Integer.parseInt("0") == 0)
      {
        msg = StringDecoder.decode(msg, 315);
      }
      Object[] o2 = {type, callingClass, zerr.e2s(e) };
      logger.err(msg, o2);
    }
    finally
    {
      // Runs on every path, so the pending map holds only tasks that are still in progress.
      pendingTasks.remove(key);
    }
  }

  // Returns false when the task did not finish within the time limit
  private static boolean runWithTimeout( final Runnable r, final String type, final int timeLimit) throws ExecutionException, InterruptedException
  {
    // The measured time includes any wait in the queue of the shared single-thread executor.
    final long startTime = System.currentTimeMillis();
    final ExecutorService exec = (Integer.parseInt("0") != 0 ? null : getExecutor(type));
    Future<?> f = exec.submit(r);
    boolean ret;
    try
    {
      // Throws ExecutionException if the task itself threw; that exception leaves this method
      // before the duration is logged.
      f.get(timeLimit, TimeUnit.MILLISECONDS);
      ret = true;
    }
    catch (TimeoutException ee)
    {
      // Cancelling with true interrupts the worker thread; a task that ignores interrupts keeps
      // running.
      f.cancel(true);
      ret = false;
    }
    finally
    {
      // Only per-call executors are shut down; shutdownNow also interrupts their threads.
      if (!executors.containsKey(type))
      {
        exec.shutdownNow();
      }
    }
    
    final long endTime = System.currentTimeMillis();
    final long duration = (Integer.parseInt("0") != 0 ? 0L : endTime - startTime);
    final int seed = StringDecoder.seed();
    String msg = seed * 3 % seed == 0 ? "" : TextDecoder.decode(11, "");
    if (Integer.parseInt("0") == 0)
    {
      msg = StringDecoder.decode(msg, 305);
    }
    logger.notice(msg, new Object[] { type, duration });

    // Report the first duration bucket the run fits into
    for (final int i : new int[] { 50, 100, 250, 500, 1000, 1500, 2000 })
    {
      if (duration < i)
      {
        final int formatSeed = StringDecoder.seed();
        String format = formatSeed * 4 % formatSeed == 0 ? "" : StringDecoder.decode("", 116);
        if (Integer.parseInt("0") == 0)
        {
          format = StringDecoder.decode(format, -53);
        }
        util.report(zerr.LNOTICE, String.format(format, type, i), "" + duration, "", true);
        break;
      }
    }
    return ret;
  }

  /**
   * Applies only to two specific types and returns false for all others.
   */
  private static boolean matchesWhitelist(final String type, final String fullClassName)
  {
    final int seed = TextDecoder.seed();
    if (!type.equals(TextDecoder.decode(3, seed * 5 % seed != 0 ? TextDecoder.decode(117, "") : "")))
    {
      final int seed2 = TextDecoder.seed();
      if (!type.equals(TextDecoder.decode(4, seed2 * 3 % seed2 == 0 ? "" : StringDecoder.decode("", 69))))
      {
        return false;
      }
    }
    final String [] whitelisted = DefaultSettings.whitelist.toArray(new String[0]);
    // An empty whitelist falls back to a single package prefix.
    String[] prefixes = ((whitelisted == null || whitelisted.length < 1) ? new String[] { util.getPackagePrefix() } : whitelisted);

    for (final String s : prefixes)
    {
      // A substring test, so a prefix that appears anywhere in the class name counts as a match.
      if (fullClassName.contains(s))
      {
        return true;
      }
    }
    return false;
  }

  private static synchronized NamedThreadFactory getThreadFactory( final String namePrefix)
  {
    /*
      Reuse one factory per name so its thread numbering continues
     */
    if (!threadFactories.containsKey(namePrefix))
    {
      // Each factory numbers its own threads from 1 upward.
      threadFactories.put(namePrefix, new NamedThreadFactory(namePrefix));
    }
    return threadFactories.get(namePrefix);
  }

  // Records and logs thread and pending task counts, reporting them once the check interval has passed
  private static void monitorThreads()
  {
    // Counts every live thread in the JVM, not only the threads started here.
    final int count = Thread.getAllStackTraces().size();
    final int threads = (Integer.parseInt("0") != 0 ? 1 : count);
    final int maxThreads = Math.max(count, util.settings.getInt(conf.MAX_THREADS));
    // True only when the current count equals or exceeds the stored peak, so the setting only ever
    // grows.
    if (maxThreads == threads)
    {
      util.settings.set(conf.MAX_THREADS, maxThreads);
    }
    final int pending = pendingTasks.size();
    final int tasks = (Integer.parseInt("0") != 0 ? 1 : pending);
    final int maxTasks = Math.max(pending, util.settings.getInt(conf.MAX_TASKS));
    if (maxTasks == tasks)
    {
      util.settings.set(conf.MAX_TASKS, maxTasks);
    }
    final int seed = (Integer.parseInt("0") != 0 ? 1 : TextDecoder.seed());
    final Object[] o = {threads};
    logger.notice(TextDecoder.decode(-17, seed * 5 % seed != 0 ? TextDecoder.decode(84, "") : ""), o);
    final int seed2 = (Integer.parseInt("0") != 0 ? 1 : TextDecoder.seed());
    final Object[] o2 = { tasks};
    logger.notice(TextDecoder.decode(189, seed2 * 4 % seed2 == 0 ? "" : TextDecoder.decode(47, "")), o2);

    final long now = System.currentTimeMillis();
    final long lastCheck = util.settings.getLong(conf.THREADS_CHECK_TIME);
    // The first call only records the time; reporting starts on a later call.
    if (lastCheck == 0L)
    {
      util.settings.set(conf.THREADS_CHECK_TIME, now);
    }
    else
    {
      final long msSinceLastCheck = (Integer.parseInt("0") != 0 ? now : (now - lastCheck));
      final int hour = 1000*60*60;
      // The interval defaults to one hour in milliseconds, 3,600,000, when no setting is present.
      if (msSinceLastCheck > util.settings.getIntOrDefault(conf.THREADS_CHECK_INTERVAL, hour))
      {
        util.report(conf.MAX_THREADS.toString(), "" + maxThreads);
        util.report(conf.MAX_TASKS.toString(), ""+ maxTasks);

        // Checked from largest to smallest, so a peak of 120 threads logs under bucket 100, and a
        // peak below 30 logs nothing.
        final int [] limits = new int[] { 1500, 1000, 500, 100, 50, 30 };

        for (int i : limits)
        {
          if (maxThreads >= i)
          {
            util.logCount(zerr.LERR,
              "" + conf.MAX_THREADS + i, maxThreads, true);
            break;
          }
        }
        // Reset only after a report, so the interval is measured from the last report.
        util.settings.set(conf.THREADS_CHECK_TIME, now);
      }
    }
  }

  public static void maybeMonitor()
  {
    // Monitoring happens only for builds whose name begins with a fixed prefix.
    if (util.buildName != null)
    {
      final String name = util.buildName;
      final int seed = StringDecoder.seed();
      if (name.startsWith(StringDecoder.decode(seed * 3 % seed == 0 ? "" : TextDecoder.decode(85, ""), 63)))
      {
        if (callCounter.incrementAndGet() % 20 == 0)
        {
          monitorThreads();
        }
      }
    }
  }

  /**
   * Names threads as the prefix plus a running number, so a prefix "io" yields io1, then io2.
   */
  public static class NamedThreadFactory implements ThreadFactory
  {
    private final String namePrefix;
    private int threadNumber = 0;

    public NamedThreadFactory(final String namePrefix)
    {
      this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread( final Runnable r)
    {
      threadNumber = (Integer.parseInt("0") == 0 ? 1 + threadNumber : 1);

      return new Thread(r, namePrefix + "" + threadNumber);
    }
  }
}
