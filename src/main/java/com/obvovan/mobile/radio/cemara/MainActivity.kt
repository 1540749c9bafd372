/*
 * Runs a push-to-talk screen over a LiveKit Room: onCreate reads the user from intent extras or
 * the "HTAppPrefs" preferences, wires the buttons, starts collecting room events and rejoins the
 * last saved channel. Talk state sits in shared fields (isSomeoneTalking, currentSpeakerName,
 * speakingParticipants, lastStateChangeTime) that someoneStartedTalking, executeStopTalking and
 * forceReleaseChannel write and updateHalfDuplexUi reads to enable or block the PTT button.
 * Periodic checks are callbacks on mainHandler, which leaveRoom and onDestroy clear in one call.
 * Helper objects from app.voice are handed this activity, and view changes from other threads go
 * through runOnUiThread.
 */
package com.obvovan.mobile.radio.cemara

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.callback.ActivityResultHandler
import app.compat.AppDialog
import app.voice.*
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The PTT screen: picks and joins a channel, talks and listens, and shows who is online. */
class MainActivity : AppCompatActivity() {

    /**
     * Handlers for buttons and dialogs, taking the activity as an argument so listener classes can
     * call them.
     */
    companion object {
        @JvmStatic fun showOnlineUsersOnClick(activity: MainActivity, view: View) {
            // The list is built only while the room is connected.
            if (!activity.isConnected()) {
                Toast.makeText(activity, "Belum terhubung ke channel", Toast.LENGTH_SHORT).show()
                return
            }
            // Own username comes first, then the other online users, so it is always index 0.
            val users = ArrayList<String>().apply { add(activity.username); addAll(activity.onlineUsers) }
            activity.lifecycleScope.launch { ChannelUsersLoader(activity, users) }
        }

        @JvmStatic fun openSettings(activity: MainActivity, view: View) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }

        @JvmStatic fun selectChannelOnClick(activity: MainActivity, view: View) {
            // While connected, the user confirms leaving before channels load; otherwise they load
            // at once.
            if (activity.isConnected()) {
                AlertDialog.Builder(activity)
                    .setTitle("Ganti Channel")
                    .setMessage("Keluar dari ${activity.selectedChannelName} dan pilih channel lain?")
                    .setPositiveButton("Ya", DialogActionListener(activity, 2))
                    .setNegativeButton("Batal", DialogActionListener(activity, 1))
                    .show()
            } else {
                activity.txtStatus.text = "Status: Memuat channel..."
                activity.lifecycleScope.launch { ChannelLoader(activity) }
            }
        }

        @JvmStatic fun logoutOnClick(activity: MainActivity, view: View) {
            AlertDialog.Builder(activity)
                .setTitle("Logout")
                .setMessage("Yakin ingin logout?")
                .setPositiveButton("Logout") { _, _ -> activity.logout() }
                .setNegativeButton("Batal", null)
                .show()
        }

        @JvmStatic fun minimizeFromDialog(activity: MainActivity, dialog: AlertDialog, view: View) {
            dialog.dismiss()
            activity.moveTaskToBack(true)
        }

        @JvmStatic fun exitFromDialog(activity: MainActivity, dialog: AlertDialog, view: View) {
            dialog.dismiss()
            // Leaves the room, stops the foreground service, then closes every activity in the
            // task.
            activity.leaveRoom()
            activity.stopService(Intent(activity, PTTService::class.java))
            activity.finishAffinity()
        }

        @JvmStatic fun showUserDetails(user: UserDetail, activity: MainActivity, view: View) = activity.showUserDetailDialog(user)

        @JvmStatic fun handlePermissionResult(activity: MainActivity, results: Map<String, Boolean>) {
            // Only an explicit false warns; a result without the microphone key gives null and
            // stays silent.
            if (results[Manifest.permission.RECORD_AUDIO] == false) {
                Toast.makeText(activity, "Izin mikrofon diperlukan untuk PTT", Toast.LENGTH_LONG).show()
            }
        }

        fun dismissDialog(dialog: Dialog, view: View) = dialog.dismiss()

        fun dismissExitDialog(dialog: AppDialog, view: View) = dialog.dismiss()

        fun onPasswordDialogClose(activity: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // The status tells the user that joining was called off.
            activity.txtStatus.text = "Status: Batal join"
        }

        fun markConnectedStatus(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.txtStatus.text = "✅ Connected"
        }

        fun disconnectAndSelectChannel(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // leaveRoom runs first, so the disconnect is marked manual before channels reload.
            activity.leaveRoom()
            activity.txtStatus.text = "Status: Memuat channel..."
            activity.lifecycleScope.launch { ChannelLoader(activity) }
        }

        fun updateStatusAfterChannelDialog(activity: MainActivity, dialog: DialogInterface, which: Int) =
            activity.updateStatusOnly()

        fun stopServiceAndRestart(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // The service stops before restartFromKick clears the saved channel.
            activity.stopService(Intent(activity, PTTService::class.java))
            activity.restartFromKick()
        }

        fun joinWithTypedPassword(input: EditText, activity: MainActivity, dialog: DialogInterface, which: Int) {
            // Unlike the login fields, the channel password is not trimmed.
            val password = input.text.toString()
            activity.lifecycleScope.launch { activity.joinChannel(password, false) }
        }

        fun kickUserAfterConfirm(activity: MainActivity, target: String, dialog: DialogInterface, which: Int) {
            activity.lifecycleScope.launch { activity.kickUser(target) }
        }

        fun kickPickedUser(users: ArrayList<String>, activity: MainActivity, dialog: DialogInterface?, which: Int) {
            // which indexes users, so the list and the clicked row must match.
            val target = users[which]
            AlertDialog.Builder(activity)
                .setTitle("Kick User")
                .setMessage("Keluarkan $target dari channel?")
                .setPositiveButton("Kick", DialogClickListener(activity, target))
                .setNegativeButton("Batal", null)
                .show()
        }

        /**
         * Sets the name line to the given user.
         */
        fun showNewSpeaker(activity: MainActivity, name: String) {
            activity.txtUserInfo.text = name
        }

        fun showLastSpeaker(activity: MainActivity, name: String) {
            // Shows the last speaker with a "Terakhir" prefix.
            activity.txtWhoIsTalking.text = "Terakhir: $name"
        }

        fun showCachedCity(activity: MainActivity, city: String) {
            activity.txtCityInfo.text = city
        }

        fun showSpeakerName(activity: MainActivity, name: String) {
            activity.txtWhoIsTalking.text = name
        }
    }

    /**
     * Set in onCreate before any other method touches them.
     */
    lateinit var txtStatus: TextView
    lateinit var btnPtt: Button
    lateinit var txtChannelInfo: TextView
    lateinit var txtCityInfo: TextView
    lateinit var txtFullName: TextView
    lateinit var txtUserInfo: TextView
    lateinit var txtWhoIsTalking: TextView
    lateinit var imgAvatar: ImageView
    lateinit var txtSpeakingTimer: TextView
    lateinit var statusMessage: TextView
    lateinit var btnChannelToggle: Button

    var username = ""
    var userKota = ""
    var userFullName = ""
    lateinit var deviceId: String
    /**
     * Only the field is shown here; no method in this class reads or writes it.
     */
    var token = ""
    var selectedChannelId = ""
    var selectedChannelName = ""
    /**
     * Created in onCreate; isConnected checks that it is set before reading its state.
     */
    lateinit var room: Room

    @JvmField val client: OkHttpClient = OkHttpClient.Builder().hostnameVerifier(HostVerifier(2)).build()
    /**
     * Wraps the same client, so both names share one connection pool.
     */
    val httpClient: Lazy<OkHttpClient> = lazy { client }
    lateinit var sharedPrefs: SharedPreferences
    lateinit var avatarManager: AvatarLoader
    lateinit var rogerBeepGenerator: RogerBeepGenerator
    lateinit var audioManager: AudioManager
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A separate handler keeps the speaking timer running when leaveRoom clears every callback on
     * mainHandler.
     */
    @JvmField val speakingTimerHandler = Handler(Looper.getMainLooper())
    /**
     * The two tick runnables differ only by kind, 0 for ping and 1 for the speaking timer.
     */
    val pingRunnable = MainTickRunnable(this, 0)
    private val speakingTimerRunnable = MainTickRunnable(this, 1)
    private val kickCheckRunnable = object : Runnable {
        override fun run() {
            // The check runs only while connected, but the runnable posts itself again every 10 s
            // regardless, until mainHandler's callbacks are removed.
            if (isConnected()) lifecycleScope.launch { KickCheck(this@MainActivity).check() }
            mainHandler.postDelayed(this, 10000)
        }
    }

    /**
     * A plain list, unlike the concurrent maps below, so it is meant for the main thread.
     */
    val onlineUsers = ArrayList<String>()
    val userRoleCache = ConcurrentHashMap<String, String>()
    /**
     * Maps each talking identity to the time its talk started.
     */
    val speakingParticipants = ConcurrentHashMap<String, Long>()
    /**
     * Keyed by "identity:kind"; isTrackEventSpam fills both maps.
     */
    val lastTrackEventTime = ConcurrentHashMap<String, Long>()
    val trackEventCount = ConcurrentHashMap<String, Int>()
    val isSomeoneTalking = AtomicBoolean(false)
    /**
     * The time of the last change to talk state, sent with each status publish.
     */
    val lastStateChangeTime = AtomicLong(0)
    var currentSpeakerName = ""
    var currentDisplayedAvatar = ""
    var isMicActive = false
    var isAdmin = false
    var currentUserRole = "anggota"
    var isManualDisconnect = false
    var reconnectAttempts = 0
    val maxReconnectAttempts = 5
    var joinTime = 0L
    @JvmField var speakingStartTime = 0L
    var unstableConnectionCount = 0
    /**
     * Guards handleKickedByAdmin so a kick is handled once until restartFromKick.
     */
    private var kicked = false

    /**
     * Registered during construction, which registerForActivityResult needs; results go to
     * ActivityResultHandler with kind 2.
     */
    @Suppress("UNCHECKED_CAST")
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions() as ActivityResultContract<Any?, Any?>,
        ActivityResultHandler(this, 2)
    )

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        txtStatus = findViewById(R.id.txtStatus)
        btnPtt = findViewById(R.id.btnPtt)
        txtChannelInfo = findViewById(R.id.txtChannelInfo)
        txtCityInfo = findViewById(R.id.txtCityInfo)
        txtFullName = findViewById(R.id.txtFullName)
        txtUserInfo = findViewById(R.id.txtUserInfo)
        txtWhoIsTalking = findViewById(R.id.txtWhoIsTalking)
        imgAvatar = findViewById(R.id.imgAvatar)
        txtSpeakingTimer = findViewById(R.id.txtSpeakingTimer)
        statusMessage = findViewById(R.id.statusMessage)
        btnChannelToggle = findViewById(R.id.btnChannelToggle)

        sharedPrefs = getSharedPreferences("HTAppPrefs", MODE_PRIVATE)
        // Intent extra first, then the saved username, then empty.
        username = intent.getStringExtra("username") ?: sharedPrefs.getString("saved_username", "") ?: ""
        userKota = intent.getStringExtra("kota") ?: sharedPrefs.getString("user_kota", "") ?: ""
        // Same device-id fallback order as the login screen.
        deviceId = sharedPrefs.getString("device_id", null) ?: android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown-device"
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        avatarManager = AvatarLoader(this)
        rogerBeepGenerator = RogerBeepGenerator(this)
        // The room exists before event collection starts and before any join.
        room = LiveKit.create(applicationContext)
        txtUserInfo.text = username
        txtCityInfo.text = userKota
        // PTT stays off until a connection enables it.
        btnPtt.isEnabled = false

        findViewById<Button>(R.id.btnOnlineUsers).setOnClickListener(ActivityClickListener(this, 0))
        findViewById<Button>(R.id.btnSettings).setOnClickListener(ActivityClickListener(this, 1))
        findViewById<Button>(R.id.btnSelectChannel).setOnClickListener(ActivityClickListener(this, 2))
        findViewById<Button>(R.id.btnLogout).setOnClickListener(ActivityClickListener(this, 3))
        btnChannelToggle.setOnClickListener { lifecycleScope.launch { releaseChannel() } }
        // Returns false so the button still handles the touch itself; ACTION_CANCEL also stops, so
        // a touch taken over by a parent view ends the talk.
        btnPtt.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startTalking()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopTalking()
            }
            false
        }

        // Event collection starts before the rejoin below, so connection events are not missed.
        lifecycleScope.launch { collectRoomEvents(this@MainActivity) }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Only the microphone is asked for here.
            permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
        loadAvatarImmediately()

        // Rejoin the channel of the last session
        val lastChannel = sharedPrefs.getString("last_channel_id", "") ?: ""
        // An empty saved id means no rejoin, and the user picks a channel.
        if (lastChannel.isNotEmpty()) {
            selectedChannelId = lastChannel
            // Without a saved name the channel id is shown instead.
            selectedChannelName = sharedPrefs.getString("last_channel_name", lastChannel) ?: lastChannel
            val password = sharedPrefs.getString("last_channel_password", "") ?: ""
            lifecycleScope.launch { joinChannel(password, false) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Beep settings are reloaded on every resume, so changes made in the settings screen apply
        // on return.
        rogerBeepGenerator.settings = RogerBeepSettingsStore(this).loadSettings()
        preloadBeepCache(rogerBeepGenerator)
        // The status bar stays visible unless the setting was turned off.
        if (sharedPrefs.getBoolean("status_bar_visible", true)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onDestroy() {
        // Pending callbacks on both handlers are dropped before the activity goes away.
        mainHandler.removeCallbacksAndMessages(null)
        speakingTimerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The isInitialized check makes this safe to call before onCreate assigns room.
     */
    fun isConnected(): Boolean = this::room.isInitialized && room.state == Room.State.CONNECTED

    // ---------- push to talk ----------
    private val micBusy = Ref.BooleanRef()

    /**
     * micBusy is handed to MicStartAction as a mutable reference, and while it stays true further
     * presses are ignored.
     */
    private fun startTalking() {
        if (micBusy.element || isMicActive) return
        micBusy.element = true
        lifecycleScope.launch { MicStartAction(this@MainActivity, micBusy) }
    }

    private fun stopTalking() {
        lifecycleScope.launch {
            // A fresh reference each time, so stopping is never blocked by an earlier call.
            MicStopAction(this@MainActivity, Ref.BooleanRef())
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keycode 0 means no PTT key is bound, so every key passes to the default handling.
        val pttKey = sharedPrefs.getInt("ptt_keycode", 0)
        if (pttKey != 0 && keyCode == pttKey) {
            // Only the first key-down starts a talk; auto-repeats are still consumed.
            if (event.repeatCount == 0) startTalking()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val pttKey = sharedPrefs.getInt("ptt_keycode", 0)
        if (pttKey != 0 && keyCode == pttKey) {
            // Stops the talk on release of the bound key.
            stopTalking()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /** Another user's talk takes the channel (busy); our own shows the on-air UI and beeps. */
    fun someoneStartedTalking(identity: String) {
        val now = System.currentTimeMillis()
        // The start time goes into speakingParticipants and lastStateChangeTime as the same value.
        speakingParticipants[identity] = now
        isSomeoneTalking.set(true)
        currentSpeakerName = identity
        lastStateChangeTime.set(now)
        // Our own talk starts the timer UI, plays the PTT-down beep and publishes the state;
        // another user's talk only updates the UI.
        if (identity == username) {
            speakingStartTime = now
            runOnUiThread(MainActivityDispatcher(this, 0))
            rogerBeepGenerator.playPttDownBeep()
            publishTalkState(true)
        } else {
            runOnUiThread(MainActivityDispatcher(this, 24))
        }
    }

    fun someoneStoppedTalking(identity: String) {
        speakingParticipants.remove(identity)
        // Only the current speaker or ourself clears the busy state; e.g. if A talks and B stops,
        // B leaves the map and A stays the speaker.
        if (currentSpeakerName == identity || identity == username) executeStopTalking(identity)
    }

    fun executeStopTalking(identity: String) {
        // Removing again is harmless when someoneStoppedTalking already did.
        speakingParticipants.remove(identity)
        isSomeoneTalking.set(false)
        currentSpeakerName = ""
        lastStateChangeTime.set(System.currentTimeMillis())
        if (identity == username) {
            // Our own stop plays the PTT-up beep and publishes the state before the UI changes.
            rogerBeepGenerator.playPttUpBeep()
            publishTalkState(false)
            runOnUiThread(MainActivityDispatcher(this, 13))
        } else {
            runOnUiThread(MainUiRunnable(this, identity, 1))
        }
        // Runs after either branch, so the shared UI step follows every stop.
        runOnUiThread(MainActivityDispatcher(this, 10))
    }

    private fun publishTalkState(talking: Boolean) {
        val settings = rogerBeepGenerator.settings
        lifecycleScope.launch {
            // A roger beep is sent to others only when beeps are on and broadcastToOthers is set;
            // the style follows whether the talk starts or ends.
            if (settings.enabled && settings.broadcastToOthers) {
                RogerBeepSender(this@MainActivity, if (talking) settings.stylePTTDown else settings.stylePTTUp, talking).send()
            }
            // The channel status is published with the time of this state change.
            ChannelStatusPublisher(this@MainActivity, lastStateChangeTime.get())
            // The speaking update blocks on the network, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) { sendSpeakingUpdate(username, talking) }
        }
    }

    /**
     * A local event is always reported under our own username.
     */
    fun showSpeakerStarted(user: String, isLocal: Boolean) = someoneStartedTalking(if (isLocal) username else user)

    /** True when the same track event of a user repeats within 300 ms. */
    fun isTrackEventSpam(identity: String, kind: String): Boolean {
        // Same user and kind share one key; e.g. events at 0, 200 and 550 ms give false, true and
        // false.
        val key = "$identity:$kind"
        val now = System.currentTimeMillis()
        // put returns the previous time and stores the new one, so spam calls still move the time
        // forward.
        val last = lastTrackEventTime.put(key, now)
        // The count grows with every event and is never reset here.
        trackEventCount[key] = (trackEventCount[key] ?: 0) + 1
        return last != null && now - last < 300
    }

    fun forceReleaseChannel() {
        isSomeoneTalking.set(false)
        currentSpeakerName = ""
        // Drops every speaker, not only the current one.
        speakingParticipants.clear()
        lastStateChangeTime.set(System.currentTimeMillis())
        runOnUiThread(MainActivityDispatcher(this, 10))
    }

    fun forceReleasePtt() {
        if (isMicActive) releaseMicrophone()
        // PTT is re-enabled only if still connected.
        runOnUiThread { btnPtt.isEnabled = isConnected() }
    }

    fun releaseMicrophone() {
        lifecycleScope.launch { runCatching { disableMicrophone() } }
    }

    fun scheduleForceRelease() {
        // After 3 s, the dispatcher step checks whether the channel is still held with the mic
        // off.
        mainHandler.postDelayed(MainActivityDispatcher(this, 16), 3000)
    }

    fun checkForceRelease() {
        // Clears the channel only when the mic is off while we are still recorded as the speaker.
        if (!isMicActive && currentSpeakerName == username) forceReleaseChannel()
    }

    fun broadcastChannelStatus() {
        lifecycleScope.launch { ChannelStatusPublisher(this@MainActivity, lastStateChangeTime.get()) }
    }

    fun requestChannelStatus() {
        lifecycleScope.launch { requestStatusCoroutine(this@MainActivity) }
    }

    fun requestChannelStatusWithRetry(attempt: Int) {
        // Attempts 0, 1 and 2 run; the retry coroutine posts its follow-up after 2 s with the same
        // count, and nothing at 3 or above is sent.
        if (attempt < 3) lifecycleScope.launch { requestStatusRetryCoroutine(this@MainActivity, attempt) }
    }

    fun requestStatusIfConnected() {
        if (isConnected()) requestChannelStatus()
    }

    fun updateHalfDuplexStatus() = runOnUiThread(MainActivityDispatcher(this, 3))

    /** Half duplex: PTT is off while another user holds the channel. */
    fun updateHalfDuplexUi() {
        // Busy only when someone else holds the channel; e.g. while we talk ourselves, PTT stays
        // enabled so it can be released.
        val busy = isSomeoneTalking.get() && currentSpeakerName != username
        btnPtt.isEnabled = isConnected() && !busy
        // A disabled button is drawn at half opacity.
        btnPtt.alpha = if (btnPtt.isEnabled) 1f else 0.5f
        if (busy) txtWhoIsTalking.text = "\uD83D\uDD34 BUSY"
    }

    fun showOwnTalkingUi() {
        txtWhoIsTalking.text = "\uD83C\uDF99 Anda sedang bicara"
        txtWhoIsTalking.setTextColor(Color.GREEN)
        txtUserInfo.text = username
        showSpeakingTimer()
    }

    fun applyIdleUi() {
        txtWhoIsTalking.text = ""
        btnPtt.isEnabled = isConnected()
        btnPtt.alpha = 1f
        txtUserInfo.text = username
        resetUserInfoTextColor()
    }

    fun showResettingMic() {
        txtStatus.text = "\uD83D\uDD04 Resetting mic..."
    }

    fun releaseMicLeaked() = releaseMicrophone()

    fun showSpeakingTimer() {
        txtSpeakingTimer.visibility = View.VISIBLE
        // Removing before posting keeps repeated calls from running two timer chains.
        speakingTimerHandler.removeCallbacks(speakingTimerRunnable)
        speakingTimerHandler.post(speakingTimerRunnable)
    }

    fun hideSpeakingTimer() {
        speakingTimerHandler.removeCallbacks(speakingTimerRunnable)
        txtSpeakingTimer.visibility = View.GONE
    }

    fun updateNotificationOnConnect() = updatePTTServiceNotification()

    fun updateStatusOnly() {
        // Reads the room state on each call, so the text follows the current connection.
        txtStatus.text = if (isConnected()) "✅ Connected" else "Status: Terputus"
    }

    fun runResetUiTask() {
        applyIdleUi()
        updateStatusOnly()
    }

    fun loadAvatarImmediately() {
        avatarManager.loadAvatar(username, imgAvatar, R.drawable.default_avatar, false)
        // Records whose avatar is shown, our own after this call.
        currentDisplayedAvatar = username
    }

    fun resetUserInfoTextColor() {
        txtUserInfo.setTextColor(Color.BLACK)
        txtWhoIsTalking.setTextColor(Color.BLACK)
    }

    // ---------- channel ----------
    fun showPasswordForChannel() {
        // The input masks what is typed.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        AlertDialog.Builder(this)
            .setTitle("Password $selectedChannelName")
            .setView(input)
            .setPositiveButton("Join", DialogClickListener(input, this, 0))
            .setNegativeButton("Batal", DialogActionListener(this, 0))
            .show()
    }

    fun saveLastChannel(id: String, name: String, password: String) {
        // The password is stored so onCreate can rejoin this channel next time.
        sharedPrefs.edit().putString("last_channel_id", id).putString("last_channel_name", name)
            .putString("last_channel_password", password).apply()
    }

    fun connectToRoom(isReconnect: Boolean) {
        // Clears the flag that leaveRoom sets, before connecting.
        isManualDisconnect = false
        lifecycleScope.launch { RoomConnector(this@MainActivity, isReconnect).connect() }
    }

    fun startPTTService() {
        // Passes the channel name to the foreground service.
        ContextCompat.startForegroundService(this, Intent(this, PTTService::class.java).putExtra(PTTService.EXTRA_CHANNEL_NAME, selectedChannelName))
    }

    fun updatePTTServiceNotification(connected: Boolean = true) {
        // When not connected the service gets an empty channel name.
        startService(Intent(this, PTTService::class.java).setAction(PTTService.ACTION_UPDATE_NOTIFICATION)
            .putExtra(PTTService.EXTRA_CHANNEL_NAME, if (connected) selectedChannelName else ""))
    }

    /**
     * The first device check runs 30 s after this call.
     */
    fun startDeviceValidation() { mainHandler.postDelayed(DeviceValidationTask(this), 30000) }

    fun startUIStateMonitor() {
        // The watcher starts after 5 s and the poller after 15 s.
        mainHandler.postDelayed(ChannelStatusWatcher(this), 5000)
        mainHandler.postDelayed(RoomPoller(this), 15000)
    }

    fun startAvatarUpdateChecker() { mainHandler.postDelayed(OnlineUsersRefresher(this), 30000) }

    fun startChannelStatusSync() = requestChannelStatusWithRetry(0)

    fun startKickCheck() {
        // Removing first keeps a second call from starting a second 10 s loop.
        mainHandler.removeCallbacks(kickCheckRunnable)
        mainHandler.postDelayed(kickCheckRunnable, 10000)
    }

    fun leaveRoom() {
        // Set before disconnecting so the drop counts as manual.
        isManualDisconnect = true
        // Removes every mainHandler callback, including the kick check, monitors and status
        // retries; the speaking timer runs on its own handler.
        mainHandler.removeCallbacksAndMessages(null)
        if (this::room.isInitialized) room.disconnect()
        onlineUsers.clear()
        btnPtt.isEnabled = false
        txtChannelInfo.text = ""
    }

    // ---------- users ----------
    fun showUserInfo(user: String) {
        // An admin gets actions for other users; our own name always shows the details.
        if (isAdmin && user != username) showUserActionDialog(user) else showUserDetail(user)
    }

    fun showUserDetail(user: String) {
        val loading = AppDialog(this)
        // The loading dialog goes to the loader, which gets the user to look up.
        loading.showCustom(view = TextView(this).apply { text = "Memuat data $user..." })
        lifecycleScope.launch { UserDetailsLoader(user, loading, this@MainActivity).load() }
    }

    fun showUserDetailDialog(detail: UserDetail) {
        // Any role other than "admin" is shown as a member.
        val role = if (detail.role == "admin") "👑 Admin" else "👤 Anggota"
        AlertDialog.Builder(this)
            .setTitle(detail.fullName ?: detail.username)
            .setMessage("Username: ${detail.username}\nRole: $role\nKota: ${detail.kota ?: "-"}\nProvinsi: ${detail.provinsi ?: "-"}\nWhatsApp: ${detail.noWhatsapp ?: "-"}\nStatus: ${detail.status}")
            .setPositiveButton("Tutup", null)
            .show()
    }

    fun showUserActionDialog(user: String) {
        AlertDialog.Builder(this)
            .setTitle(user)
            .setItems(arrayOf("👤 Lihat Detail", "🚫 Kick dari channel")) { _, which ->
                if (which == 0) showUserDetail(user) else kickPickedUser(arrayListOf(user), this, null, 0)
            }
            .show()
    }

    fun handleKickedByAdmin() {
        // A second kick notice while one is being handled is ignored.
        if (kicked) return
        kicked = true
        leaveRoom()
        // Dispatcher kind 9 runs on the UI thread after the room is left.
        runOnUiThread(MainActivityDispatcher(this, 9))
    }

    fun showKickedDialog() {
        AlertDialog.Builder(this)
            .setTitle("Dikeluarkan")
            .setMessage("Anda dikeluarkan dari channel $selectedChannelName oleh admin.")
            .setCancelable(false)
            .setPositiveButton("OK", DialogActionListener(this, 4))
            .show()
    }

    /** After a kick: forget the channel and show the screen ready to pick another. */
    fun restartFromKick() {
        kicked = false
        // Clearing the saved channel stops onCreate from rejoining it next time.
        sharedPrefs.edit().remove("last_channel_id").remove("last_channel_name").remove("last_channel_password").apply()
        selectedChannelId = ""
        selectedChannelName = ""
        // Drops any talk state left over from the channel.
        forceReleaseChannel()
        txtStatus.text = "⛔ Dikeluarkan dari channel"
    }

    fun fetchAllUsersRoles() {
        // onlineUsers plus username is a new list, so changes to onlineUsers during the loop do
        // not affect it; one coroutine per user.
        for (user in onlineUsers + username) lifecycleScope.launch { userRoleFetcher(user, this@MainActivity) }
    }

    fun getUserRole() {
        lifecycleScope.launch { loadUserRole() }
    }

    fun setupAdminFeatures() {
        runOnUiThread { Toast.makeText(this, "Mode admin aktif", Toast.LENGTH_SHORT).show() }
    }

    fun updateUsername() {
        txtUserInfo.text = if (isAdmin) "👑 $username" else username
    }

    fun fetchUserCityFromExistingEndpoint() {
        lifecycleScope.launch { UserCityLoader(this@MainActivity).load() }
    }

    fun useCachedCityData() {
        // A saved "user_kota" wins over the current value.
        userKota = sharedPrefs.getString("user_kota", userKota) ?: userKota
        runOnUiThread(MainUiRunnable(this, userKota, 2))
    }

    fun fetchUserDetailsForSpeaker(speaker: String) {
        lifecycleScope.launch { UserProfileLoader(this@MainActivity, speaker).loadProfile() }
    }

    fun loadAllAvatars() {
        loadAvatarImmediately()
        // Our own avatar is loaded into the view, others only prefetched.
        for (user in onlineUsers) avatarManager.prefetchAvatar(user, false)
    }

    // ---------- leaving ----------
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The dialog is built first, so each button listener can dismiss it.
        val dialog = AlertDialog.Builder(this).setTitle("Keluar aplikasi?").create()
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        buttons.addView(Button(this).apply { text = "Minimize"; setOnClickListener(MainClickListener(this@MainActivity, dialog, 0)) })
        buttons.addView(Button(this).apply { text = "Keluar"; setOnClickListener(MainClickListener(this@MainActivity, dialog, 1)) })
        buttons.addView(Button(this).apply { text = "Batal"; setOnClickListener(ViewClickListener(0, dialog)) })
        dialog.setView(buttons)
        dialog.show()
    }

    private fun logout() {
        leaveRoom()
        // Removing "is_logged_in" makes the login screen show its form, while "saved_username"
        // stays for prefill.
        sharedPrefs.edit().remove("is_logged_in").remove("last_channel_id").remove("last_channel_name").remove("last_channel_password").apply()
        stopService(Intent(this, PTTService::class.java))
        // goToLogin finishes this activity as well.
        goToLogin()
    }

    fun goToLogin() {
        // NEW_TASK with CLEAR_TASK removes every activity in the task below the login screen.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** Asks the server whether this device still holds the login; another device's login logs out. */
    fun validateDevice() {
        lifecycleScope.launch {
            try {
                val body = JSONObject().put("username", username).put("device_id", deviceId).toString()
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder().url("https://voice-server.example/validate-device").post(body).build()
                val (code, text) = withContext(Dispatchers.IO) {
                    // use closes the response once its code and body text are read.
                    client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
                }
                // Logs out on 401 or 403, or on 200 with "valid" false; a missing "valid" counts
                // as true, and other codes such as 500 change nothing.
                if (code == 401 || code == 403 || (code == 200 && !JSONObject(text).optBoolean("valid", true))) {
                    forceLogoutBecauseDeviceMismatch()
                }
            } catch (_: Exception) {
            }
        }
    }

    fun forceLogoutBecauseDeviceMismatch() {
        Toast.makeText(this, "Akun Anda login di perangkat lain", Toast.LENGTH_LONG).show()
        logout()
    }

    fun updateNetworkInfo() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the presence of an active network is checked, not its type or quality.
        statusMessage.text = if (cm.activeNetwork == null) "Tidak ada jaringan" else ""
    }
}
