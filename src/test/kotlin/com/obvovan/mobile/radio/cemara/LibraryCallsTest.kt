/*
 * Robolectric tests that exercise the app's library-facing classes: signature checking,
 * field-numbered Parcel streams, descriptors built with ClassDescriptorBuilder, per-thread random
 * numbers, the worker pool, validation exceptions and the reflective addSuppressed handle. Each
 * test builds its own objects, and point() makes a fresh descriptor on each call, so equality is
 * checked between separate instances.
 */
package com.obvovan.mobile.radio.cemara

import android.os.Parcel
import app.random.SafeRandom
import app.reflect.SuppressedMethods
import app.voice.SignatureVerifier
import executor.WorkerPool
import java.util.concurrent.TimeUnit
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import parcel.ParcelStream
import serialization.ClassDescriptorBuilder
import serialization.ClassSerialDescriptor
import validation.MissingFieldsException
import validation.ValidationException

/** The app's library calls, each through its own code. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    @Test
    fun signatureOfThisBuildIsInvalid() {
        // setup() takes the activity through create, start and resume, so the verifier gets a live
        // activity and must report false for it.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(SignatureVerifier.isSignatureValid(activity))
    }

    @Test
    fun parcelStreamFindsWrittenFields() {
        val parcel = Parcel.obtain()
        val writer = ParcelStream(parcel)
        // Fields 1 and 3 each carry a payload, field 5 carries none, and field 2 is never written.
        writer.beginField(1); parcel.writeInt(42)
        writer.beginField(3); parcel.writeString("x")
        writer.beginField(5)
        // Rewinding to position 0 lets a second stream read what the first one wrote.
        parcel.setDataPosition(0)
        val reader = ParcelStream(parcel)
        assertTrue(reader.hasField(1))
        assertFalse(reader.hasField(2))
        assertTrue(reader.hasField(3))
        assertEquals("  ", ParcelStream(parcel).startSubStream().prefix)
        parcel.recycle()
    }

    private fun point(vararg names: String): ClassSerialDescriptor {
        val builder = ClassDescriptorBuilder("Point")
        // Every element shares one INT descriptor named test.Coordinate, and only y is optional,
        // so index 1 is the optional one in point("x", "y").
        names.forEach { builder.element(it, PrimitiveSerialDescriptor("test.Coordinate", PrimitiveKind.INT), isOptional = it == "y") }
        return ClassSerialDescriptor("Point", StructureKind.CLASS, names.size, emptyList(), builder)
    }

    @Test
    fun classSerialDescriptorFromBuilder() {
        val d = point("x", "y")
        assertEquals(1, d.getElementIndex("y"))
        // An unknown name gives -3, the unknown-name result used by kotlinx.serialization
        // decoders.
        assertEquals(-3, d.getElementIndex("z"))
        assertEquals("x", d.getElementName(0))
        assertTrue(d.isElementOptional(1))
        assertEquals("Point(x: test.Coordinate, y: test.Coordinate)", d.toString())
        // Two separate builds with the same elements must be equal and hash alike, and dropping y
        // must break equality.
        assertEquals(point("x", "y"), d)
        assertEquals(point("x", "y").hashCode(), d.hashCode())
        assertNotEquals(point("x"), d)
    }

    @Test
    fun safeRandomUsesOneRandomPerThread() {
        val random = SafeRandom()
        val mine = random.random
        assertTrue(mine === random.random)
        var other: java.util.Random? = null
        // join() makes sure other is set before the check, and a different thread must get a
        // different Random.
        Thread { other = random.random }.apply { start(); join() }
        assertTrue(other !== mine)
        repeat(100) { assertTrue(random.nextInt(10) in 0 until 10) }
        // Four bits cover 0 to 15.
        assertTrue(random.nextBits(4) in 0..15)
    }

    @Test
    fun workerPoolRunsSubmittedWorkOnFourThreads() {
        val pool = WorkerPool()
        val names = java.util.Collections.synchronizedSet(HashSet<String>())
        val latch = java.util.concurrent.CountDownLatch(4)
        // Each task blocks on the latch until all four have counted down, so the latch reaches
        // zero only if four tasks run at once on distinct threads; with fewer threads it times out
        // after 5 s.
        repeat(4) { pool.executor.submit { names += Thread.currentThread().name; latch.countDown(); latch.await() } }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals(4, names.size)
        pool.executor.shutdown()
    }

    @Test
    fun missingFieldsExceptionCarriesNames() {
        val e: ValidationException = MissingFieldsException(arrayListOf("id", "name"), "missing", null)
        assertEquals(listOf("id", "name"), (e as MissingFieldsException).missingFields)
        assertEquals("missing", e.message)
    }

    @Test
    fun suppressedMethodAddsSuppressed() {
        val main = RuntimeException("main")
        SuppressedMethods.addSuppressedMethod!!.invoke(main, IllegalStateException("second"))
        assertEquals("second", main.suppressed.single().message)
    }
}
