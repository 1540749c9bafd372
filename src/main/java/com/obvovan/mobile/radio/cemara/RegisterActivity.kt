package com.obvovan.mobile.radio.cemara

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import appcompat.ActivityContext
import state.StateHolder
import app.voice.RegisterClickListener

/**
 * Registration screen. Both buttons share RegisterClickListener, and the int tells it which button
 * fired: 0 for register, 1 for login.
 */
class RegisterActivity : ActivityContext() {

    lateinit var nameField: EditText
    lateinit var emailField: EditText
    lateinit var passwordField: EditText
    lateinit var confirmPasswordField: EditText
    lateinit var btnRegister: Button
    lateinit var btnToLogin: Button

    val helper = StateHolder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        nameField = findViewById(R.id.nameField)
        emailField = findViewById(R.id.emailField)
        passwordField = findViewById(R.id.passwordField)
        confirmPasswordField = findViewById(R.id.confirmPasswordField)
        btnRegister = findViewById(R.id.btnRegister)
        btnToLogin = findViewById(R.id.btnToLogin)

    // Listeners are attached only after every findViewById, so no click can reach an unassigned
    // lateinit field.
    btnRegister.setOnClickListener(RegisterClickListener(this, 0))
    btnToLogin.setOnClickListener(RegisterClickListener(this, 1))
    }
}
