package android.javax.sip

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat
import content.ContentInfoBuilder

/**
 * One holder class used three ways: (kind, activity) holds an activity for UpdateManager;
 * (clip, source) builds a ContentInfoCompat on API 31+; (info) carries an InputContentInfoImpl in d.
 */
class p_2 private constructor(activity: Any?, val d: Any?, clip: ClipData?, source: Int) :
    ActivityHolder(activity), ContentInfoBuilder {

    private val builder = clip?.let { ContentInfoCompat.Builder(it, source) }

    constructor(kind: Int, activity: Any) : this(activity, null, null, kind)
    constructor(clip: ClipData, source: Int) : this(null, null, clip, source)
    constructor(info: Any) : this(null, info, null, 0)

    override fun setLinkUri(uri: Uri?) { builder!!.setLinkUri(uri) }
    override fun setExtras(extras: Bundle?) { builder!!.setExtras(extras) }
    override fun build(): ContentInfoCompat = builder!!.build()
}
