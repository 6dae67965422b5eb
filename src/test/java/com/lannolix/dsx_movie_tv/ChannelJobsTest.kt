/*
 * Drives MainActivity under Robolectric through the engine's messenger and checks the answers of
 * three channels: dsx/native for volume, brightness, directories and package details,
 * dsx_movie_tv/wake for the wake lock, and dsx_movie_tv/stage for the first-frame record. Each
 * call goes through send, which builds the argument map and returns the Reply the handler fills.
 * The tests read its value or notImplemented flag, then check the Android state the handler
 * changed, such as the stream volume, window attributes or written files. Fields are built per
 * test instance, so each test launches its own activity.
 */
package com.lannolix.dsx_movie_tv

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {

    /**
     * setup() takes the activity through create, start and resume, so every channel handler is
     * registered before a test sends anything.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val filesDir = activity.getExternalFilesDir(null)!!

    /**
     * k() returns the engine's executor and j() its messenger; send runs the channel's handler at
     * once and hands back the Reply, which stays unanswered if the handler replies later.
     */
    private fun send(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
        activity.flutterEngine!!.k().j().send(channel, method, mapOf(*arguments))

    private fun native(method: String, vararg arguments: Pair<String, Any?>) =
        send("dsx/native", method, *arguments)

    private fun wake(method: String) = send("dsx_movie_tv/wake", method).value

    /**
     * Infix and binds tighter than !=, so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keepScreenOn() =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun firstFrameWritesItsRecord() {
        assertEquals(true, send("dsx_movie_tv/stage", "firstFrame").value)
        // The record opens with a header line naming its stage.
        assertTrue(File(filesDir, "first_frame_ok.txt").readText().startsWith("=== first_frame_ok ===\n"))
        assertTrue(File(filesDir, "stage_index.txt").readLines().last().contains("  first_frame_ok.txt  ("))
    }

    @Test
    fun stageIndexKeepsTheLast200EarlierLines() {
        File(filesDir, "stage_index.txt").writeText((1..250).joinToString("") { "line $it\n" })
        send("dsx_movie_tv/stage", "firstFrame")
        val index = File(filesDir, "stage_index.txt").readLines()
        assertEquals(201, index.size)
        assertEquals("line 51", index.first())
        assertTrue(index.last().contains("first_frame_ok.txt"))
    }

    @Test
    fun volumeIsSetAndReadAsAFraction() {
        assertEquals(true, native("setVolume", "value" to 0.4).value)
        // The fraction maps onto the stream's volume steps: the expected 6 matches a maximum of
        // 15, since 0.4 × 15 = 6, and reading back 6 / 15 gives 0.4 again.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(0.4, native("getVolume").value as Double, 1e-9)
    }

    @Test
    fun brightnessIsSetOnTheWindowAndReadBack() {
        assertEquals(true, native("setBrightness", "value" to 0.3).value)
        // Brightness goes to the window's attributes, not the system setting, and getBrightness
        // reads that window value back while it is set.
        assertEquals(0.3f, activity.window.attributes.screenBrightness, 1e-6f)
        assertEquals(0.3, native("getBrightness").value as Double, 1e-6)
    }

    @Test
    fun brightnessFallsBackToTheSystemSetting() {
        // With no window override, getBrightness falls back to the system setting on its 0 to 255
        // scale: 51 / 255 = 0.2.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        assertEquals(0.2, native("getBrightness").value as Double, 1e-9)
    }

    @Test
    fun missingValuesChangeNothing() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        native("setVolume")
        native("setBrightness")
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A negative screenBrightness is the window's no-override value, so setBrightness without
        // a value left the window untouched.
        assertTrue(activity.window.attributes.screenBrightness < 0f)
    }

    @Test
    fun valuesAboveOneAreClamped() {
        // Out-of-range fractions are clamped: volume to the stream's maximum step, brightness to
        // 1.0.
        native("setVolume", "value" to 1.7)
        native("setBrightness", "value" to 1.3)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(1.0f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun wakeLockIsAcquiredAndReleasedWithKeepScreenOn() {
        // acquire both takes the wake lock and sets FLAG_KEEP_SCREEN_ON; release clears both, and
        // isHeld follows the lock.
        assertEquals(true, wake("acquire"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(keepScreenOn())
        assertEquals(true, wake("isHeld"))
        assertEquals(true, wake("release"))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(keepScreenOn())
        assertEquals(false, wake("isHeld"))
    }

    @Test
    fun oneReleaseFreesARepeatedAcquireAndReleaseWithoutLockAnswersFalse() {
        // release with no held lock answers false, and two acquires are undone by a single
        // release, so the lock is not counted per acquire.
        assertEquals(false, wake("release"))
        wake("acquire")
        wake("acquire")
        assertEquals(true, wake("release"))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(false, wake("release"))
    }

    @Test
    fun directoriesAreTheAppsOwnAndCreatedOnDemand() {
        // Both folders sit under the external files dir and exist after the call, even if nothing
        // created them before.
        val apk = native("apkDir").value as String
        val downloads = native("getDownloadDir").value as String
        assertEquals(File(filesDir, "apk").absolutePath, apk)
        assertEquals(File(filesDir, "downloads").absolutePath, downloads)
        assertTrue(File(apk).isDirectory && File(downloads).isDirectory)
        assertEquals(filesDir.absolutePath, native("externalFilesDir").value)
        assertEquals(activity.cacheDir.absolutePath, native("cacheDir").value)
    }

    @Test
    fun packageInfoAndAbisComeFromTheManifestAndDevice() {
        // versionCode arrives as a Long, not an Int, so the map only matches with 1L.
        assertEquals(
            mapOf("versionCode" to 1L, "versionName" to "1.0.0", "packageName" to "com.lannolix.dsx_movie_tv"),
            native("packageInfo").value,
        )
        assertEquals(Build.SUPPORTED_ABIS.toList(), native("supportedAbis").value)
    }

    @Test
    fun otherMethodsAreNotImplementedOnEveryChannel() {
        for (channel in listOf("dsx/native", "dsx_movie_tv/wake", "dsx_movie_tv/stage")) {
            // The channel name is the assertion message, so a failure names the channel; unknown
            // methods get the not-implemented answer rather than an error.
            assertTrue(channel, send(channel, "noSuchMethod").notImplemented)
        }
    }
}
