/*
 * Stand-in for the ad service's Kuaishou splash wrapper (ad.view.ks.KsSplashHelper): there is no
 * Kuaishou SDK here, so the container is left as it is.
 */
package ad.view.ks

import android.view.View
import androidx.fragment.app.FragmentManager

object KsSplashHelper {
    fun wrapper(view: View, fragmentManager: FragmentManager) = view
}
