/*
 * Runnable that picks how to show one user's avatar, in this order: the cached file through the
 * owner's loader when it exists, is non-empty and passes the image check, else the given drawable,
 * else a letter avatar.
 */
package app.voice

import android.widget.ImageView
import java.io.File

/**
 * Display task — shows the cached avatar file if it is valid, otherwise a fallback.
 */
class AvatarDisplayTask(
    private val file: File,
    private val owner: AvatarLoader,
    private val imageView: ImageView,
    private val username: String,
    private val fallbackIcon: Int?
) : Runnable {
    override fun run() {
        if (file.exists() && file.length() > 0 && AvatarLoader.isValidImage(file)) {
            owner.loadFromFile(file, imageView, username)
        } else if (fallbackIcon != null) {
            imageView.setImageResource(fallbackIcon)
            // Records a marker name instead of a real file name for this user in the owner's map.
            owner.fileNames[username] = "fallback_drawable"
        } else {
            owner.showLetterAvatar(username, imageView)
        }
    }
}
