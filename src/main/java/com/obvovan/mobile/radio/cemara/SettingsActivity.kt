/*
 * Shows and edits the app's settings, which live in the private preferences file "HTAppPrefs"
 * under the keys "status_bar_visible" and "ptt_keycode", where 0 means no PTT key is set. When the
 * screen is created it fills in the version and build labels, restores the status-bar switch and
 * deletes leftover update APKs from the downloads folder. The PTT button opens a dialog whose root
 * view intercepts key events and saves the pressed key. The other buttons clear all preferences
 * and relaunch the app, open system settings, or start an update check. `lastPressTime` is the
 * only state shared between a click handler and the key-capture view.
 */
package com.obvovan.mobile.radio.cemara

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.core.view.isVisible
import app.voice.ActivityHolder
import app.voice.UpdateManager
import androidx.appcompat.app.AppCompatActivity
import app.compat.AppDialog

class SettingsActivity : AppCompatActivity() {

    /**
     * `reservedKeyCodes` is read by the capture dialog to reject keys, and `keyCodeToName`
     * supplies every key label shown on this screen.
     */
    companion object {
        // Keys reserved for navigation inside the app
        val reservedKeyCodes = setOf(
            KeyEvent.KEYCODE_BACK,           // 4
            KeyEvent.KEYCODE_HOME,           // 3
            KeyEvent.KEYCODE_DPAD_UP,        // 19
            KeyEvent.KEYCODE_DPAD_DOWN,      // 20
            KeyEvent.KEYCODE_DPAD_LEFT,      // 21
            KeyEvent.KEYCODE_DPAD_RIGHT,     // 22
            KeyEvent.KEYCODE_DPAD_CENTER,    // 23
            KeyEvent.KEYCODE_ENTER           // 66
        )

        /**
         * Gives fixed labels for the listed codes and falls back to `KeyEvent.keyCodeToString` for
         * anything else, which returns the constant's name. For example, KEYCODE_CAMERA gives
         * "Camera", while an unlisted code such as KEYCODE_F1 gives "KEYCODE_F1".
         */
        fun keyCodeToName(keyCode: Int): String {
            return when (keyCode) {
                KeyEvent.KEYCODE_BACK -> "Back"
                KeyEvent.KEYCODE_HOME -> "Home"
                KeyEvent.KEYCODE_ENTER -> "Enter"
                KeyEvent.KEYCODE_DPAD_UP -> "Panah Atas"
                KeyEvent.KEYCODE_DPAD_DOWN -> "Panah Bawah"
                KeyEvent.KEYCODE_DPAD_LEFT -> "Panah Kiri"
                KeyEvent.KEYCODE_DPAD_RIGHT -> "Panah Kanan"
                KeyEvent.KEYCODE_DPAD_CENTER -> "OK/Enter"
                KeyEvent.KEYCODE_VOLUME_UP -> "Volume Up"
                KeyEvent.KEYCODE_VOLUME_DOWN -> "Volume Down"
                KeyEvent.KEYCODE_CAMERA -> "Camera"
                KeyEvent.KEYCODE_PROG_RED -> "Tombol Merah"
                KeyEvent.KEYCODE_PROG_GREEN -> "Tombol Hijau"
                KeyEvent.KEYCODE_BUTTON_L1 -> "L1 (Left Bumper)"
                KeyEvent.KEYCODE_BUTTON_R1 -> "R1 (Right Bumper)"
                KeyEvent.KEYCODE_BUTTON_START -> "Start"
                KeyEvent.KEYCODE_BUTTON_SELECT -> "Select"
                KeyEvent.KEYCODE_PROG_YELLOW -> "Tombol Kuning"
                KeyEvent.KEYCODE_PROG_BLUE -> "Tombol Biru"
                else -> KeyEvent.keyCodeToString(keyCode)
            }
        }
    }

    lateinit var txtCurrentKey: TextView
    lateinit var btnSetPtt: Button
    lateinit var btnReset: Button
    lateinit var btnRogerBeepSettings: Button
    lateinit var btnCheckUpdate: Button
    lateinit var txtStatusInfo: TextView
    lateinit var switchStatusBar: androidx.appcompat.widget.SwitchCompat
    lateinit var txtVersionInfo: TextView
    lateinit var txtBuildInfo: TextView
    lateinit var sharedPrefs: SharedPreferences
    lateinit var updateManager: UpdateManager // Untuk check update

    var resetDialog: AlertDialog? = null
    var updateDialog: AlertDialog? = null
    /**
     * Holds the `elapsedRealtime` value from when the capture dialog was last opened, and the
     * dialog measures its 3000 ms window from this value.
     */
    var lastPressTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        btnSetPtt = findViewById(R.id.btnSetPtt)
        txtCurrentKey = findViewById(R.id.txtCurrentKey)
        btnReset = findViewById(R.id.btnReset)
        btnRogerBeepSettings = findViewById(R.id.btnRogerBeepSettings)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        txtStatusInfo = findViewById(R.id.txtStatusInfo)
        switchStatusBar = findViewById(R.id.switchStatusBar)
        txtVersionInfo = findViewById(R.id.txtVersionInfo)
        txtBuildInfo = findViewById(R.id.txtBuildInfo)
        // MODE_PRIVATE keeps the file readable only by this app. Every read and write on this
        // screen goes through this one instance.
        sharedPrefs = getSharedPreferences("HTAppPrefs", MODE_PRIVATE)

        // Display version info and build number
        try {
            // Looks up this app's own package. If that lookup fails, the catch below shows the
            // unknown-version text and leaves the build label empty.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "1.0.0"
            // Use longVersionCode for Android P+ and legacy versionCode for older versions
            val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            txtVersionInfo.text = "Versi: $versionName"
            txtBuildInfo.text = "Build: $buildNumber"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("SettingsActivity", "Error getting app version", e)
            txtVersionInfo.text = "Versi: Tidak diketahui"
            txtBuildInfo.text = ""
        }

        // Load Status Bar setting
        val isStatusBarVisible = sharedPrefs.getBoolean("status_bar_visible", true)
        switchStatusBar.isChecked = isStatusBarVisible
        
        // The listener is attached after `isChecked` has been restored, so loading the saved value
        // does not write it back. Each toggle is persisted at once with `apply()`.
        switchStatusBar.setOnCheckedChangeListener { _, isChecked ->
            sharedPrefs.edit().putBoolean("status_bar_visible", isChecked).apply()
        }

        // Initialize UpdateManager for check for update
        updateManager = UpdateManager(this)
        // The holder wraps this activity before any update check can run from the update button.
        updateManager.activityRef = ActivityHolder(this)

        // Auto-cleanup old update files
        try {
            // From API 29 (Q) it uses the app-specific Downloads directory; older versions use the
            // shared public Downloads folder.
            val downloadDir = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            } else {
                @Suppress("DEPRECATION")
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            }
            // `getExternalFilesDir` or `listFiles` can return null, for example when storage is
            // unavailable, and in that case nothing is deleted. Only names of the form
            // "app_update_*.apk" are removed, and any exception aborts the cleanup without a
            // message.
            downloadDir?.listFiles()?.forEach { file ->
                if (file.name.startsWith("app_update_") && file.name.endsWith(".apk")) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            // Silent cleanup
        }

        // 0 is KeyEvent.KEYCODE_UNKNOWN, which the capture dialog never stores because
        // `isHardwareKey` rejects it, so 0 can safely mean "not set".
        val currentKeyCode = sharedPrefs.getInt("ptt_keycode", 0)
        val keyName = if (currentKeyCode == 0)
            "Belum diset" else keyCodeToName(currentKeyCode)

        txtCurrentKey.text = "Tombol PTT saat ini: $keyName"

        btnSetPtt.setOnClickListener {
            // The layout is inflated without a parent. It is detached again below once the dialog
            // has been shown.
            val detectLayout = layoutInflater.inflate(R.layout.dialog_detect_key, null)
            val detectDialog = AppDialog(this).also { dlg ->
                dlg.showCustom(
                    view = detectLayout,
                    positiveText = null,
                    negativeText = "Batal",
                    onPositive = null,
                    width = 320
                )
            }

            // KUNCI: fokus ke DIALOG
            detectDialog.window?.decorView?.requestFocus()

            // tombol batal
            val btnCancel = detectLayout.findViewById<Button>(android.R.id.button2)
            btnCancel.setOnClickListener { detectDialog.dismiss() }
            btnCancel.requestFocus() // penting

            // Starts the 3-second window checked when a centre, Enter or A key is released. A
            // release inside that window keeps the dialog open.
            lastPressTime = SystemClock.elapsedRealtime()

            // Gunakan wrapper untuk menangkap semua key event termasuk panah bawah dari mouse
            val keyCaptureView = object : android.widget.FrameLayout(this@SettingsActivity) {
                // DPAD_DOWN, PAGE_DOWN, centre, Enter and A skip normal dispatch, so the focused
                // Cancel button cannot consume them. Any other key first goes through normal
                // dispatch, and is captured below only if no child consumed it.
                override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                    // DPAD_DOWN selalu harus dicapture dulu sebelum memproses lainnya
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
                        event.keyCode == KeyEvent.KEYCODE_PAGE_DOWN ||
                        event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || 
                        event.keyCode == KeyEvent.KEYCODE_ENTER ||
                        event.keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        // Handle langsung untuk key penting ini
                    } else {
                        // Untuk key lain, gunakan handler bawaan
                        if (super.dispatchKeyEvent(event)) return true
                    }

                    val down = event.action == KeyEvent.ACTION_DOWN

                    // The two checks together admit every key except volume up, volume down, power
                    // and UNKNOWN. Those four fall through to normal dispatch at the end.
                    if (isHardwareKey(event) || isJoystickCenterKey(event.keyCode)) {

                        // BLACKLIST
                        if (reservedKeyCodes.contains(event.keyCode)) {
                            // A reserved key's release is swallowed silently. Only its press shows
                            // the warning toast, so each tap shows one toast.
                            if (!down) return true
                            Toast.makeText(
                                this@SettingsActivity,
                                "Key \"${keyCodeToName(event.keyCode)}\" tidak dapat digunakan untuk PTT karena dicadangkan untuk fungsi aplikasi",
                                Toast.LENGTH_SHORT
                            ).show()
                            return true
                        }

                        // UI log ringan
                        val showDebug = sharedPrefs.getInt("ptt_keycode", 0) == 0
                        if (down && showDebug) {
                            val logView =
                                detectLayout.findViewById<TextView>(R.id.txtKeyLog)
                            logView.text =
                                "Terdeteksi: ${keyCodeToName(event.keyCode)}"
                            logView.isVisible = true
                        }

                        // JOYCENTER / DPAD_CENTER / ENTER / BUTTON_A
                        if (
                            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            event.keyCode == KeyEvent.KEYCODE_ENTER ||
                            event.keyCode == KeyEvent.KEYCODE_BUTTON_A
                        ) {
                            // Releasing one of these keys closes the dialog only when more than
                            // 3000 ms have passed since it opened. For example, a release 1200 ms
                            // after opening is consumed and the dialog stays open, while one at
                            // 3500 ms dismisses it.
                            if (!down) {
                                if (SystemClock.elapsedRealtime() - lastPressTime > 3000) {
                                    detectDialog.dismiss()
                                }
                                return true
                            }

                            // simpan sebagai PTT (polling)
                            sharedPrefs.edit().putInt("ptt_keycode", event.keyCode).apply()
                            updateCurrentKeyDisplay()
                            Toast.makeText(
                                this@SettingsActivity,
                                "PTT di-set ke: ${keyCodeToName(event.keyCode)}",
                                Toast.LENGTH_SHORT
                            ).show()
                            return true // JANGAN dismiss
                        }

                        // Semua key lain
                        if (!down) {
                            detectDialog.dismiss()
                            return true
                        }

                        // Example: pressing KEYCODE_CAMERA stores 27, the label becomes "Tombol
                        // PTT saat ini: Camera", and the toast names "Camera".
                        sharedPrefs.edit().putInt("ptt_keycode", event.keyCode).apply()
                        updateCurrentKeyDisplay()
                        Toast.makeText(
                            this@SettingsActivity,
                            "PTT di-set ke: ${keyCodeToName(event.keyCode)}",
                            Toast.LENGTH_SHORT
                        ).show()

                        detectDialog.dismiss()
                        return true
                    }

                    return super.dispatchKeyEvent(event)
                }
            }

            // Jadikan keyCaptureView sebagai root view dialog, with the detect layout (log and
            // cancel button) inside it so that key events pass through it
            (detectLayout.parent as android.view.ViewGroup).removeView(detectLayout)
            keyCaptureView.addView(detectLayout)
            // Making the capture view the dialog's content routes the dialog's key events through
            // the overridden `dispatchKeyEvent`.
            detectDialog.setContentView(keyCaptureView)

            // Fokuskan ke keyCaptureView
            keyCaptureView.requestFocus()

            detectDialog.setOnDismissListener {
                // silently dismiss
            }

            // Tutup otomatis jika dialog masih tampil
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                if (detectDialog.isShowing) {
                    detectDialog.dismiss()
                }
            }, 10000) // 10 detik
        }

        btnReset.setOnClickListener {
            // The dialog is shown first, and then `android.R.id.button1` is looked up in it. If no
            // such view exists, the safe call skips wiring, and Cancel is the only action.
            resetDialog = AppDialog(this).apply {
                showCustom(
                    view = layoutInflater.inflate(R.layout.dialog_reset_confirm, null),
                    positiveText = null,
                    negativeText = "Batal",
                    onPositive = null,
                    width = 360
                )

                // setelah dialog tampil dan tombol dibuat, hubungkan listener positif
                findViewById<Button>(android.R.id.button1)?.apply {
                    setOnClickListener {
                        // logika reset
                        sharedPrefs.edit { clear() }
                        Toast.makeText(
                            this@SettingsActivity,
                            "Reset berhasil! Aplikasi akan restart...",
                            Toast.LENGTH_SHORT
                        ).show()
                        // The relaunch waits 1000 ms after the toast, while the dialog is
                        // dismissed immediately. If the package has no launch intent, nothing is
                        // started and the process keeps running.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val intent = packageManager.getLaunchIntentForPackage(packageName)
                            intent?.let {
                                // CLEAR_TASK together with NEW_TASK replaces the current task with
                                // a fresh launcher activity. The process is then exited so that
                                // all in-memory state is dropped.
                                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(it)
                                Runtime.getRuntime().exit(0)
                            }
                        }, 1000)
                        dismiss()
                    }
                    // auto focus di tombol positif
                    post { requestFocus() }
                }
            }
        }

        // Tries three intents in order: the app's own preferences screen, then sound settings,
        // then general settings. Each failure, such as an ActivityNotFoundException when no
        // handler exists, moves on to the next intent. A toast appears only if all three fail.
        btnRogerBeepSettings.setOnClickListener {
            // Pindah ke halaman pilihan nada notification bawaan sistem
            try {
                // Coba buka pengaturan notification, yang biasanya menyediakan opsi pemilihan nada notification
                val intent = Intent(Intent.ACTION_APPLICATION_PREFERENCES).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
            } catch (e: Exception) {
                try {
                    // Alternatif pertama: buka pengaturan audio sistem
                    val intent = Intent(Settings.ACTION_SOUND_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } catch (ex: Exception) {
                    try {
                        // Alternatif kedua: buka pengaturan sistem secara umum
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    } catch (innerEx: Exception) {
                        // Jika gagal, tampilkan pesan error
                        Toast.makeText(this@SettingsActivity, "Gagal membuka pengaturan nada notification", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        
        // The check is started before the "checking" dialog appears. That dialog closes after 3000
        // ms whatever the check's result.
        btnCheckUpdate.setOnClickListener {
            // Jalankan pengecekan pembaruan
            updateManager.checkUpdates(silent = false) // Cek pembaruan dengan manual
            
            // Tampilkan dialog "Sedang memeriksa pembaruan..."
            val checkingLayout = layoutInflater.inflate(R.layout.dialog_checking_update, null)
            updateDialog = AppDialog(this).apply {
                showCustom(
                    view = checkingLayout
                )

                // Tutup dialog otomatis setelah 3 detik
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    if (isShowing) {
                        dismiss()
                    }
                }, 3000)
            }
        }
    }

    /**
     * Returns false for volume up, volume down, power and UNKNOWN. It also returns false for
     * centre, Enter and A, which `isJoystickCenterKey` then admits instead.
     */
    private fun isHardwareKey(event: KeyEvent): Boolean {
        return event.keyCode !in listOf(
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_UNKNOWN,

            // joystick center jangan dianggap hardware biasa
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_BUTTON_A
        )
    }

    private fun isJoystickCenterKey(keyCode: Int): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_BUTTON_A -> true

            else -> false
        }
    }
    /**
     * Re-reads the saved code instead of using the key just pressed, and formats the label the
     * same way as `onCreate`.
     */
    private fun updateCurrentKeyDisplay() {
        val saved = sharedPrefs.getInt("ptt_keycode", 0)
        val name = if (saved == 0) "Belum diset" else keyCodeToName(saved)
        txtCurrentKey.text = "Tombol PTT saat ini: $name"
    }
}
