package app.voice

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.javax.sip.ActivityHolder
import androidx.core.content.FileProvider
import app.factory.ManagerFactory
import com.obvovan.mobile.radio.cemara.SettingsActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * downloading and activityRef are set from outside. The click listener and progress updates read
 * them.
 */
class UpdateManager(private val settings: SettingsActivity) {
    var activityRef: ActivityHolder? = null
    var downloading: Boolean = false
    private val lazyState by lazy(ManagerFactory(9, this))

    /**
     * Falls back to "1.0.0" when the package is not found or has no versionName.
     */
    fun getAppVersion(): String {
        var version = "1.0.0"
        try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                settings.packageManager.getPackageInfo(settings.packageName, 0)
            } else {
                settings.packageManager.getPackageInfo(settings.packageName, 0)
            }
            version = packageInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore
        }
        return version
    }

    fun getFileUri(file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val strategy = FileProvider.getPathStrategy(settings, "${settings.packageName}.fileprovider")
            // The canonical path resolves symlinks and ".." so the prefix comparison works on real
            // paths.
            val canonicalPath = try { file.canonicalPath } catch (e: IOException) { throw IllegalArgumentException("Failed to resolve canonical path for $file") }
            
            var rootEntry: MutableMap.MutableEntry<String, File>? = null
            // The longest matching root wins, so a nested root like /x/files/Download beats its
            // parent /x/files.
            for (entry in strategy.mRoots.entries) {
                val rootPath = entry.value.path
                if (canonicalPath.startsWith(rootPath)) {
                    if (rootEntry == null || rootPath.length > rootEntry!!.value.path.length) {
                        rootEntry = entry
                    }
                }
            }
            // A file outside every configured root cannot be shared and throws here.
            if (rootEntry == null) {
                throw IllegalArgumentException("Failed to find configured root that contains $canonicalPath")
            }
            
            var rootPath = rootEntry!!.value.path
            // Strips the root and its separator. For example, root "/x/Download" and file
            // "/x/Download/app.apk" give "app.apk". A root ending in "/" has no separator to skip.
            var path = if (rootPath.endsWith("/")) canonicalPath.substring(rootPath.length) else canonicalPath.substring(rootPath.length + 1)
            // The root name and path segments are percent-encoded, and "/" is kept so the segments
            // stay separate.
            val encodedPath = Uri.encode(rootEntry!!.key) + "/" + Uri.encode(path, "/")
            
            Uri.Builder().scheme("content").authority(strategy.mAuthority).encodedPath(encodedPath).build()
        } else {
            Uri.fromFile(file)
        }
    }

    /**
     * Writes the stream into Downloads under name, replacing any existing file. Returns null on
     * any exception.
     */
    fun downloadFile(input: InputStream, name: String, total: Long): File? {
        try {
            // From API 29 the app-specific Downloads directory is used. Older versions write to
            // the shared public Downloads folder.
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
                    // Progress is posted only when total is positive and the whole percent
                    // changes, so at most 101 posts. For example, 5,000,000 of 10,000,000 bytes
                    // posts 50.
                    if (total > 0) {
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
            input.close()
            return targetFile
        } catch (e: Exception) {
            return null
        }
    }
}
