package app.random

import java.util.Random

/** Gives each thread its own java.util.Random. */
class RandomThreadLocal(private val kind: Int) : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
