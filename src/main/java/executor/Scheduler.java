package executor;

import t1.d_2;

public final class Scheduler extends d_2 {

    public volatile static Scheduler instance;

    public WorkerPool worker;
}
