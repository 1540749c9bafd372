/*
 * Wraps a fixed pool of four threads built by WorkerThreadFactory, plus an untyped value field.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerPool extends ExecutorBase {
    
    public final ExecutorService executor;

    public Object value;

    public WorkerPool() {

        // At most four tasks run at once; further submissions wait in the queue until a thread is
        // free.
        this.executor = Executors.newFixedThreadPool(4, new WorkerThreadFactory());
    }
}
