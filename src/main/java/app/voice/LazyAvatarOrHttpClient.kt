/*
 * Returns, from a single invoke, either the avatar cache folder or an OkHttpClient, picked by the
 * mode given at construction, so callers must cast the Any result. Each call repeats the folder
 * check or builds a new client, because nothing is cached in this class.
 */
package app.voice

import android.os.Build
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

// Mode 0: folder cache avatar; mode lain: OkHttpClient.

class LazyAvatarOrHttpClient(
    private val loader: AvatarLoader,
    private val mode: Int
) : Function0<Any> {
    /**
     * Mode 0 gives the avatars folder under cacheDir, creating it when absent. Every other value,
     * such as 1 or -1, gives a client.
     */
    override fun invoke(): Any {
        when (this.mode) {
            0 -> {
                val dir = File(this.loader.activity.cacheDir, "avatars")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                return dir
            }
            else -> {
                // On API 22 and below, a TLS SSLContext is built from the platform default trust
                // managers (init with a null KeyStore) and set on the client.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                        tmf.init(null as KeyStore?)
                        val trustManagers: Array<TrustManager> = tmf.trustManagers
                        
                        val sslContext = SSLContext.getInstance("TLS")
                        sslContext.init(null, trustManagers, SecureRandom())
                        
                        val builder = OkHttpClient.Builder()
                        builder.sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
                        builder.connectTimeout(10L, TimeUnit.SECONDS)
                        builder.readTimeout(10L, TimeUnit.SECONDS)
                        builder.writeTimeout(15L, TimeUnit.SECONDS)
                        
                        return builder.build()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val builder = OkHttpClient.Builder()
                        builder.connectTimeout(10L, TimeUnit.SECONDS)
                        builder.readTimeout(10L, TimeUnit.SECONDS)
                        builder.writeTimeout(15L, TimeUnit.SECONDS)
                        return builder.build()
                    }
                } else {
                    val builder = OkHttpClient.Builder()
                    builder.connectTimeout(10L, TimeUnit.SECONDS)
                    builder.readTimeout(10L, TimeUnit.SECONDS)
                    builder.writeTimeout(15L, TimeUnit.SECONDS)
                    return builder.build()
                }
            }
        }
    }
}
