/*
 * Stand-in for the ad service's SDK, package ad.repository (AdInfo, AdConfigManager): the slot
 * config is not fetched; its extend values are whatever was put in `extends`.
 */
package ad.repository

import com.landevia.cyybfapp.utils.FKUtils

/** The answer to a slot request: success means the slot can be filled. */
class AdInfo(val success: Boolean, val name: String)

object AdConfigManager {
    /** Extend values of the slots' configs, keyed "slot/name". */
    val extends = HashMap<String, String>()

    fun getExtendString(key: String, name: String): String? = extends["$key/$name"]

    fun preLoadSSPConfig(key: String) {}

    /** A device the risk check rates black gets no ads. */
    fun hasBlackConfig(): Boolean = FKUtils.isBlack()
}
