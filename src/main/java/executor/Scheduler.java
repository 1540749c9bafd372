/*
 * Holds a volatile static instance slot and a WorkerPool field, and declares no methods of its
 * own.
 */
package executor;

public final class Scheduler extends ExecutorBase {

    /**
     * Because the field is volatile, a write from one thread is seen by reads on other threads.
     */
    public volatile static Scheduler instance;

    public WorkerPool worker;
}
