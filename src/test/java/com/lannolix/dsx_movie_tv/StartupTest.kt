package com.lannolix.dsx_movie_tv

import org.junit.Assert.assertEquals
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
}
