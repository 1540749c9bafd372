/*
 * Creates daemon threads named worker-1, worker-2 and so on, with each factory counting from one.
 */
package executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes the WorkerPool's daemon threads, numbered in order. */
public final class WorkerThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, "worker-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM running on exit.
        thread.setDaemon(true);
        return thread;
    }
}
