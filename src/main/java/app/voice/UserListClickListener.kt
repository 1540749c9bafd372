/*
 * Routes a tap in a user list dialog by mode, using which as an index into users: mode 0 passes
 * everything to MainActivity.kickPickedUser, mode 1 needs no admin rights, and any other mode lets
 * only admins act on other users.
 */
package app.voice

import android.content.DialogInterface
import android.widget.Toast
import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * Click listener for user list dialogs; [mode] selects how the picked user is handled.
 */
internal class UserListClickListener(
    private val users: ArrayList<String>,
    private val activity: com.obvovan.mobile.radio.cemara.MainActivity,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> MainActivity.kickPickedUser(users, activity, dialog, which)
            1 -> {
                val u = users[which]
                if (u == activity.username) activity.showUserDetail(u) else activity.showUserActionDialog(u)
            }
            else -> {
                val t = users[which]
                // Tapping oneself only shows a short toast, and a non-admin tapping someone else
                // gets no response.
                if (t != activity.username && activity.isAdmin) activity.showUserActionDialog(t)
                else if (t == activity.username) Toast.makeText(activity, "Anda sendiri", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
