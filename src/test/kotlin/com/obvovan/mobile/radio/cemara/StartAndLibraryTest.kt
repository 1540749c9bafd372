/*
 * Covers input checks that need no server. The login and register screens refuse empty fields with
 * the same toast, the login screen's register button opens RegisterActivity, and HexByteFormatter
 * writes the lowest byte of a number as two hex digits.
 */
package com.obvovan.mobile.radio.cemara

import android.widget.Button
import android.widget.EditText
import app.voice.HexByteFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndLibraryTest {
    @Test
    fun loginRefusesEmptyFieldsAndOpensRegister() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("Username dan password wajib diisi", ShadowToast.getTextOfLatestToast())
        login.findViewById<Button>(R.id.btnRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun registerRefusesEmptyPassword() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Only the username is filled, so the empty password alone must trigger the toast.
        register.findViewById<EditText>(R.id.etUsername).setText("budi")
        register.findViewById<Button>(R.id.btnRegister).performClick()
        assertEquals("Username dan password wajib diisi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hexByteFormatterKeepsTheLowByte() {
        assertEquals("ff", HexByteFormatter.zeroModeFormatter(255))
        // 256 is 0x100, whose lowest byte is 0, so the result is 00; likewise 255 gives ff.
        assertEquals("00", HexByteFormatter.oneModeFormatter(256))
    }
}
