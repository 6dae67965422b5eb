/*
 * Checks the dsx/native jobs that hand files to other apps or the system: installing an APK,
 * opening the install settings, saving to the gallery, sharing, opening and picking a text file.
 * Files are made in the app's own directories and exposed through the FileProvider authority, so
 * tests compare the content URI and intent that the activity started, read back through
 * shadowOf(activity). Jobs that wait on another screen leave the Reply unanswered until the test
 * feeds in a permission answer or an activity result. A second call while one is pending is
 * answered BUSY.
 */
package com.lannolix.dsx_movie_tv

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {

    /**
     * The controller is kept, not only the activity, so a test can pause, stop and destroy this
     * same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * nextStartedActivity takes the oldest started intent off the queue and gives null once none
     * is left.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity
    /**
     * The path segment after this authority names the FileProvider root that holds the file:
     * external_files for the external files dir, cache for cacheDir and files for filesDir.
     */
    private val authority = "content://com.lannolix.dsx_movie_tv.fileprovider"

    private fun send(channel: String, method: String, vararg arguments: Pair<String, Any?>) =
        activity.flutterEngine!!.k().j().send(channel, method, mapOf(*arguments))

    private fun native(method: String, vararg arguments: Pair<String, Any?>) =
        send("dsx/native", method, *arguments)

    private fun cacheFile(name: String, text: String) =
        File(activity.cacheDir, name).apply { writeText(text) }

    /**
     * 1001 has to match the request code the activity uses for its storage prompt, which the API
     * 28 save test checks, or the pending save is never answered.
     */
    private fun answerStoragePrompt(result: Int) = activity.onRequestPermissionsResult(
        1001, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(result),
    )

    /** Each test has new app directories, as a new process has; FileProvider keeps its roots per process. */
    @Before
    fun forgetFileProviderRoots() {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @Test
    fun installApkStartsTheInstallerWithTheFilesContentUri() {
        val apk = File(native("apkDir").value as String, "update.apk").apply { writeText("apk") }
        // installApk answers true once the installer is started, with the file's content URI and
        // read permission granted on it.
        assertEquals(true, native("installApk", "path" to apk.path).value)
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("$authority/external_files/apk/update.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installPermissionAndSettingsScreen() {
        // With the shadow reporting install permission, canRequestInstall answers true, and
        // openInstallSettings opens the unknown-sources screen for this package.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, native("canRequestInstall").value)
        assertEquals(true, native("openInstallSettings").value)
        val intent = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals(Uri.parse("package:com.lannolix.dsx_movie_tv"), intent.data)
    }

    @Test
    fun saveToGalleryPutsTheFileIntoMediaStore() {
        val photo = cacheFile("photo.png", "png bytes")
        // Without an SDK_INT override the copy goes through MediaStore into the Downloads
        // collection, which the query below reads.
        assertEquals(true, native("saveToGallery", "path" to photo.path, "isVideo" to false).value)
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
        )
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        activity.contentResolver.query(collection, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("photo.png", it.getString(1))
            assertEquals("image/png", it.getString(2))
            // The MIME type is taken from the .png extension, and the trailing slash is trimmed
            // before comparing the folder.
            assertEquals("Download/简单影视", it.getString(3).trimEnd('/'))
            // IS_PENDING 0 shows the row was published once the bytes were written.
            assertEquals(0, it.getInt(4))
            val row = Uri.withAppendedPath(collection, it.getLong(0).toString())
            assertEquals("png bytes", activity.contentResolver.openInputStream(row)!!.reader().readText())
        }
    }

    @Test
    fun saveToGalleryOnApi28AsksForStorageThenCopiesToDownloads() {
        // SDK_INT 28 comes before MediaStore's RELATIVE_PATH column (API 29), so the save goes
        // through the storage permission and a plain file copy.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val photo = cacheFile("photo.png", "png bytes")
        val first = native("saveToGallery", "path" to photo.path)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // The first save stays unanswered while the prompt is open, and a second one is refused
        // with BUSY rather than queued.
        assertFalse(first.answered)
        assertEquals("BUSY", native("saveToGallery", "path" to photo.path).errorCode)
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED)
        assertEquals(true, first.value)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The copy lands under the public Downloads directory in the app's folder, keeping its
        // file name.
        assertEquals("png bytes", File(downloads, "简单影视/photo.png").readText())
    }

    @Test
    fun saveToGalleryOnApi28AnswersPermissionDeniedOnADenial() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val reply = native("saveToGallery", "path" to cacheFile("photo.png", "png").path)
        answerStoragePrompt(PackageManager.PERMISSION_DENIED)
        // A denial answers the pending save with PERMISSION_DENIED instead of leaving it open.
        assertEquals("PERMISSION_DENIED", reply.errorCode)
    }

    @Test
    fun shareFileStartsAChooserAroundSend() {
        val clip = cacheFile("clip.mp4", "video")
        // shareFile wraps an ACTION_SEND in a chooser; the inner intent carries the given MIME and
        // the file's content URI as EXTRA_STREAM.
        assertEquals(true, native("shareFile", "path" to clip.path, "mime" to "video/mp4").value)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("$authority/cache/clip.mp4"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun openFileViewsTheContentUriWithAnyMimeWhenNoneIsGiven() {
        val notes = File(activity.filesDir, "notes.txt").apply { writeText("notes") }
        assertEquals(true, native("openFile", "path" to notes.path).value)
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("$authority/files/notes.txt"), intent.data)
        assertEquals("*/*", intent.type)
    }

    @Test
    fun pickTextFileAnswersThePickedDocumentsText() {
        val reply = native("pickTextFile")
        // pickTextFile starts ACTION_OPEN_DOCUMENT for a result and answers only when that result
        // arrives.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertEquals("BUSY", native("pickTextFile").errorCode)
        val document = Uri.fromFile(cacheFile("list.txt", "片单\nline 2"))
        // The reply carries the chosen document's full text, newlines included.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals("片单\nline 2", reply.value)
    }

    @Test
    fun pickTextFileAnswersNullWhenCancelled() {
        val reply = native("pickTextFile")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick answers success with null, not an error, so the call still counts as
        // finished.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertTrue(reply.answered)
        assertNull(reply.value)
    }

    @Test
    fun closingAnswersPendingPickAndSaveAndReleasesTheWakeLock() {
        // SDK_INT 28 makes the save wait on the storage prompt, so it is still pending when the
        // activity is destroyed.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val save = native("saveToGallery", "path" to cacheFile("photo.png", "png").path)
        val pick = native("pickTextFile")
        send("dsx_movie_tv/wake", "acquire")
        // Destroying the activity answers every pending call with ACTIVITY_DESTROYED and releases
        // the wake lock taken on the wake channel.
        controller.pause().stop().destroy()
        assertEquals("ACTIVITY_DESTROYED", save.errorCode)
        assertEquals("ACTIVITY_DESTROYED", pick.errorCode)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun emptyOrMissingPathsFailEachFileJob() {
        // The path sits in cacheDir but no file is ever written there.
        val missing = File(activity.cacheDir, "missing.mp4").path
        for ((method, code) in listOf(
            "shareFile" to "SHARE_FILE_FAILED", "openFile" to "OPEN_FILE_FAILED",
            "saveToGallery" to "SAVE_TO_GALLERY_FAILED",
        )) {
            // Both an absent path argument and a path to a file that does not exist fail with that
            // job's own error code; the method name is the assertion message.
            assertEquals(method, code, native(method).errorCode)
            assertEquals(method, code, native(method, "path" to missing).errorCode)
        }
        // installApk behaves differently: a missing file still answers true, yet no activity is
        // started.
        assertEquals(true, native("installApk", "path" to missing).value)
        assertNull(nextStarted())
    }

    @Test
    fun aFileOutsideTheAppsDirectoriesIsRefused() {
        // createTempFile puts the file in the JVM temp directory, outside every root the provider
        // maps, so no content URI can be made and nothing is started.
        val outside = File.createTempFile("outside", ".txt")
        try {
            assertEquals("SHARE_FILE_FAILED", native("shareFile", "path" to outside.path).errorCode)
            assertNull(nextStarted())
        } finally {
            // The temp file is removed even when an assertion above fails.
            outside.delete()
        }
    }
}
