/*
 * Immutable roger-beep options, read by the generator and built by the settings store.
 */
package app.voice

data class RogerBeepSettings(
    val enabled: Boolean,
    val stylePTTDown: RogerBeepType,
    val stylePTTUp: RogerBeepType,
    val volume: Float,
    val playOnPTTDown: Boolean,
    val playOnPTTUp: Boolean,
    val broadcastToOthers: Boolean
)
