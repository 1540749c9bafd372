/*
 * Checks two things from the app's side: RogerBeepSettingsActivity writes its switch, spinner and
 * picked audio file into storage that a new instance reads back, and PTTService posts a
 * notification with id 1001 on an update intent and removes it when the task is removed. Each test
 * builds its own activity or service through Robolectric, so state carries between instances only
 * through the stores the screens write.
 */
package com.obvovan.mobile.radio.cemara

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import androidx.activity.result.ActivityResult
import app.voice.RogerBeepSettingsStore
import app.voice.RogerBeepType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Roger-beep settings and PTTService's notification. */
@RunWith(RobolectricTestRunner::class)
class RogerBeepAndServiceTest {
    @Test
    fun rogerBeepChoicesAreSavedAndShownAgain() {
        val controller = Robolectric.buildActivity(RogerBeepSettingsActivity::class.java).setup()
        val screen = controller.get()
        screen.switchBroadcast.isChecked = false
        // The spinner position is set from the enum ordinal, so the spinner entries must follow
        // RogerBeepType's declaration order for the saved value to come back as NONE.
        screen.spinnerPTTUpStyle.setSelection(RogerBeepType.NONE.ordinal)
        // savePreferences is called directly, and the result is read through a new
        // RogerBeepSettingsStore, so the check covers what was stored rather than fields of the
        // screen.
        screen.savePreferences()
        val saved = RogerBeepSettingsStore(screen).loadSettings()
        assertFalse(saved.broadcastToOthers)
        assertEquals(RogerBeepType.NONE, saved.stylePTTUp)
        // A second, fresh activity must restore both controls from what was saved.
        val again = Robolectric.buildActivity(RogerBeepSettingsActivity::class.java).setup().get()
        assertFalse(again.switchBroadcast.isChecked)
        assertEquals(RogerBeepType.NONE.ordinal, again.spinnerPTTUpStyle.selectedItemPosition)
    }

    @Test
    fun pickedAudioIsShown() {
        val screen = Robolectric.buildActivity(RogerBeepSettingsActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.btnSelectAudio).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Delivers a RESULT_OK answer to the picker request with a content URI as its data; the
        // main looper is idled next so that posted work, such as the toast, runs before the
        // checks.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/beep.mp3")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Custom audio selected", ShadowToast.getTextOfLatestToast())
        // The label shows only the URI's last path segment, while the full URI string is kept
        // under custom_audio_uri.
        assertEquals("Selected: beep.mp3", screen.txtCustomAudio.text.toString())
        assertEquals("content://nowhere/beep.mp3", screen.rogerBeepPrefs.preferences.getString("custom_audio_uri", null))
    }

    @Test
    fun serviceNotificationShowsChannelAndGoesAway() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val controller = Robolectric.buildService(PTTService::class.java).create()
        // startCommand(0, 1) passes flags 0 and start id 1; the channel name extra must end up in
        // the notification title.
        controller.withIntent(Intent().setAction(PTTService.ACTION_UPDATE_NOTIFICATION).putExtra(PTTService.EXTRA_CHANNEL_NAME, "Umum")).startCommand(0, 1)
        val shown = shadowOf(manager).getNotification(1001)
        assertEquals("\uD83C\uDFA4 PTT - Umum", shadowOf(shown).contentTitle.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        // Removing the task must cancel notification 1001, so the manager no longer returns it.
        controller.get().onTaskRemoved(null)
        assertNull(shadowOf(manager).getNotification(1001))
    }
}
