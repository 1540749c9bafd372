package com.obvovan.mobile.radio.cemara

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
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

/** Register against the stand-in server, and the settings screen's jobs. */
@RunWith(RobolectricTestRunner::class)
class RegisterAndSettingsTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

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
        val activity = register("user" + System.nanoTime())
        waitFor("closed") { activity.isFinishing }
        assertEquals("Registrasi berhasil! Silakan login", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerTakenNameShowsTheServersError() {
        register("budi")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username sudah dipakai", ShadowToast.getTextOfLatestToast())
    }

    private fun keyCapture(): FrameLayout {
        val dialog = ShadowDialog.getLatestDialog()
        return (dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as FrameLayout
    }

    @Test
    fun setPttKeySavesItAndRefusesReservedKeys() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnSetPtt).performClick()
        val capture = keyCapture()
        capture.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("dicadangkan"))
        assertEquals(0, settings.sharedPrefs.getInt("ptt_keycode", 0))
        capture.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        assertEquals(KeyEvent.KEYCODE_CAMERA, settings.sharedPrefs.getInt("ptt_keycode", 0))
        assertEquals("Tombol PTT saat ini: Camera", settings.txtCurrentKey.text.toString())
    }

    @Test
    fun rogerBeepButtonOpensItsSettingsScreen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnRogerBeepSettings).performClick()
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun checkUpdateOffersTheNewVersion() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnCheckUpdate).performClick()
        waitFor("update dialog") { settings.resetDialog?.isShowing == true }
        assertTrue(settings.resetDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).text.toString() == "Update Sekarang")
    }
}
