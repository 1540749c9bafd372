package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat

/** The builder used from API 31: clip and source are given to ContentInfoCompat.Builder at once. */
class ContentInfoPlatformBuilder(clip: ClipData, source: Int) : ContentInfoBuilder {
    private val builder = ContentInfoCompat.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) { builder.setLinkUri(uri) }
    override fun setExtras(extras: Bundle?) { builder.setExtras(extras) }
    override fun build(): ContentInfoCompat = builder.build()
}
