/*
 * A fixed pool shared by every submit caller; tasks beyond the thread count wait in the executor's
 * queue.
 */
package com.torbedor.iReader.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's pool for short background jobs (loading book data and the like). */
public final class ThreadPool {

    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * The size is max(2, cores): 8 cores give 8 threads, and a single core still gives 2. Daemon
     * threads named ThreadPool-1, ThreadPool-2 and so on do not keep the VM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ThreadPool-" + COUNT.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    private ThreadPool() {
    }

    /** Runs {@code task} on a pool thread. */
    public static Future<?> submit(Runnable task) {
        // An exception thrown by the task is kept in the Future and only surfaces through get().
        return EXECUTOR.submit(task);
    }
}
