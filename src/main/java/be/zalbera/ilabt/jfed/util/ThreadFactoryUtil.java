package be.zalbera.ilabt.jfed.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Class that makes ThreadFactories to use with ThreadPools, where the thread names
 * are made from the threadpool name instead of the default "Pool-..."
 */
public class ThreadFactoryUtil {

    /**
     * ThreadFactory with custom thread names, normal priority threads
     * and an optionally forced daemon status of created threads.
     */
    static class ThreadFactoryUtilThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Nonnull private final String namePrefix;
        private final Boolean forceDaemon;

        /**
         * poolNumber tells apart factories made with the same poolId, e.g. the second factory for
         * "sync" names its threads "sync-2-thread-1", "sync-2-thread-2", ...
         */
        ThreadFactoryUtilThreadFactory(@Nonnull String poolId, int poolNumber, Boolean forceDaemon) {
            SecurityManager s = System.getSecurityManager();
            this.forceDaemon = forceDaemon;
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = poolId + "-" + poolNumber + "-thread-";
        }

        @Override
        public Thread newThread(@Nonnull Runnable r) {
            // Thread numbers start at 1 and are taken atomically, so concurrent newThread calls
            // never get duplicate names within one factory.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);

            // A new thread inherits daemon status and priority from the thread that creates it, so
            // both are reset here; null means non-daemon.
            if(forceDaemon != null){
                t.setDaemon(forceDaemon);
            }else{
                if(t.isDaemon()){
                    t.setDaemon(false);
                }
            }
            if(t.getPriority() != Thread.NORM_PRIORITY){
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * Keyed by pool name; each value is the next pool number to hand out for that name, starting
     * at 1.
     */
    private static Map<String, AtomicInteger> poolIdUsageCount = new ConcurrentHashMap<>();

    /**
     * @param poolIdName base name for threads, will be numbered
     * @return ThreadFactory to use for Executor.newFixedThreadPool(...), Executor.newCachedThreadPool(...), Executors.newScheduledThreadPool(...), ...
     */
    public static ThreadFactory getFactory(@Nonnull String poolIdName) {
        return getFactory(poolIdName, null);
    }


    /**
     * @param poolIdName base name for threads, will be numbered
     * @param forceDaemon Set to TRUE if all threads of this pool are daemon threads.
     *                    Set to FALSE if all threads of this pool are non-daemon threads. (default for ThreadPool is non-Daemon threads)
     *                    Set to NULL to use the default: threads of this pool are made non-daemon threads
     * @return ThreadFactory to use for Executor.newFixedThreadPool(...), Executor.newCachedThreadPool(...), Executors.newScheduledThreadPool(...), ...
     */
    public static ThreadFactory getFactory(@Nonnull String poolIdName, Boolean forceDaemon) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one counter per name, and
        // getAndIncrement gives each concurrent caller a distinct pool number.
        AtomicInteger poolNumber = poolIdUsageCount.computeIfAbsent(poolIdName, (key) -> new AtomicInteger(1));
        return new ThreadFactoryUtilThreadFactory(poolIdName, poolNumber.getAndIncrement(), forceDaemon);
    }
}
