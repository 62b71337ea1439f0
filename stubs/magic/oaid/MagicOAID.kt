/*
 * Stand-in for the OAID (advertising id) library, which no registry serves: the OAID is the one
 * kept in the app's settings ("OAID" in GLOBAL_SP), empty when none.
 */
package magic.oaid

import android.content.Context

object MagicOAID {
    @JvmStatic
    fun get(context: Context): String =
        context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).getString("OAID", "") ?: ""
}
