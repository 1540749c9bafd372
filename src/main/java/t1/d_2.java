package t1;

/** Common base of the executors in package executor. */
public abstract class d_2 {
}
