/*
 * Adapts a java.util.Random, supplied by subclasses through random, to the kotlin.random.Random
 * API, passing each call to the matching java.util.Random call.
 */
package app.random

import java.util.Random

/** A kotlin.random.Random whose numbers come from a java.util.Random. */
abstract class JavaRandomBase : kotlin.random.Random() {
    abstract val random: Random

    /**
     * Keeps the top bitCount bits, so 8 gives 0..255, while bitCount 0 yields 0 because the mask
     * is then zero.
     */
    override fun nextBits(bitCount: Int): Int =
        (random.nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)

    override fun nextInt(): Int = random.nextInt()

    override fun nextInt(until: Int): Int = random.nextInt(until)

    override fun nextLong(): Long = random.nextLong()

    override fun nextBoolean(): Boolean = random.nextBoolean()

    override fun nextDouble(): Double = random.nextDouble()

    override fun nextFloat(): Float = random.nextFloat()

    override fun nextBytes(array: ByteArray): ByteArray = array.also { random.nextBytes(it) }
}
