/*
 * Drives LoginActivity and MainActivity end to end against servers the tests reach over the
 * network, with the room URL read from the ptt.room.url system property. Most tests log in through
 * login, which grants the audio and notification permissions and submits the form, then build a
 * MainActivity for the same user. joinedMain also selects the open channel and runs joinChannel
 * until the status reads Connected. otherJoins adds a second participant by calling the backends
 * directly and connecting a LiveKit room of its own. Checks read the global ShadowDialog and
 * ShadowToast records, so the newest dialog or toast is what gets inspected.
 */
package com.obvovan.mobile.radio.cemara

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import androidx.lifecycle.lifecycleScope
import app.voice.joinChannel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The login and main screens against the stand-ins of stubs/ (started by stubs/start). */
@RunWith(RobolectricTestRunner::class)
class StandInFlowTest {
    /**
     * Grants both runtime permissions before the activity is built, then fills and submits the
     * form; it does not wait for the login result, so each caller waits for its own sign of
     * success or failure.
     */
    private fun login(user: String, password: String): LoginActivity {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.etUsername.setText(user)
        login.etPassword.setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun loginOpensMainWithUserAndCity() {
        val login = login("budi", "rahasia")
        // The login screen finishing is taken as the sign that it has started the next screen;
        // only then is the started intent read and its extras checked.
        waitFor("main screen") { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("budi", next.getStringExtra("username"))
        assertEquals("Bandung", next.getStringExtra("kota"))
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        login("budi", "salah")
        // The toast text comes from the answer to the wrong password, so the test waits for any
        // toast before comparing it.
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pendingAccountGetsANotification() {
        // This account is expected to be awaiting approval; the outcome shows as a posted
        // notification, and the newest one's content text is compared.
        login("andi", "andi123")
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)
        waitFor("notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        assertEquals("Akun menunggu persetujuan admin", shadowOf(shadowOf(manager).allNotifications.last()).contentText.toString())
    }

    @Test
    fun rememberMeRefillsAndSkipsLoginNextStart() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        first.etUsername.setText("sari")
        first.etPassword.setText("sari123")
        // Both remember boxes are ticked so the second and third starts find a saved username and
        // password.
        first.cbRememberMe.isChecked = true
        first.cbRememberPassword.isChecked = true
        first.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor("main screen") { first.isFinishing }
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With the saved login flag set, a fresh LoginActivity finishes during setup and starts
        // the next screen with the saved username.
        assertTrue(next.isFinishing)
        assertEquals("sari", shadowOf(next).nextStartedActivity.getStringExtra("username"))
        // Removing only is_logged_in keeps the remembered credentials, so the third start stays on
        // the login screen with both fields refilled.
        next.sharedPrefs.edit().remove("is_logged_in").commit()
        val refilled = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("sari", refilled.etUsername.text.toString())
        assertEquals("sari123", refilled.etPassword.text.toString())
        // Show-password switch and the saved-account list
        refilled.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchShowPassword).isChecked = true
        // Turning the switch on must swap the password field to HideReturnsTransformationMethod,
        // which shows the text.
        assertTrue(refilled.etPassword.transformationMethod is android.text.method.HideReturnsTransformationMethod)
        // The username is cleared first so that clicking the first saved account shows that the
        // list fills it in.
        refilled.etUsername.setText("")
        refilled.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchSavedAccounts).isChecked = true
        shadowOf(refilled.listSavedAccounts).performItemClick(0)
        assertEquals("sari", refilled.etUsername.text.toString())
    }

    @Test
    fun joinOpenChannelConnects() {
        login("sari", "sari123")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("username", "sari").putExtra("kota", "Bogor")).setup().get()
        // cancelling the list while not connected says so
        main.findViewById<Button>(R.id.btnSelectChannel).performClick()
        // The channel list is shown as an AlertDialog after it loads, so the test waits for one to
        // appear.
        waitFor("channel list") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling the main looper lets the cancel handler update the status text.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Status: Terputus", main.txtStatus.text.toString())
        // Clears the recorded dialogs so the next wait cannot match the dialog that was just
        // cancelled.
        ShadowDialog.reset()
        main.findViewById<Button>(R.id.btnSelectChannel).performClick()
        waitFor("channel list") { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick(0)
        waitFor("connected") { main.txtStatus.text.toString().contains("Connected") }
        // The channel info is the channel name after a leading space.
        assertEquals(" Umum", main.txtChannelInfo.text.toString())
        assertTrue(main.btnPtt.isEnabled)
        // the main screen's client accepts a certificate only for the host it names
        val tls = javax.net.ssl.SSLSocketFactory.getDefault().createSocket("radio-server.example", 443) as javax.net.ssl.SSLSocket
        assertTrue(main.client.hostnameVerifier.verify("radio-server.example", tls.session))
        assertTrue(!main.client.hostnameVerifier.verify("elsewhere.example", tls.session))
        tls.close()
        main.leaveRoom()
    }

    @Test
    fun lockedChannelJoinsWithItsPassword() {
        login("sari", "sari123")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("username", "sari")).setup().get()
        main.findViewById<Button>(R.id.btnSelectChannel).performClick()
        waitFor("channel list") { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Locked channels are listed with a lock sign before their name; position 1 is expected to
        // be one.
        assertEquals("🔒 Rapat", list.adapter.getItem(1).toString())
        shadowOf(list).performItemClick(1)
        // The password prompt is told apart from the channel list by having no list view; the
        // newest dialog is checked until that holds.
        waitFor("password prompt") { (ShadowDialog.getLatestDialog() as AlertDialog).listView == null }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // findEdit locates the prompt's text field by walking its views rather than by id.
        findEdit(prompt).setText("kunci")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("connected") { main.txtStatus.text.toString().contains("Connected") }
        // A successful join stores the channel's id, here the lowercase rapat, under
        // last_channel_id.
        assertEquals("rapat", main.sharedPrefs.getString("last_channel_id", ""))
        main.leaveRoom()
    }

    @Test
    fun screenButtonsAndStatusBarSetting() {
        login("sari", "sari123")
        // Written before the activity is created, so the screen reads status_bar_visible as false
        // on start and must set FLAG_FULLSCREEN.
        RuntimeEnvironment.getApplication().getSharedPreferences("HTAppPrefs", 0).edit().putBoolean("status_bar_visible", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("username", "sari")).setup().get()
        assertTrue(main.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        main.findViewById<Button>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Back does not finish the screen at once; it shows an exit confirmation, taken as the
        // newest dialog.
        @Suppress("DEPRECATION") main.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Keluar aplikasi?", exit.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        val found = ArrayList<android.view.View>()
        // The confirm button is located by its text, and single() fails unless exactly one Button
        // matches.
        exit.window!!.decorView.findViewsWithText(found, "Keluar", android.view.View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<Button>().single().performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun lockedChannelWrongPasswordAsksAgain() {
        login("sari", "sari123")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("username", "sari")).setup().get()
        // The selected channel is set directly so that showPasswordForChannel can be called
        // without going through the list.
        main.selectedChannelId = "rapat"
        main.selectedChannelName = "Rapat"
        main.showPasswordForChannel()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        (prompt.findViewById<EditText>(android.R.id.edit) ?: findEdit(prompt)).setText("salah")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() == "Password channel salah" }
        // The !== identity check means only a newly shown dialog ends the wait, not the first
        // prompt still being the latest.
        waitFor("prompt again") { ShadowDialog.getLatestDialog() !== prompt }
    }

    /**
     * Logs in, opens MainActivity for the user, then joins the open channel umum with an empty
     * password and false as the second argument, launched in the activity's lifecycleScope; it
     * returns once the status mentions Connected.
     */
    private fun joinedMain(user: String, password: String): MainActivity {
        login(user, password)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("username", user)).setup().get()
        main.selectedChannelId = "umum"
        main.selectedChannelName = "Umum"
        main.lifecycleScope.launch { main.joinChannel("", false) }
        waitFor("connected") { main.txtStatus.text.toString().contains("Connected") }
        return main
    }

    /**
     * Sends one touch event at point (1, 1) with down time and event time 0 and no meta state; the
     * result is whether the view handled it.
     */
    private fun touch(view: android.view.View, action: Int) =
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    @Test
    fun holdPttTalksAndReleaseGoesStandby() {
        val main = joinedMain("sari", "sari123")
        touch(main.btnPtt, android.view.MotionEvent.ACTION_DOWN)
        // Holding the button must set isMicActive and the sending status, and the current speaker
        // then is the local user.
        waitFor("mic on") { main.isMicActive && main.txtStatus.text.toString() == "Status: Mengirim suara…" }
        assertEquals("sari", main.currentSpeakerName)
        touch(main.btnPtt, android.view.MotionEvent.ACTION_UP)
        // Releasing must go back to the standby status and clear isMicActive.
        waitFor("standby") { main.txtStatus.text.toString() == "Status: Terhubung (standby)" }
        assertTrue(!main.isMicActive)
        main.leaveRoom()
    }

    @Test
    fun savedKeyTalksLikeTheButton() {
        val main = joinedMain("sari", "sari123")
        // The PTT key is read from ptt_keycode in the shared preferences, written here after the
        // join.
        main.sharedPrefs.edit().putInt("ptt_keycode", android.view.KeyEvent.KEYCODE_F1).commit()
        // onKeyDown and onKeyUp are called directly with F1 events and must switch the mic the
        // same way holding and releasing the button does.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_F1, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_F1))
        waitFor("mic on") { main.isMicActive }
        main.onKeyUp(android.view.KeyEvent.KEYCODE_F1, android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_F1))
        waitFor("mic off") { !main.isMicActive }
        main.leaveRoom()
    }

    @Test
    fun anotherUsersTalkShowsBusy() {
        val main = joinedMain("sari", "sari123")
        // budi joins the same channel from his own device and talks
        val other = otherJoins(main, "budi", "rahasia", "hp-budi")
        // runBlocking lets the second participant's mic change finish before the first screen is
        // checked for the busy state.
        kotlinx.coroutines.runBlocking { other.localParticipant.setMicrophoneEnabled(true) }
        waitFor("busy") { main.txtWhoIsTalking.text.toString() == "\uD83D\uDD34 BUSY" }
        // While another participant talks, the PTT button is disabled; it must be enabled again
        // once they stop.
        assertTrue(!main.btnPtt.isEnabled)
        kotlinx.coroutines.runBlocking { other.localParticipant.setMicrophoneEnabled(false) }
        waitFor("idle") { main.btnPtt.isEnabled }
        other.disconnect()
        main.leaveRoom()
    }

    /**
     * Adds a second participant outside the app: it logs in over HTTP with its own device id and
     * only closes the response, asks the voice server to join channel umum with an empty password,
     * takes the token field from the JSON reply, and connects a new LiveKit room with it. Passing
     * the main screen's own device id makes the same account appear twice.
     */
    private fun otherJoins(main: MainActivity, user: String, password: String, device: String): io.livekit.android.room.Room {
        val client = okhttp3.OkHttpClient()
        // Turns a JSON string into a request body with the application/json media type.
        val json = { body: String -> body.toRequestBody("application/json".toMediaType()) }
        client.newCall(okhttp3.Request.Builder().url("https://app-backend.example/login")
            .post(json("""{"username":"$user","password":"$password","device_id":"$device"}""")).build()).execute().close()
        val token = org.json.JSONObject(client.newCall(okhttp3.Request.Builder().url("https://voice-server.example/join-channel")
            .post(json("""{"username":"$user","channel":"umum","password":"","device_id":"$device"}""")).build()).execute().body!!.string()).getString("token")
        return io.livekit.android.LiveKit.create(main).also { kotlinx.coroutines.runBlocking { it.connect(System.getProperty("ptt.room.url"), token) } }
    }

    @Test
    fun remoteRogerBeepShowsTheSpeakerAndDetails() {
        val main = joinedMain("sari", "sari123")
        val other = otherJoins(main, "budi", "rahasia", "hp-budi")
        // The speaker details below rely on the second user being in the online list first.
        waitFor("budi online") { main.onlineUsers.contains("budi") }
        kotlinx.coroutines.runBlocking {
            // The roger_beep message carries the sender, a style name, isPTTDown true and the
            // current time in milliseconds as its timestamp.
            other.localParticipant.publishData("""{"type":"roger_beep","from":"budi","style":"LONG_BEEP","isPTTDown":true,"timestamp":${System.currentTimeMillis()}}""".toByteArray())
        }
        // The full name, username and city shown are not in the message, which names only the
        // sender, so they must come from the sender's details.
        waitFor("speaker details") { main.txtFullName.text.toString() == "Budi Santoso" }
        assertEquals("budi", main.txtUserInfo.text.toString())
        assertEquals("Bandung", main.txtCityInfo.text.toString())
        other.disconnect()
        // Disconnecting the second room must remove that user from onlineUsers.
        waitFor("budi left") { !main.onlineUsers.contains("budi") }
        main.leaveRoom()
    }

    @Test
    fun droppedConnectionShowsTerputusAndRetriesUpToTheLimit() {
        val main = joinedMain("sari", "sari123")
        // sari's own device joins again from elsewhere: the room server drops the first connection
        otherJoins(main, "sari", "sari123", main.deviceId).disconnect()
        waitFor("dropped") { main.txtStatus.text.toString() == "❌ Terputus" }
        assertTrue(!main.btnPtt.isEnabled)
        // the room server refuses a stale token: each failed connect retries after 3 s, up to the limit
        main.token = "kadaluarsa"
        main.connectToRoom(true)
        waitFor("first retry") { main.txtStatus.text.toString() == "🔄 Reconnect attempt 1/5" }
        // The counter stops at 5, matching the 1/5 format, and the status then shows the failure.
        waitFor("gave up") { main.reconnectAttempts == 5 && main.txtStatus.text.toString() == "❌ Failed connect" }
        // A fresh joinChannel, here with true as the second argument, must bring back Connected,
        // reset reconnectAttempts to 0 and enable the PTT button.
        main.lifecycleScope.launch { main.joinChannel("", true) }
        waitFor("reconnected") { main.txtStatus.text.toString() == "✅ Connected" }
        assertEquals(0, main.reconnectAttempts)
        assertTrue(main.btnPtt.isEnabled)
        main.leaveRoom()
    }

    @Test
    fun joiningWhileSomeoneTalksGetsTheChannelStatus() {
        // Order matters: the first user must already be talking before the second joins, so the
        // second screen can learn of it only through the status exchange.
        val budi = joinedMain("budi", "rahasia")
        touch(budi.btnPtt, android.view.MotionEvent.ACTION_DOWN)
        waitFor("budi talks") { budi.isMicActive }
        // sari joins afterwards: her request_status is answered by budi's channel_status
        val sari = joinedMain("sari", "sari123")
        waitFor("busy") { sari.txtWhoIsTalking.text.toString() == "\uD83D\uDD34 BUSY" && !sari.btnPtt.isEnabled }
        assertEquals("budi", sari.currentSpeakerName)
        touch(budi.btnPtt, android.view.MotionEvent.ACTION_UP)
        // Releasing on the first screen must reach the second one and enable its PTT button again.
        waitFor("released") { sari.btnPtt.isEnabled }
        budi.leaveRoom()
        sari.leaveRoom()
    }

    @Test
    fun ownLetterAvatarAndSpeakersDownloadedAvatar() {
        val main = joinedMain("sari", "sari123")
        // sari has no avatar on the server: a letter avatar is drawn
        waitFor("letter avatar") { main.avatarManager.fileNames["sari"] == "letter_sari" }
        val other = otherJoins(main, "budi", "rahasia", "hp-budi")
        waitFor("budi online") { main.onlineUsers.contains("budi") }
        // the 30 s avatar check downloads budi's avatar into the cache
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        // Waits until the downloaded file exists in avatarDir with a non-zero size.
        waitFor("avatar downloaded") { java.io.File(main.avatarManager.avatarDir, "budi.png").length() > 0 }
        kotlinx.coroutines.runBlocking { other.localParticipant.setMicrophoneEnabled(true) }
        // Once the other user talks, the avatar view must be tagged with the speaker's username
        // and show the downloaded file.
        waitFor("speaker avatar") { main.imgAvatar.tag == "budi" && main.avatarManager.fileNames["budi"] == "budi.png" }
        // the view goes back to sari before a new load of budi's avatar ends: it stays sari's
        main.avatarManager.loadAvatar("budi", main.imgAvatar, R.drawable.ic_avatar_default, true)
        main.loadAvatarImmediately()
        // Ten rounds of 100 ms looper time plus 50 ms real sleep give the background load and any
        // posted result time to run; the tag must still name the local user afterwards.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        assertEquals("sari", main.imgAvatar.tag)
        other.disconnect()
        main.leaveRoom()
    }

    @Test
    fun lastChannelIsRejoinedOnStart() {
        login("sari", "sari123")
        // Saved before MainActivity starts, so the last channel id and name are read on start and
        // the channel is joined without any clicks.
        RuntimeEnvironment.getApplication().getSharedPreferences("HTAppPrefs", 0).edit()
            .putString("last_channel_id", "umum").putString("last_channel_name", "Umum").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("username", "sari")).setup().get()
        waitFor("connected") { main.txtStatus.text.toString().contains("Connected") }
        assertEquals(" Umum", main.txtChannelInfo.text.toString())
        main.leaveRoom()
    }

    @Test
    fun onlineUsersListShowsRolesAndSelf() {
        val main = joinedMain("sari", "sari123")
        main.findViewById<Button>(R.id.btnOnlineUsers).performClick()
        // An adapter count of 1 means only the local user is online, and that entry marks the own
        // account.
        waitFor("user list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        val item = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.getItem(0).toString()
        assertEquals("👤 Sari Dewi (sari) (Anda)", item)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor("user details") { (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)?.text?.contains("Kota: Bogor") == true }
        main.leaveRoom()
    }

    @Test
    fun adminKickReachesTheKickedUser() {
        val sari = joinedMain("sari", "sari123")
        val budi = joinedMain("budi", "rahasia")
        // Waits for isAdmin on the second screen before using the kick action from its online
        // list.
        waitFor("admin") { budi.isAdmin }
        // budi picks sari in the online list, then "Kick" in the action dialog, then confirms
        budi.findViewById<Button>(R.id.btnOnlineUsers).performClick()
        waitFor("user list") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The order of the two users in the list is not fixed, so the position is found by the
        // username in brackets.
        list.performItemClick(null, (0 until 2).first { list.adapter.getItem(it).toString().contains("(sari)") }, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The kicked user's screen must disable PTT and show a dialog whose message contains
        // dikeluarkan; getShownDialogs is searched because the newest dialog may belong to either
        // screen.
        waitFor("kicked dialog") { !sari.btnPtt.isEnabled && ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.isShowing == true && it.findViewById<android.widget.TextView>(android.R.id.message)?.text?.contains("dikeluarkan") == true } }
        budi.leaveRoom()
    }

    /**
     * Logs the same account in through the backend with another device id; the tests below expect
     * this to end the session already open in the app.
     */
    private fun sariLogsInElsewhere() = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://app-backend.example/login")
        .post("""{"username":"sari","password":"sari123","device_id":"hp-lain"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()

    @Test
    fun loginElsewhereForcesLogout() {
        val main = joinedMain("sari", "sari123")
        sariLogsInElsewhere()
        // the device check runs every 30 s
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        // The forced logout finishes the main screen and starts LoginActivity.
        waitFor("login screen") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun joinAfterLoginElsewhereIsRefused() {
        login("sari", "sari123")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("username", "sari")).setup().get()
        // The second login happens before joining, so the join itself is refused.
        sariLogsInElsewhere()
        main.selectedChannelId = "umum"
        main.lifecycleScope.launch { main.joinChannel("", false) }
        waitFor("login screen") { main.isFinishing }
        // showedToast checks every toast shown, not only the newest one.
        assertTrue(ShadowToast.showedToast("⚠️ Sesi berakhir: akun login di perangkat lain"))
    }

    @Test
    fun logoutLeavesAndReturnsToLogin() {
        val main = joinedMain("sari", "sari123")
        // Logout asks for confirmation, and the positive button confirms it.
        main.findViewById<Button>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("login screen") { main.isFinishing }
        // After confirming, the room must be DISCONNECTED and the login screen started.
        assertEquals(io.livekit.android.room.Room.State.DISCONNECTED, main.room.state)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Walks the dialog's view tree depth first from its decor view and returns the first EditText;
     * the !! throws if the dialog has none.
     */
    private fun findEdit(dialog: AlertDialog): EditText {
        val root = dialog.window!!.decorView as android.view.ViewGroup
        fun walk(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it)) }
            else -> null
        }
        return walk(root)!!
    }
}
