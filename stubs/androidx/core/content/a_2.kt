/*
 * Replacement for androidx.core's context helper (androidx.core is not served by Maven Central):
 * a checks one permission for this process.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

object a_2 {
    @JvmStatic
    fun a(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
