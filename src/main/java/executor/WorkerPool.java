package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import t1.d_2;

public final class WorkerPool extends d_2 {
    
    public final ExecutorService executor;

    public Object value;

    public WorkerPool() {

        this.executor = Executors.newFixedThreadPool(4, new WorkerThreadFactory());
    }
}
