package widget

import android.content.Context
import android.view.View

/** A view that takes content committed by an input method through its content receiver. */
open class ReceiverView(context: Context) : View(context)
