/*
 * Routes a view click to one of four static MainActivity handlers, passing the stored activity and
 * the clicked view; the int kind given at construction picks which handler runs.
 */
package app.voice;

import android.view.View;

import com.obvovan.mobile.radio.cemara.MainActivity;

/**
 * Click listener that forwards to one of four {@link MainActivity} handlers chosen by {@code kind}.
 */
public final class ActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public final int kind;

    public ActivityClickListener(final MainActivity activity, final int kind) {

        this.kind = kind;

        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View view) {

        // Kinds 0, 1 and 2 each map to their own handler; any other value, including negatives,
        // falls through to logout.
        switch (this.kind) {

            case 0 -> MainActivity.showOnlineUsersOnClick(this.activity, view);

            case 1 -> MainActivity.openSettings(this.activity, view);

            case 2 -> MainActivity.selectChannelOnClick(this.activity, view);

            default -> MainActivity.logoutOnClick(this.activity, view);

        }

    }

}
