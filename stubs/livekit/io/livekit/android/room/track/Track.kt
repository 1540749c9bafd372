// Stand-in for the LiveKit Android SDK: see io/livekit/android/LiveKit.kt.
package io.livekit.android.room.track

open class Track(val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
}
