package content

import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat

/** Builds the ContentInfoCompat handed to a view's content receiver. */
interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)
    fun setExtras(extras: Bundle?)
    fun build(): ContentInfoCompat
}
