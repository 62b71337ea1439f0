package utils

import android.content.Context
import android.content.pm.PackageInfo

object PackageUtils {
    @JvmStatic
    fun getInstalledPackages(context: Context, flags: Int): List<PackageInfo> =
        runCatching { context.packageManager.getInstalledPackages(flags) }.getOrDefault(emptyList())
}
