/*
 * Checks the app's own signing certificates. Each signer certificate is SHA-256 hashed, written as
 * lowercase hex and compared case-insensitively with the expected hash from SignatureDecoder. API
 * 28 and later read signingInfo.apkContentsSigners; older versions read the deprecated signatures
 * array. Any match returns true; no match, an empty expected value or any exception returns false.
 */
package app.voice

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest

object SignatureVerifier {
    // Enkripsi signature dengan XOR dan encode Base64
    private val validSignature by lazy { SignatureDecoder() }
    
    @JvmStatic
    fun isSignatureValid(context: AppCompatActivity): Boolean {
        return try {
            // The lazy value is decoded once per process, on the first call; an empty result fails
            // verification at once.
            if (validSignature.isEmpty()) {
                android.util.Log.e("SecurityUtils", "VALID_SIGNATURE is empty!")
                return false
            }
            
            android.util.Log.d("SecurityUtils", "Decoded signature length: ${validSignature.length}")
            
            val packageManager = context.packageManager

            // P is API 28, where GET_SIGNING_CERTIFICATES and signingInfo were added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )

                val signingInfo = info.signingInfo
                // A null signingInfo skips the loop and leads to the invalid result below.
                if (signingInfo != null) {
                    for (signature in signingInfo.apkContentsSigners) {
                        val cert = signature.toByteArray()
                        val md = MessageDigest.getInstance("SHA-256")
                        // Each byte becomes two hex digits, e.g. 0x0a gives "0a", so the 32-byte
                        // digest gives a 64-character string.
                        val certHash = md.digest(cert).joinToString("") { "%02x".format(it) }

                        android.util.Log.d("SecurityUtils", "APK SHA-256: $certHash")

                        if (certHash.equals(validSignature, ignoreCase = true)) {
                            android.util.Log.d("SecurityUtils", "✅ Signature valid")
                            return true
                        }
                    }
                }
            } else {
                val info = packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )

                @Suppress("DEPRECATION")
                for (signature in info.signatures) {
                    val cert = signature.toByteArray()
                    val md = MessageDigest.getInstance("SHA-256")
                    val certHash = md.digest(cert).joinToString("") { "%02x".format(it) }

                    android.util.Log.d("SecurityUtils", "APK SHA-256: $certHash")

                    if (certHash.equals(validSignature, ignoreCase = true)) {
                        android.util.Log.d("SecurityUtils", "✅ Signature valid")
                        return true
                    }
                }
            }

            android.util.Log.e("SecurityUtils", "❌ Signature INVALID!")
            false
        } catch (e: Exception) {
            android.util.Log.e("SecurityUtils", "Signature validation error", e)
            false
        }
    }
}
