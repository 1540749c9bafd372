/*
 * A Runnable whose run does nothing, for places that need a Runnable but no action.
 */
package app.voice;

public final class NoOpRunnable implements Runnable {

    @Override
    public final void run() {
        // nop
    }
}
