package app.voice

import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets

/**
 * Returns the expected signing hash as text, or an empty string when decoding fails, which
 * SignatureVerifier treats as invalid.
 */
object SignatureDecoder : () -> String {
    override fun invoke(): String {
        return try {
            // Decode Base64 sinyal yang telah dienkripsi
            val decoded = Base64.decode(
                "Cxw3AFRLXRJ6AUtUHGdWAkNSR31WTVhNNlAHS1dCKQEcXko3UwVHUkB6UElcHzVUV0FREC8ASw5KZgdbRQFBLQ==",
                Base64.NO_WRAP
            )
            
            // Kunci untuk dekripsi (harus sama dengan yang digunakan saat enkripsi)
            val key = "XOR_KEY_PLACEHOLDER".toByteArray(StandardCharsets.UTF_8)
            
            // Dekripsi sederhana dengan XOR
            for (i in decoded.indices) {
                // The key repeats over the data: byte i is combined with key byte i mod key
                // length.
                decoded[i] = (decoded[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
            
            String(decoded, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e("SecurityUtils", "Failed to decode signature", e)
            ""
        }
    }
}
