/*
 * Signs the user in and opens MainActivity with the username and kota as intent extras, finishing
 * itself. onCreate skips the form when the "HTAppPrefs" preferences hold a stored login, and
 * otherwise wires the form, whose login button starts loginRequestCoroutine with the trimmed
 * fields and the device id. Permission results go to ActivityResultHandler, and
 * handlePermissionResult reads pendingUsername and pendingKota, so they must be set before
 * requestAllPermissions is called. Saved account data lives under "saved_username",
 * "saved_password" and "remember_password".
 */
package com.obvovan.mobile.radio.cemara

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.callback.ActivityResultHandler
import app.voice.CheckedChangeListener
import app.voice.HostVerifier
import app.voice.loginRequestCoroutine
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The app's start: logs in, remembers the account, and opens MainActivity once permissions allow. */
class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Channel id for the login-failure notification that showErrorNotification creates on API
         * 26 and later.
         */
        private const val ERROR_CHANNEL_ID = "login_status_channel"

        /** All permissions granted: go on to MainActivity with the pending login; else explain. */
        fun handlePermissionResult(activity: LoginActivity, results: Map<String, Boolean>) {
            // all on an empty map is true, so an empty result also goes on to MainActivity.
            if (results.values.all { it }) {
                // Uses whatever pendingUsername and pendingKota hold when the result arrives,
                // empty strings if nothing set them.
                activity.langsungKeMainActivity(activity.pendingUsername, activity.pendingKota)
            } else {
                Toast.makeText(activity, "Izin mikrofon dan notifikasi diperlukan untuk PTT", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Answers with the platform's default HTTPS hostname check for this session.
         */
        @JvmStatic fun verifyHostname(hostname: String, session: SSLSession): Boolean =
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)

        fun togglePasswordVisibility(activity: LoginActivity, button: CompoundButton, checked: Boolean) {
            // HideReturnsTransformationMethod shows the text as typed, while
            // PasswordTransformationMethod masks it.
            activity.etPassword.transformationMethod =
                if (checked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            // Puts the cursor after the last character after the transformation changes, e.g. at 6
            // for a six-letter password.
            activity.etPassword.setSelection(activity.etPassword.text.length)
        }

        /** Shows the saved account(s) while checked; picking one fills the fields. */
        fun toggleAccountDropdown(activity: LoginActivity, button: CompoundButton, checked: Boolean) {
            // Only one account is ever saved under this key, so the list holds zero or one entry.
            val saved = activity.sharedPrefs.getString("saved_username", "") ?: ""
            val accounts = if (saved.isEmpty()) emptyList() else listOf(saved)
            // The toast shows only when the switch is turned on with nothing saved.
            if (checked && accounts.isEmpty()) {
                Toast.makeText(activity, "Belum ada akun tersimpan", Toast.LENGTH_SHORT).show()
            }
            // The adapter and click listener are replaced on each toggle, so the listener always
            // indexes the list it was built with.
            activity.listSavedAccounts.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, accounts)
            activity.listSavedAccounts.setOnItemClickListener { _, _, position, _ ->
                activity.etUsername.setText(accounts[position])
                // Password is filled from "saved_password", which is empty when it was not
                // remembered, since saveCredentials removes the key.
                activity.etPassword.setText(activity.sharedPrefs.getString("saved_password", ""))
                // Turning the switch off notifies its change listener again.
                button.isChecked = false
            }
            // Shown only while checked and with at least one account.
            activity.listSavedAccounts.isVisible = checked && accounts.isNotEmpty()
        }
    }

    /**
     * These views are set only when onCreate shows the form; on the stored-login path they stay
     * uninitialized.
     */
    lateinit var etUsername: EditText
    lateinit var etPassword: EditText
    lateinit var cbRememberMe: CheckBox
    lateinit var cbRememberPassword: CheckBox
    lateinit var listSavedAccounts: ListView
    lateinit var sharedPrefs: SharedPreferences
    lateinit var deviceId: String

    /**
     * One client for this screen's requests, built with HostVerifier(1).
     */
    val client: OkHttpClient = OkHttpClient.Builder().hostnameVerifier(HostVerifier(1)).build()

    /**
     * Read by handlePermissionResult once the permission dialog returns, so the login flow must
     * set them before asking.
     */
    var pendingUsername = ""
    var pendingKota = ""

    /**
     * Registered as a field initializer, since registerForActivityResult must be called before the
     * activity is started; the cast drops the contract's types to match ActivityResultHandler.
     */
    @Suppress("UNCHECKED_CAST")
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions() as ActivityResultContract<Any?, Any?>,
        ActivityResultHandler(this, 1)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPrefs = getSharedPreferences("HTAppPrefs", MODE_PRIVATE)
        // A stored "device_id" wins, then the platform ANDROID_ID, then a fixed fallback; this
        // method never writes the value back.
        deviceId = sharedPrefs.getString("device_id", null)
            ?: (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device")

        val savedUsername = sharedPrefs.getString("saved_username", "") ?: ""
        // Both the flag and a non-empty saved username are needed to skip the form.
        if (sharedPrefs.getBoolean("is_logged_in", false) && savedUsername.isNotEmpty()) {
            langsungKeMainActivity(savedUsername, sharedPrefs.getString("user_kota", "") ?: "")
            // Returns before setContentView, so none of the view fields are set on this path.
            return
        }

        setContentView(R.layout.activity_login)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        cbRememberMe = findViewById(R.id.cbRememberMe)
        cbRememberPassword = findViewById(R.id.cbRememberPassword)
        listSavedAccounts = findViewById(R.id.listSavedAccounts)

        etUsername.setText(savedUsername)
        // The remember-me box is ticked whenever a username was saved before.
        cbRememberMe.isChecked = savedUsername.isNotEmpty()
        cbRememberPassword.isChecked = sharedPrefs.getBoolean("remember_password", false)
        // The password is prefilled only when the user chose to remember it.
        if (cbRememberPassword.isChecked) etPassword.setText(sharedPrefs.getString("saved_password", ""))

        // The two switches share one listener class, told apart by 0 for password visibility and 1
        // for the account list.
        findViewById<SwitchCompat>(R.id.switchShowPassword).setOnCheckedChangeListener(CheckedChangeListener(this, 0))
        findViewById<SwitchCompat>(R.id.switchSavedAccounts).setOnCheckedChangeListener(CheckedChangeListener(this, 1))
        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val username = etUsername.text.toString().trim()
            // Both fields are trimmed, so surrounding spaces are dropped and a blank entry counts
            // as empty.
            val password = etPassword.text.toString().trim()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Username dan password wajib diisi", Toast.LENGTH_SHORT).show()
            } else {
                // The request runs in lifecycleScope, so it is cancelled if this activity is
                // destroyed.
                lifecycleScope.launch { loginRequestCoroutine(this@LoginActivity, username, password, deviceId) }
            }
        }
    }

    /**
     * All three keys change in one batch written by apply.
     */
    fun saveCredentials(username: String, password: String, rememberPassword: Boolean) {
        sharedPrefs.edit().apply {
            putString("saved_username", username)
            // Not remembering removes any stored password, so later prefill gives an empty field.
            if (rememberPassword) putString("saved_password", password) else remove("saved_password")
            putBoolean("remember_password", rememberPassword)
        }.apply()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are asked for
     * the microphone alone.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        else arrayOf(Manifest.permission.RECORD_AUDIO)

    /**
     * True only when every permission in the list is granted.
     */
    fun arePermissionsGranted(): Boolean = requiredPermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestAllPermissions() {
        permissionLauncher.launch(requiredPermissions())
    }

    fun langsungKeMainActivity(username: String, kota: String) {
        startActivity(Intent(this, MainActivity::class.java).putExtra("username", username).putExtra("kota", kota))
        // finish takes this screen off the back stack, so Back from MainActivity does not return
        // to the form.
        finish()
    }

    /** Shows the server's text (e.g. an account still pending) as a notification. */
    fun showErrorNotification(message: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating one that already exists does not
        // add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(ERROR_CHANNEL_ID, "Status akun", NotificationManager.IMPORTANCE_HIGH))
        }
        val builder = notification.NotificationBuilder(this, ERROR_CHANNEL_ID)
        builder.contentTitle = "Login gagal"
        builder.contentText = message
        builder.notification.icon = android.R.drawable.stat_notify_error
        // The fixed id 2001 makes a new failure replace the previous notice.
        manager.notify(2001, builder.build())
    }
}
