package app.voice;

import com.obvovan.mobile.radio.cemara.MainActivity;

/**
 * Repeating task for {@link MainActivity}: kind 0 refreshes the network info every 5 seconds,
 * any other kind updates the speaking timer text every second.
 */
public final class MainTickRunnable implements Runnable {

    public final MainActivity activity;

    public final int kind;

    public MainTickRunnable(final MainActivity activity, final int kind) {

        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public final void run() {

        switch (this.kind) {

            case 0 -> {

                // Update network info periodically
                this.activity.updateNetworkInfo();

                this.activity.mainHandler.postDelayed(this, 5000);
            }

            default -> {

                final var diff = (System.currentTimeMillis() - this.activity.speakingStartTime);

                final var minute = (diff / (1000 * 60)) % 60;

                final var second = (diff / 1000) % 60;

                final var msg = String.format("%02d:%02d", minute, second);

                this.activity.runOnUiThread(new MainUiRunnable(this.activity, msg, 8));

                this.activity.speakingTimerHandler.postDelayed(this, 1000);
            }
        }
    }
}
