package power

import android.os.PowerManager

/** The one wake lock kept while a channel is connected. */
object WakeLockHolder {
    var wakeLock: PowerManager.WakeLock? = null
}
