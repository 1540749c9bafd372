// Stand-in for the LiveKit Android SDK: see io/livekit/android/LiveKit.kt.
package io.livekit.android.audio

import audio.AudioRouteEvent

/** Follows the audio route; no device is driven here. */
class AudioSwitchHandler {
    @Volatile var currentRoute: String? = null
        private set

    companion object {
        @JvmStatic
        fun handleAudioRouteEvent(handler: AudioSwitchHandler, event: AudioRouteEvent) {
            handler.currentRoute = event.deviceName
        }
    }
}
