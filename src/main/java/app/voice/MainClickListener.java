package app.voice;

import android.view.View;

import com.obvovan.mobile.radio.cemara.MainActivity;

/**
 * Click listener that forwards to a {@link MainActivity} handler chosen by {@code kind}:
 * kinds 0 and 1 carry a dialog, any other kind carries a {@link UserDetail}.
 */
public final class MainClickListener implements View.OnClickListener {

    public final int kind;

    public final MainActivity activity;

    public final Object target;

    public MainClickListener(final MainActivity activity, final UserDetail user) {

        this.kind = 2;

        this.target = user;

        this.activity = activity;
    }

    public MainClickListener(final MainActivity activity,
                             final androidx.appcompat.app.AlertDialog dialog, final int kind) {

        this.kind = kind;

        this.activity = activity;

        this.target = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final View view) {

        switch (this.kind) {

            case 0 -> MainActivity.minimizeFromDialog(this.activity, (androidx.appcompat.app.AlertDialog) this.target, view);

            case 1 -> MainActivity.exitFromDialog(this.activity, (androidx.appcompat.app.AlertDialog) this.target, view);

            default -> MainActivity.showUserDetails((UserDetail) this.target, this.activity, view);
        }
    }
}
