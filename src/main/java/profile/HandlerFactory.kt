package profile

import android.os.Handler
import android.os.Looper

object HandlerFactory {
    /** A handler whose messages are not held back by sync barriers (API 28+). */
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
