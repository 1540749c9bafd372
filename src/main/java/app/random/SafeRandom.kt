package app.random

import java.util.Random

class SafeRandom : JavaRandomBase() {
    // Satu instance Random per thread
    @JvmField
    val randomLocal = RandomThreadLocal(0)

    override val random: Random
        get() = randomLocal.get()
}
