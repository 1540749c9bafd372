/*
 * Selects avatar files for one username from a directory listing; the type picks whether any known
 * avatar entry counts and whether the name must carry an image extension.
 */
package app.voice

import java.io.File
import java.io.FileFilter

class AvatarFileFilter(
    private val username: String,
    private val owner: AvatarLoader,
    private val type: Int
) : FileFilter {

    override fun accept(file: File): Boolean {
        return when (type) {
            // Image files that start with the username or are a known avatar file
            TYPE_MATCH_USERNAME -> (file.name.startsWith(username) || owner.avatarFiles.values.contains(file.name)) &&
                (file.name.endsWith(".png") || file.name.endsWith(".jpg") || file.name.endsWith(".jpeg") ||
                    file.name.endsWith(".gif") || file.name.endsWith(".webp"))
            else -> (file.name.startsWith(username) || owner.avatarFiles[username] == file.name)
        }
    }

    companion object {
        const val TYPE_MATCH_USERNAME = 0
        const val TYPE_EXACT_MATCH = 1
    }
}
