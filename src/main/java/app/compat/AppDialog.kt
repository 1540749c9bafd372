package app.compat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog

/**
 * An AlertDialog that shows a custom view with optional positive and negative buttons, at a width
 * given in dp.
 */
open class AppDialog(context: Context) : AlertDialog(context) {

    fun showCustom(
        view: View,
        positiveText: String? = null,
        negativeText: String? = null,
        onPositive: (() -> Unit)? = null,
        width: Int? = null
    ) {
        setView(view)
        if (positiveText != null) setButton(BUTTON_POSITIVE, positiveText) { _, _ -> onPositive?.invoke() }
        if (negativeText != null) setButton(BUTTON_NEGATIVE, negativeText) { _, _ -> dismiss() }
        show()
        if (width != null) {
            val px = (width * context.resources.displayMetrics.density).toInt()
            window?.setLayout(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
