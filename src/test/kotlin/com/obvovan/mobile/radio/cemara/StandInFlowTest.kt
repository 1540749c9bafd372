package com.obvovan.mobile.radio.cemara

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs of the login and main screens against the stand-ins of stubs/ (started by stubs/start). */
@RunWith(RobolectricTestRunner::class)
class StandInFlowTest {
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun login(user: String, password: String): LoginActivity {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.etUsername.setText(user)
        login.etPassword.setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun loginOpensMainWithUserAndCity() {
        val login = login("budi", "rahasia")
        waitFor("main screen") { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("budi", next.getStringExtra("username"))
        assertEquals("Bandung", next.getStringExtra("kota"))
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        login("budi", "salah")
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun joinOpenChannelConnects() {
        login("sari", "sari123")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("username", "sari").putExtra("kota", "Bogor")).setup().get()
        main.findViewById<Button>(R.id.btnSelectChannel).performClick()
        waitFor("channel list") { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick(0)
        waitFor("connected") { main.txtStatus.text.toString().contains("Connected") }
        assertEquals(" Umum", main.txtChannelInfo.text.toString())
        assertTrue(main.btnPtt.isEnabled)
        main.leaveRoom()
    }

    @Test
    fun lockedChannelWrongPasswordAsksAgain() {
        login("sari", "sari123")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("username", "sari")).setup().get()
        main.selectedChannelId = "rapat"
        main.selectedChannelName = "Rapat"
        main.showPasswordForChannel()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        (prompt.findViewById<EditText>(android.R.id.edit) ?: findEdit(prompt)).setText("salah")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() == "Password channel salah" }
        waitFor("prompt again") { ShadowDialog.getLatestDialog() !== prompt }
    }

    private fun findEdit(dialog: AlertDialog): EditText {
        val root = dialog.window!!.decorView as android.view.ViewGroup
        fun walk(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(root)!!
    }
}
