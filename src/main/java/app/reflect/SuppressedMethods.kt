/*
 * Looks up, once when the companion object is initialized, the public Throwable method named
 * addSuppressed that takes a single Throwable argument, and publishes it in a static field that
 * stays null when no such method exists.
 */
package app.reflect

import java.lang.reflect.Method

abstract class SuppressedMethods {

    companion object {
        @JvmField
        val addSuppressedMethod: Method?

        init {
            // Ambil semua method dari Throwable
            val allMethods = Throwable::class.java.methods

            // Cari method addSuppressed(Throwable)
            var foundAddSuppressed: Method? = null
            // The scan stops at the first matching method, so any later overload with the same
            // signature is never considered.
            for (m in allMethods) {
                if (m.name == "addSuppressed" &&
                    m.parameterTypes.size == 1 &&
                    m.parameterTypes[0] == Throwable::class.java
                ) {
                    foundAddSuppressed = m
                    break
                }
            }
            addSuppressedMethod = foundAddSuppressed

            // Cari getSuppressed; hasilnya tidak disimpan
            for (m in allMethods) {
                if (m.name == "getSuppressed") {
                    break
                }
            }
        }
    }
}
