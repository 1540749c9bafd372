/*
 * Shows the update offer dialog for a server version on the settings screen. The confirm button
 * starts the download through DialogClickListener mode 2. The later button, added only for
 * optional updates, dismisses the dialog through DialogActionListener.
 */
package app.voice

import com.obvovan.mobile.radio.cemara.SettingsActivity
import app.dialog.AlertDialogBuilder

class UpdateAvailableRunnable : Runnable {
    private val activity: SettingsActivity
    private val version: String
    private val changelog: String
    private val mandatory: Boolean

    /**
     * changelog is the changelog text, and mandatory tells whether the update is mandatory.
     */
    constructor(
        activity: SettingsActivity,
        version: String,
        changelog: String,
        mandatory: Boolean
    ) {
        this.activity = activity
        this.version = version
        this.changelog = changelog
        this.mandatory = mandatory
    }

    override fun run() {
        val builder = AlertDialogBuilder(activity)
        val params = builder.params
        params.title = "Update Tersedia!"
        params.message = "Versi baru: $version\n\nPerubahan:\n$changelog\n\n${if (mandatory) "Update wajib! Aplikasi akan ditutup jika tidak update." else ""}"

        builder.setPositiveButton("Update Sekarang", DialogClickListener(activity, version, 2))
        if (!mandatory) {
            builder.setNegativeButton("Nanti", DialogActionListener(activity, 6))
        }

        // The dialog is kept in resetDialog so DialogActionListener can dismiss it. A mandatory
        // update can't be cancelled by back or outside taps, which leaves only the update button.
        activity.resetDialog = builder.create()
        activity.resetDialog?.setCancelable(!mandatory)
        activity.resetDialog?.show()
    }
}
