// Stand-in for the LiveKit Android SDK: see io/livekit/android/LiveKit.kt.
package io.livekit.android.room.track.video

import android.graphics.Bitmap

/** Keeps the last frame offered to it. */
class BitmapFrameCapturer {
    @Volatile var lastFrame: Bitmap? = null
        private set

    companion object {
        @JvmStatic
        fun tryCaptureFrame(capturer: BitmapFrameCapturer, bitmap: Bitmap) {
            capturer.lastFrame = bitmap
        }
    }
}
