/*
 * Formats a number's low byte as two lowercase hex digits. All three modes, and so all three
 * shared instances, give the same output.
 */
package app.voice

/**
 * HexByteFormatter — tiga lambda untuk format byte jadi hex string.
 */
@Suppress("UNUSED_PARAMETER")
class HexByteFormatter(private val mode: Int) : Function1<Any?, Any> {
    companion object {
        @JvmStatic val zeroModeFormatter = HexByteFormatter(0)
        @JvmStatic val oneModeFormatter = HexByteFormatter(1)
        @JvmStatic val twoModeFormatter = HexByteFormatter(2)
    }

    override fun invoke(value: Any?): Any {
        return when (mode) {
            // toByte keeps only the low 8 bits, and %02x prints a byte as unsigned, so 10 gives 0a
            // and 255 or -1 gives ff. A non-Number value throws ClassCastException.
            0 -> String.format("%02x", (value as Number).toByte())
            1 -> String.format("%02x", (value as Number).toByte())
            else -> String.format("%02x", (value as Number).toByte())
        }
    }
}
