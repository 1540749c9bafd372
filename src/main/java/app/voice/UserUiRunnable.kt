/*
 * Runs on the main thread and only touches MainActivity views and fields. Its two public
 * constructors fill one set of fields each and leave the other set null, and run picks its branch
 * from kind alone.
 */
package app.voice

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.obvovan.mobile.radio.cemara.MainActivity

/**
 * UI step posted to the main thread. Kind 8 (activity, labels, usernames) shows the online-users
 * list, and picking one shows that user; kind 7 (city, activity, fullName) shows the user's name
 * and city.
 */
class UserUiRunnable private constructor(
    private val activity: MainActivity,
    private val kind: Int,
    private val items: Array<String>?,
    private val usernames: ArrayList<String>?,
    private val city: String?,
    private val fullName: String?
) : Runnable {

    /**
     * Order of arguments tells this constructor apart from the other; city and fullName stay null.
     */
    constructor(activity: MainActivity, items: Array<String>, usernames: ArrayList<String>, kind: Int) :
        this(activity, kind, items, usernames, null, null)

    /**
     * items and usernames stay null here.
     */
    constructor(city: String, activity: MainActivity, fullName: String, kind: Int) :
        this(activity, kind, null, null, city, fullName)

    override fun run() {
        // Every kind other than 8 takes the name-and-city branch, not just 7.
        if (kind == 8) {
            // Picking a row uses its index in usernames, so items and usernames must be in the
            // same order.
            AlertDialog.Builder(activity)
                .setTitle("📋 Daftar User Online di " + activity.selectedChannelName)
                .setItems(items) { _, which -> activity.showUserInfo(usernames!![which]) }
                .setNegativeButton("Tutup", null)
                .show()
        } else {
            // userFullName gets the value as given, even the text "null", while the view below
            // only shows a real name.
            activity.userFullName = fullName ?: ""
            // The literal text "null" counts as missing, like null or empty.
            if (!fullName.isNullOrEmpty() && fullName != "null") {
                activity.txtFullName.text = fullName
                activity.txtFullName.visibility = View.VISIBLE
            }
            // A missing city leaves userKota and txtCityInfo as they were.
            if (!city.isNullOrEmpty() && city != "null") {
                activity.userKota = city
                activity.txtCityInfo.text = city
            }
        }
    }
}
