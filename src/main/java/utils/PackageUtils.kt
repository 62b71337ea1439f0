/*
 * Lists installed packages through the PackageManager, using the caller's flags.
 */
package utils

import android.content.Context
import android.content.pm.PackageInfo

object PackageUtils {
    @JvmStatic
    fun getInstalledPackages(context: Context, flags: Int): List<PackageInfo> =
        context.packageManager.getInstalledPackages(flags)
}
