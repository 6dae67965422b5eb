package com.lannolix.dsx_movie_tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun launchWritesStartupRecords() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dir = activity.getExternalFilesDir(null)!!
        assertTrue(File(dir, "boot.txt").readText().startsWith("=== boot ===\nts="))
        val report = File(dir, "onCreate_ok.txt").readText()
        assertTrue(report, report.contains("\npkg=com.lannolix.dsx_movie_tv 1.0.0 (code=1)\n"))
        val index = File(dir, "stage_index.txt").readLines()
        assertEquals(listOf("boot.txt", "onCreate_ok.txt"), index.map { it.split("  ")[1] })
    }

    @Test
    fun uncaughtExceptionIsRecordedAndReachesThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var reached: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val crash = RuntimeException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, reached)
            val records = activity.getExternalFilesDir(null)!!.listFiles { f -> f.name.matches(Regex("uncaught_\\d+\\.txt")) }!!
            assertEquals(1, records.size)
            assertTrue(records[0].readText().contains("RuntimeException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
