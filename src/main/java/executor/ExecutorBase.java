package executor;

/** Common base of the executors in this package. */
public abstract class ExecutorBase {
}
