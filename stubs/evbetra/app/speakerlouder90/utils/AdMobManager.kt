// Stand-in for the app's ad service (AdMob behind it): no ad network is reachable here, so no ad
// is ever loaded or shown, and an interstitial request tells its callback at once that no ad ran.
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout

class AdMobManager(context: Context) {

    interface InterstitialCallback {
        fun onAdComplete(isShown: Boolean)
    }

    fun mediationTest(activity: Activity) {}

    fun showInterstitial(activity: Activity) {}

    fun showInterstitial(activity: Activity, callback: InterstitialCallback) {
        callback.onAdComplete(false)
    }

    fun showBannerAd(activity: Activity, container: FrameLayout?) {}

    fun pauseBanner(container: FrameLayout?) {}

    fun resumeBanner(container: FrameLayout?) {}

    fun destroyBanner(container: FrameLayout?) {}
}
