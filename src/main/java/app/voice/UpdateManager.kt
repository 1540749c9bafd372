/*
 * Checks a server for another app version, turns files into shareable Uris and writes a downloaded
 * stream to disk with progress. checkUpdates runs on its own thread and posts every result to the
 * settings screen's UI thread. downloadFile blocks the thread that calls it. Its progress goes
 * through activityRef, so none is shown while activityRef is null.
 */
package app.voice

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.factory.ManagerFactory
import com.obvovan.mobile.radio.cemara.SettingsActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Request
import org.json.JSONObject

class UpdateManager(val settings: SettingsActivity) {
    var activityRef: ActivityHolder? = null
    var downloading: Boolean = false
    val httpClient by lazy(ManagerFactory(9, this))

    fun getAppVersion(): String {
        var version = "1.0.0"
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                settings.packageManager.getPackageInfo(settings.packageName, 0)
            } else {
                settings.packageManager.getPackageInfo(settings.packageName, 0)
            }
            // Falls back to "1.0.0" when the package has no versionName or can't be found.
            version = packageInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore
        }
        return version
    }

    /**
     * Asks the update server for the latest version on a worker thread. Another version offers the
     * download; the same version says so unless silent; a failure toasts unless silent.
     */
    fun checkUpdates(silent: Boolean) {
        Thread {
            try {
                val request = Request.Builder().url("https://updates.example/api/check-update").build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // An empty or malformed body makes JSONObject throw. Like a failed HTTP
                    // status, it ends in the catch below, which toasts the message, for example
                    // "HTTP 500", only when not silent.
                    val json = JSONObject(response.body?.string() ?: "")
                    val latest = json.getString("latest_version")
                    // Versions are compared as plain strings for inequality, not order, so any
                    // difference offers the update; an installed "1.3.0" against a latest "1.2.0"
                    // still shows the dialog.
                    if (latest != getAppVersion()) {
                        settings.runOnUiThread(UpdateAvailableRunnable(settings, latest, json.optString("changelog", ""), json.optBoolean("mandatory", false)))
                    } else if (!silent) {
                        settings.runOnUiThread(UpdateDialogRunnable(settings, 0))
                    }
                }
            } catch (e: Exception) {
                if (!silent) settings.runOnUiThread(ErrorToastRunnable(settings, e.message ?: "Cek update gagal", 1))
            }
        }.start()
    }

    fun getFileUri(file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, a FileProvider content Uri is returned, which needs a provider
            // with the authority packageName plus ".fileprovider"; older versions get a plain file
            // Uri.
            FileProvider.getUriForFile(settings, "${settings.packageName}.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Writes the stream into Downloads under name, replacing any existing file. Returns null on
     * any exception; the stream is closed either way.
     */
    fun downloadFile(input: InputStream, name: String, total: Long): File? {
        try {
            // From Android Q on, the file goes to the app's own external Downloads folder; before
            // Q, it goes to the shared public Downloads folder.
            val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                settings.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            } else {
                @Suppress("DEPRECATION")
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            }
            if (dir != null && !dir.exists()) {
                dir.mkdirs()
            }
            val targetFile = File(dir, name)
            if (targetFile.exists()) {
                targetFile.delete()
            }
            
            FileOutputStream(targetFile).use { out ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                var len: Int
                var downloaded = 0L
                var lastPercent = -1
                while (input.read(buf).also { len = it } != -1) {
                    out.write(buf, 0, len)
                    downloaded += len.toLong()
                    if (total > 0) {
                        // Progress is posted only when total is known and the whole percent
                        // changes. For a total of 2,000,000 bytes, 20,000 bytes read gives 1, and
                        // the next post comes at 40,000.
                        val percent = (downloaded * 100 / total).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            activityRef?.let { holder ->
                                val ctx = holder.activity as SettingsActivity
                                ctx.runOnUiThread(RetryOrProgressRunnable(ctx, percent, 1))
                            }
                        }
                    }
                }
                out.flush()
            }
            return targetFile
        } catch (e: Exception) {
            return null
        } finally {
            runCatching { input.close() }
        }
    }
}
