/*
 * Drives RegisterActivity and SettingsActivity under Robolectric: registering a new and a taken
 * username, capturing the PTT key, opening the roger-beep screen, showing the version labels,
 * resetting, and the update download path. Results that arrive later, such as toasts and the
 * installer intent, are polled with waitFor. Settings state is read back through sharedPrefs and
 * the activity's views.
 */
package com.obvovan.mobile.radio.cemara

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Register against the stand-in server, and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class RegisterAndSettingsTest {
    /**
     * Fills the four fields and taps register. The outcome arrives later, so callers wait for it.
     */
    private fun register(name: String): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.etUsername.setText(name)
        activity.etKota.setText("Cimahi")
        activity.etProvinsi.setText("Jawa Barat")
        activity.etPassword.setText("pw12345")
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        return activity
    }

    @Test
    fun registerNewUserClosesTheScreen() {
        // A name suffixed with System.nanoTime() differs on every run, so this registration is
        // expected to succeed.
        val activity = register("user" + System.nanoTime())
        waitFor("closed") { activity.isFinishing }
        assertEquals("Registrasi berhasil! Silakan login", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerTakenNameShowsTheServersError() {
        // budi is expected to be registered already, so the toast must carry the refusal text.
        register("budi")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username sudah dipakai", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setPttKeySavesItAndRefusesReservedKeys() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnSetPtt).performClick()
        // keys pressed while the dialog shows reach its key capture
        val dialog = ShadowDialog.getLatestDialog()
        // Running the queued main-thread work first lets the dialog finish its setup before any
        // key is dispatched.
        shadowOf(Looper.getMainLooper()).idle()
        // DPAD_UP is refused with a toast containing dicadangkan, and ptt_keycode keeps its
        // default of 0, so nothing was saved.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("dicadangkan"))
        assertEquals(0, settings.sharedPrefs.getInt("ptt_keycode", 0))
        // An accepted key is saved, appears in txtCurrentKey under its display name Camera, and
        // closes the dialog.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        assertEquals(KeyEvent.KEYCODE_CAMERA, settings.sharedPrefs.getInt("ptt_keycode", 0))
        assertEquals("Tombol PTT saat ini: Camera", settings.txtCurrentKey.text.toString())
        assertTrue(!dialog.isShowing)
        // the dialog's own cancel button closes it; left open, it closes itself after 10 s
        settings.findViewById<Button>(R.id.btnSetPtt).performClick()
        // android.R.id.button2 is the AlertDialog's negative button.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button2).performClick()
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        settings.findViewById<Button>(R.id.btnSetPtt).performClick()
        // Eleven seconds is past the ten-second timeout, so the dialog has closed without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun rogerBeepButtonOpensItsSettingsScreen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnRogerBeepSettings).performClick()
        // nextStartedActivity returns the intent that the click started.
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun versionShownAndResetClearsPrefs() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Versi: 1.0.0", settings.txtVersionInfo.text.toString())
        assertEquals("Build: 1", settings.txtBuildInfo.text.toString())
        // Unchecking the switch writes status_bar_visible right away, as the read below shows.
        settings.switchStatusBar.isChecked = false
        assertTrue(!settings.sharedPrefs.getBoolean("status_bar_visible", true))
        // commit() writes synchronously, so the reset has a second key to clear.
        settings.sharedPrefs.edit().putInt("ptt_keycode", 27).commit()
        settings.findViewById<Button>(R.id.btnReset).performClick()
        settings.resetDialog!!.findViewById<Button>(android.R.id.button1)!!.performClick()
        // The restart itself ends the process 1 s later, so the looper is not advanced here
        assertEquals("Reset berhasil! Aplikasi akan restart...", ShadowToast.getTextOfLatestToast())
        // Zero entries shows that the reset removed both keys.
        assertEquals(0, settings.sharedPrefs.all.size)
    }

    @Test
    fun updateDownloadsAndOpensTheInstaller() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnCheckUpdate).performClick()
        // The update dialog is held in resetDialog and appears only after the update check
        // returns.
        waitFor("update dialog") { settings.resetDialog?.isShowing == true }
        settings.resetDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // Polls until the download finishes and the installer intent is started.
        waitFor("installer") { install = shadowOf(settings).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("content", install!!.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The downloading flag is cleared once the download has completed.
        assertTrue(!settings.updateManager.downloading)
    }

    @Test
    fun failedDownloadShowsGagal() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Calls the update dialog's click listener directly with version 9.9.9, skipping the
        // check. The download must fail with a toast that starts with Gagal and leave downloading
        // false.
        app.voice.DialogClickListener(settings, "9.9.9", 2).onClick(AlertDialog.Builder(settings).create(), 0)
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Gagal: ") == true }
        assertTrue(!settings.updateManager.downloading)
    }
}
