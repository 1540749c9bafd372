package app.voice

/**
 * Roger-beep styles, listed in the settings spinners in this order. Only styles with a pattern in
 * RogerBeepGenerator.beepPatterns make a sound; NONE is silent.
 */
enum class RogerBeepType(val label: String) {
    NONE("Tanpa beep"),
    LONG_BEEP("Long beep"),
    SHORT_CHIRP("Short chirp")
}
