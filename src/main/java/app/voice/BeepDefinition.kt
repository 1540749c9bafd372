/*
 * Holds a beep's tone frequencies, its durations and a text description.
 */
package app.voice

data class BeepDefinition(
    val frequencies: FloatArray,
    val durations: IntArray,
    val description: String
)
