package com.obvovan.mobile.radio.cemara

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and its clock) until condition holds; the stand-ins answer on other threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
