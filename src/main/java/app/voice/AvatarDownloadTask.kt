/*
 * Background job that resolves a user's avatar file name through the owner, downloads the image
 * when needed and hands display work to the main thread. The file name is checked before use, and
 * downloads go to a temporary file that only replaces the cached avatar once it passes the image
 * check. Every failed step, whether an HTTP error, an empty body, bad image data or an
 * IOException, calls owner.retryOrFallback with the same arguments. Success posts a
 * ProfileViewUpdater, and a missing or unusable name posts an AvatarLoadTask.
 */
package app.voice

import android.widget.ImageView
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Download task — fetches avatar from server, validates, and posts display to main thread.
 */
class AvatarDownloadTask(
    private val owner: AvatarLoader,
    private val username: String,
    private val force: Boolean,
    private val imageView: ImageView,
    private val fallbackIcon: Int?
) : Runnable {
    override fun run() {
        try {
            val filename = owner.fetchAvatarFilename(username, force)
            val mainHandler = owner.mainHandler

            // A null name, the default name or any name that fails the plain-name check gets the
            // load task instead of a download. This keeps avatarFile inside avatarDir.
            if (filename == null || filename == "default.png" || !isPlainFileName(filename)) {
                mainHandler.post(AvatarLoadTask(owner, imageView, fallbackIcon, username))
                return
            }

            val avatarFile = File(owner.avatarDir, filename)

            // Downloads when forced or when the cache is missing or empty. With force false and a
            // 2 KB cached file, the code goes straight to the cached-file branch.
            if (force || !avatarFile.exists() || avatarFile.length() == 0L) {
                val avatarUrl = "https://app-server.example/avatar/$filename"
                try {
                    val request = Request.Builder().url(avatarUrl).build()
                    val response = owner.httpClient.newCall(request).execute()

                    if (!response.isSuccessful) {
                        response.close()
                        owner.retryOrFallback(username, imageView, fallbackIcon, force)
                        return
                    }

                    val body = response.body
                    if (body == null) {
                        owner.retryOrFallback(username, imageView, fallbackIcon, force)
                        return
                    }

                    val bytes = body.bytes()
                    if (bytes.isEmpty()) {
                        owner.retryOrFallback(username, imageView, fallbackIcon, force)
                        return
                    }

                    // Writing to a sibling ".tmp" file means a partial or invalid download never
                    // overwrites a good cached avatar.
                    val tempFile = File(owner.avatarDir, "$filename.tmp")
                    FileOutputStream(tempFile).use { fos ->
                        fos.write(bytes)
                        fos.flush()
                    }

                    if (AvatarLoader.isValidImage(tempFile)) {
                        if (avatarFile.exists()) avatarFile.delete()
                        tempFile.renameTo(avatarFile)
                        // A good download clears this user's retry counter, so later failures
                        // start counting again.
                        AvatarLoader.retryCounts.remove(username)
                        mainHandler.post(ProfileViewUpdater(owner, avatarFile, imageView, username, 0))
                    } else {
                        tempFile.delete()
                        owner.retryOrFallback(username, imageView, fallbackIcon, force)
                    }

                } catch (e: IOException) {
                    owner.retryOrFallback(username, imageView, fallbackIcon, force)
                }
            } else if (avatarFile.exists() && avatarFile.length() > 0) {
                mainHandler.post(ProfileViewUpdater(owner, avatarFile, imageView, username, 1))
            } else {
                mainHandler.post(AvatarLoadTask(owner, imageView, fallbackIcon, username))
            }

        } catch (e: IOException) {
            owner.retryOrFallback(username, imageView, fallbackIcon, force)
        }
    }

    /**
     * Rejects empty names, "." and "..", and any name containing a slash, backslash or NUL. For
     * example, "../x.png" fails because of its '/'.
     */
    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000')
}
