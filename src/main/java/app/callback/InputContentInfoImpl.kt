package app.callback

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** Content that an input method commits: its uri, description and link, with the platform object. */
class InputContentInfoImpl(
    private val contentUri: Uri,
    private val description: ClipDescription,
    private val linkUri: Uri?
) {
    private val info = InputContentInfo(contentUri, description, linkUri)

    fun getContentUri(): Uri = contentUri
    fun getDescription(): ClipDescription = description
    fun getLinkUri(): Uri? = linkUri
    fun getInputContentInfo(): Any = info
    fun requestPermission() = info.requestPermission()
}
