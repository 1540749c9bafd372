/*
 * Plays short sine-wave roger beeps through AudioTrack. cacheStyle renders a style's PCM buffer
 * once, using the current volume, and stores it in the cache. The play methods check settings and
 * pass a style to startPlayback, which looks the buffer up in the cache and plays it on a
 * background coroutine. Only one playback job is tracked: starting a new beep cancels the previous
 * one. A style has to be cached before it can be played, because playback never renders a buffer
 * itself.
 */
package app.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obvovan.mobile.radio.cemara.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sin

/**
 * Generates and plays roger-beep tones using AudioTrack from pre-cached PCM buffers.
 * Each beep style generates a short PCM burst.
 */
class RogerBeepGenerator(activity: MainActivity) {

    /**
     * The pattern table lists frequencies in Hz with matching durations in ms. A linked map keeps
     * its insertion order when iterated.
     */
    companion object {
        private const val TAG = "RogerBeepGenerator"
        const val SAMPLE_RATE = 48000
        private const val MAX_AMPLITUDE = 32767 * 0.8  // 80% volume cap

        // Beep patterns: frequencies in Hz, durations in ms
        @JvmField val beepPatterns = linkedMapOf(
            RogerBeepType.LONG_BEEP to BeepDefinition(floatArrayOf(1000f), intArrayOf(250), "Single long tone"),
            RogerBeepType.SHORT_CHIRP to BeepDefinition(floatArrayOf(1500f), intArrayOf(80), "Quick chirp")
        )

        /** Cache a beep style in the generator's buffer */
        fun RogerBeepGenerator.cacheStyle(style: RogerBeepType) {
            // Caching is idempotent, and a style with no entry in beepPatterns is skipped. The
            // volume is fixed into the buffer at this moment, so a later change to settings.volume
            // does not affect styles already cached.
            if (cache.containsKey(style)) return
            val pattern = beepPatterns[style] ?: return
            val samples = generateSamples(pattern)
            cache[style] = samples
            Log.d(TAG, "Cached beep style: ${style.label}, size=${samples.size}")
        }

    }

    /**
     * Playback coroutines run on the Default dispatcher, which keeps AudioTrack setup and the wait
     * off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private var playbackJob: Job? = null
    @JvmField val handler = Handler(Looper.getMainLooper())

    // Pre-cached PCM buffers keyed by style
    @JvmField val cache = mutableMapOf<RogerBeepType, ShortArray>()

    /**
     * These default settings match the store's fallback values: both styles enabled, at 70 percent
     * volume.
     */
    var settings = RogerBeepSettings(
        enabled = true,
        stylePTTDown = RogerBeepType.LONG_BEEP,
        stylePTTUp = RogerBeepType.SHORT_CHIRP,
        volume = 0.7f,
        playOnPTTDown = true,
        playOnPTTUp = true,
        broadcastToOthers = true
    )

    // Only the first tone of a pattern is rendered
    fun generateSamples(pattern: BeepDefinition): ShortArray {
        // Sample count is duration × rate / 1000. A 250 ms tone gives 250 × 48000 / 1000 = 12000
        // samples, and an 80 ms chirp gives 3840.
        val dur = pattern.durations[0]
        val output = ShortArray((dur * SAMPLE_RATE) / 1000)
        val freq = pattern.frequencies[0]
        val numSamples = (dur * SAMPLE_RATE) / 1000
        // A frequency of zero or less leaves the buffer as zeros, giving silence of the same
        // length.
        if (freq > 0f) {
            // Peak is 32767 × 0.8 × volume. At volume 0.7 that is about 18349, so samples stay
            // within Short range.
            val amp = MAX_AMPLITUDE * settings.volume
            for (i in 0 until numSamples) {
                val angle = 2.0 * Math.PI * freq * i / SAMPLE_RATE
                output[i] = (amp * sin(angle)).toInt().toShort()
            }
        }
        return output
    }

    fun playPttDownBeep() {
        if (!settings.enabled || !settings.playOnPTTDown) return
        if (settings.stylePTTDown == RogerBeepType.NONE) return
        Log.d(TAG, "Playing PTT Down beep: ${settings.stylePTTDown.label}")
        startPlayback(settings.stylePTTDown)
    }

    fun playPttUpBeep() {
        if (!settings.enabled || !settings.playOnPTTUp) return
        if (settings.stylePTTUp == RogerBeepType.NONE) return
        Log.d(TAG, "Playing PTT Up beep: ${settings.stylePTTUp.label}")
        startPlayback(settings.stylePTTUp)
    }

    /**
     * Remote beeps only check the global enabled flag and NONE. The per-direction playOnPTT flags
     * are not consulted here.
     */
    fun playRemoteBeep(style: RogerBeepType, isPTTDown: Boolean) {
        Log.d(TAG, "🎵 [REMOTE BEEP] Playing remote beep: style=${style.label}, isPTTDown=$isPTTDown")

        if (!settings.enabled) {
            Log.w(TAG, "🎵 [REMOTE BEEP] Beep disabled locally")
            return
        }

        if (style == RogerBeepType.NONE) {
            Log.d(TAG, "🎵 [REMOTE BEEP] Style is NONE, skipping")
            return
        }

        startPlayback(style)
    }

    private fun startPlayback(style: RogerBeepType) {
        // Cancelling the old job makes its finally block stop and release its track, so two beeps
        // never overlap.
        playbackJob?.cancel()

        playbackJob = scope.launch {
            try {
                val samples = cache[style]
                // A style that was never cached is logged and skipped, with no sound.
                if (samples == null) {
                    Log.e(TAG, "🎵 [PLAY] Beep not cached: ${style.label}")
                    return@launch
                }
                Log.d(TAG, "🎵 [PLAY] Playing cached beep: ${style.label}, samples=${samples.size}")

                var attrBuilder = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                // On Android Q and later, the beep cannot be captured by other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    attrBuilder = attrBuilder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
                }
                val format = AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()

                val run = AudioTrack.Builder()
                    .setAudioAttributes(attrBuilder.build())
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(samples.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                run.write(samples, 0, samples.size)
                run.play()
                // Waits for the clip length plus a 50 ms margin before stopping: 12000 samples
                // wait 250 + 50 = 300 ms. A cancel during the wait still stops and releases the track.
                try {
                    delay((samples.size * 1000 / SAMPLE_RATE).toLong() + 50)
                } finally {
                    run.stop()
                    run.release()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error playing beep: ${e.message}")
            }
        }
    }

}
