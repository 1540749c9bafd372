/*
 * Checks that content committed from an input method reaches a ReceiverView's receive-content
 * listener, and that UiTask hands its argument to the target that matches each kind number from 0
 * to 3. Each UiTask is built from a kind, a target and an argument, then run directly on the test
 * thread.
 */
package com.obvovan.mobile.radio.cemara

import android.content.ClipDescription
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.profileinstaller.ProfileInstallerInitializer
import app.callback.ActivityResultHandler
import app.ui.UiTask
import audio.AudioRouteEvent
import fonts.TypefaceCallback
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.track.video.BitmapFrameCapturer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import widget.ReceiverView

/** Content from an input method, and UiTask kinds 0-3. */
@RunWith(RobolectricTestRunner::class)
class UiTaskAndContentTest {
    @Test
    fun committedContentReachesTheView() {
        val view = ReceiverView(RuntimeEnvironment.getApplication())
        var received: ContentInfoCompat? = null
        // The listener accepts images and returns null, which tells ViewCompat that all content
        // was consumed; it keeps the payload for the checks.
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, payload -> received = payload; null }
        val uri = Uri.parse("content://keyboard/sticker.png")
        val info = InputContentInfoCompat(uri, ClipDescription("sticker", arrayOf("image/png")), null)
        // onCommitContent must report the content as handled and pass it on with the same URI and
        // SOURCE_INPUT_METHOD as its source.
        assertTrue(ActivityResultHandler(view, 0).onCommitContent(info, 0, Bundle()))
        assertEquals(uri, received!!.clip.getItemAt(0).uri)
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received!!.source)
    }

    @Test
    fun uiTaskKindsHandOnTheirArguments() {
        var loaded: Typeface? = null
        // Kind 0 passes the Typeface to the callback's onTypefaceLoaded.
        UiTask(0, object : TypefaceCallback { override fun onTypefaceLoaded(typeface: Typeface) { loaded = typeface } }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, loaded)
        val audio = AudioSwitchHandler()
        // Kind 1 passes the route event to the audio handler, whose currentRoute becomes the
        // event's name.
        UiTask(1, audio, AudioRouteEvent("headset")).run()
        assertEquals("headset", audio.currentRoute)
        val capturer = BitmapFrameCapturer()
        val frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // Kind 2 stores the very same bitmap as the capturer's last frame.
        UiTask(2, capturer, frame).run()
        assertSame(frame, capturer.lastFrame)
        val app = RuntimeEnvironment.getApplication()
        val written = File(app.filesDir, "profileInstalled")
        // Kind 3 starts the profile installer with the application. Its file is written after a
        // delay: it is still absent after 4 s of looper time and present after 7 s in total.
        UiTask(3, ProfileInstallerInitializer(), app).run()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertFalse(written.exists())
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(written.exists())
    }
}
