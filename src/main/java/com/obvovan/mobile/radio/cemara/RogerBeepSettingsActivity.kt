/*
 * Lets the user edit roger beep settings: an enable switch, a broadcast switch, a beep style for
 * PTT press and for release, a volume slider and a custom audio file. onCreate binds the views,
 * fills both spinners from RogerBeepType, copies the stored values into the widgets, and only then
 * attaches listeners. savePreferences reads every widget back and writes all keys in one edit.
 * ActivityResultHandler calls it after it stores a picked audio URI.
 */
package com.obvovan.mobile.radio.cemara

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.callback.ActivityResultHandler
import app.voice.RogerBeepSettingsStore
import app.voice.RogerBeepSpinnerListener
import app.voice.RogerBeepToggleListener
import app.voice.RogerBeepType
import app.voice.RogerBeepVolumeListener
import app.voice.ViewClickListener

/**
 * Activity for configuring Roger Beep settings
 */
class RogerBeepSettingsActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_REQUEST_CODE = 1
    }
    
    /**
     * Other classes use this directly: ActivityResultHandler edits its preferences and calls its
     * loadSettings.
     */
    lateinit var rogerBeepPrefs: RogerBeepSettingsStore
    lateinit var switchEnabled: Switch
    lateinit var switchBroadcast: Switch
    lateinit var spinnerPTTDownStyle: Spinner
    lateinit var spinnerPTTUpStyle: Spinner
    lateinit var seekBarVolume: SeekBar
    lateinit var textVolume: TextView
    lateinit var btnSelectAudio: Button
    lateinit var txtCustomAudio: TextView
    
    // The picked audio is handled by ActivityResultHandler
    @Suppress("UNCHECKED_CAST")
    val audioPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult() as ActivityResultContract<Any?, Any?>,
        ActivityResultHandler(this, 3)
    )
    
    /**
     * The audio picker launcher above is registered in a property initializer, which runs before
     * the activity starts, as registerForActivityResult requires. Kind 3 sends its result to the
     * audio branch of ActivityResultHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_roger_beep_settings)
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.show()
        
        // Initialize preferences
        rogerBeepPrefs = RogerBeepSettingsStore(this)
        
        // Initialize views
        switchEnabled = findViewById(R.id.switchEnabled)
        switchBroadcast = findViewById(R.id.switchBroadcast)
        spinnerPTTDownStyle = findViewById(R.id.spinnerPTTDownStyle)
        spinnerPTTUpStyle = findViewById(R.id.spinnerPTTUpStyle)
        seekBarVolume = findViewById(R.id.seekBarVolume)
        textVolume = findViewById(R.id.textVolume)
        btnSelectAudio = findViewById(R.id.btnSelectAudio)
        txtCustomAudio = findViewById(R.id.txtCustomAudio)
        
        // Setup spinners
        val beepTypes = RogerBeepType.values().map { it.label }
        // One adapter serves both spinners and lists labels in enum order, so spinner position i
        // is RogerBeepType.values()[i].
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, beepTypes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerPTTDownStyle.adapter = adapter
        spinnerPTTUpStyle.adapter = adapter
        
        // Load current settings
        loadSettings()
        
        // Setup listeners
        setupListeners()
    }
    
    private fun loadSettings() {
        val settings = rogerBeepPrefs.loadSettings()
        
        // Load toggle states
        switchEnabled.isChecked = settings.enabled
        switchBroadcast.isChecked = settings.broadcastToOthers
        
        // Load spinner selections
        val downIndex = RogerBeepType.values().indexOf(settings.stylePTTDown)
        // indexOf returns -1 for a style that is not in values(), and the selection then falls
        // back to the first type.
        spinnerPTTDownStyle.setSelection(if (downIndex >= 0) downIndex else 0)
        
        val upIndex = RogerBeepType.values().indexOf(settings.stylePTTUp)
        spinnerPTTUpStyle.setSelection(if (upIndex >= 0) upIndex else 0)
        
        // Load volume
        val volumePercent = (settings.volume * 100).toInt()
        // The stored volume is a fraction, so 0.75 shows as 75%. toInt truncates, so 0.759 also
        // gives 75.
        seekBarVolume.progress = volumePercent
        textVolume.text = "Volume: ${volumePercent}%"
    }
    
    /**
     * This runs after loadSettings, so filling in the switches and slider does not go through
     * these listeners. The 0 and 1 tell each listener which switch or spinner it serves.
     */
    private fun setupListeners() {
        // Toggle switches
        switchEnabled.setOnCheckedChangeListener(RogerBeepToggleListener(this, 0))
        switchBroadcast.setOnCheckedChangeListener(RogerBeepToggleListener(this, 1))
        
        // Spinners
        spinnerPTTDownStyle.onItemSelectedListener = RogerBeepSpinnerListener(this, 0)
        spinnerPTTUpStyle.onItemSelectedListener = RogerBeepSpinnerListener(this, 1)
        
        // Volume seekbar
        seekBarVolume.setOnSeekBarChangeListener(RogerBeepVolumeListener(this))
        
        // Audio selection button
        btnSelectAudio.setOnClickListener(ViewClickListener(2, this))
    }
    
    fun savePreferences() {
        // The positions index straight into values() and rely on the adapter listing the types in
        // the same order.
        val selectedDownStyle = RogerBeepType.values()[spinnerPTTDownStyle.selectedItemPosition]
        val selectedUpStyle = RogerBeepType.values()[spinnerPTTUpStyle.selectedItemPosition]
        // Progress from 0 to 100 becomes a fraction and is then stored back as a whole percent, so
        // progress 50 becomes 0.5 and is saved as 50.
        val volume = seekBarVolume.progress / 100f
        val isEnabled = switchEnabled.isChecked
        val isBroadcast = switchBroadcast.isChecked
        
        // Save all preferences at once
        rogerBeepPrefs.preferences.edit().apply {
            putBoolean("roger_beep_enabled", isEnabled)
            putString("roger_beep_style_ptt_down", selectedDownStyle.name)
            putString("roger_beep_style_ptt_up", selectedUpStyle.name)
            putInt("roger_beep_volume", (volume * 100).toInt())
            // Both play-on flags are written as true on every save, whatever the widgets show.
            putBoolean("play_on_ptt_down", true)
            putBoolean("play_on_ptt_up", true)
            putBoolean("broadcast_to_others", isBroadcast)
            // apply() updates the in-memory values at once and writes them to disk in the
            // background.
            apply()
        }
        
        val broadcastStatus = if (switchBroadcast.isChecked) "ON" else "OFF"
        Toast.makeText(this, "Settings saved - Broadcast: $broadcastStatus", Toast.LENGTH_SHORT).show()
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // The action bar's up arrow behaves the same as the back button.
        onBackPressed()
        return true
    }
}
