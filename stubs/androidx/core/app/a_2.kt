/*
 * Replacement for androidx.core's activity helper (androidx.core is not served by Maven Central):
 * i asks the activity for the permissions, whose answer comes to onRequestPermissionsResult.
 */
package androidx.core.app

import android.app.Activity

object a_2 {
    @JvmStatic
    fun i(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
