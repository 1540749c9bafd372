package fonts

import android.graphics.Typeface

/** Told when a requested typeface has loaded. */
interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface)
}
