/*
 * Shows the registration form and gives both buttons a RegisterClickListener, which tells them
 * apart by the TYPE_REGISTER or TYPE_BACK constant.
 */
package com.obvovan.mobile.radio.cemara

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import okhttp3.OkHttpClient
import app.voice.RegisterClickListener

class RegisterActivity : AppCompatActivity() {

    /**
     * These are bound in onCreate, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var etUsername: EditText
    lateinit var etKota: EditText
    lateinit var etPassword: EditText
    lateinit var etProvinsi: EditText
    lateinit var btnRegister: Button
    lateinit var btnToLogin: Button

    @JvmField val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        etUsername = findViewById(R.id.etUsername)
        etKota = findViewById(R.id.etKota)
        etPassword = findViewById(R.id.etPassword)
        etProvinsi = findViewById(R.id.etProvinsi)
        btnRegister = findViewById(R.id.btnRegister)
        btnToLogin = findViewById(R.id.btnToLogin)

        btnRegister.setOnClickListener(RegisterClickListener(this, RegisterClickListener.TYPE_REGISTER))
        btnToLogin.setOnClickListener(RegisterClickListener(this, RegisterClickListener.TYPE_BACK))
    }
}
