package app.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** An AlertDialog.Builder whose title and message are set through params before create(). */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    class Params {
        var title: CharSequence? = null
        var message: CharSequence? = null
    }

    val params = Params()

    override fun create(): AlertDialog {
        setTitle(params.title)
        setMessage(params.message)
        return super.create()
    }
}
