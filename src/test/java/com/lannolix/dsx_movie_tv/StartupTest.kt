/*
 * Checks what launching MainActivity records in its external files dir, and the process-wide
 * uncaught-exception handler it installs. That handler wraps whatever default handler was set
 * before launch, writes an uncaught_ record and passes the same throwable on. A static flag keeps
 * a later onCreate from wrapping it a second time. The handler saved when the test instance is
 * built is restored after each test, so no test inherits another's handler.
 */
package com.lannolix.dsx_movie_tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * Read while the test instance is built, before any activity has launched.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    /** Each test starts as a fresh process would: no crash handler installed yet. */
    @Before
    fun freshProcess() {
        ReflectionHelpers.setStaticField(MainActivity::class.java, "uncaughtHandlerInstalled", false)
    }

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(original)

    @Test
    fun launchWritesStartupRecords() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dir = activity.getExternalFilesDir(null)!!
        assertTrue(File(dir, "boot.txt").readText().startsWith("=== boot ===\nts="))
        val report = File(dir, "onCreate_ok.txt").readText()
        // The package line holds the name, version name and version code, the same values
        // packageInfo returns.
        assertTrue(report, report.contains("\npkg=com.lannolix.dsx_movie_tv 1.0.0 (code=1)\n"))
        val index = File(dir, "stage_index.txt").readLines()
        // Splitting an index line on two spaces puts the file name second, and boot.txt is listed
        // before onCreate_ok.txt.
        assertEquals(listOf("boot.txt", "onCreate_ok.txt"), index.map { it.split("  ")[1] })
    }

    @Test
    fun uncaughtExceptionIsRecordedAndReachesThePreviousHandler() {
        var reached: Throwable? = null
        // Set before launch so the activity's handler wraps this one and forwards to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val crash = RuntimeException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, reached)
        // Crash records are named uncaught_ followed by digits, and one crash writes exactly one.
        val records = activity.getExternalFilesDir(null)!!.listFiles { f -> f.name.matches(Regex("uncaught_\\d+\\.txt")) }!!
        assertEquals(1, records.size)
        assertTrue(records[0].readText().contains("RuntimeException: boom"))
    }

    @Test
    fun aRecreatedActivityDoesNotWrapTheCrashHandlerAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        // recreate runs onCreate again on a new activity, and the flag keeps the default handler
        // the very same object.
        controller.recreate()
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler())
    }
}
