/*
 * Checks the counters that pace interstitial ads: each counted event steps a counter in Constants,
 * which returns to 0 on reaching its target in FirebaseConstants.
 */
package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialPacingTest {

    /** Targets are set once the app start's remote config has filled them. */
    @Before
    fun setUp() {
        resetProcessState()
        idleMain()
    }

    @Test
    fun everyThirdClickAsksForAnAdAndEachCallbackHearsAtOnce() {
        val activity = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()
        FirebaseConstants.BUTTON_CLICK_COUNT = 3
        val heard = ArrayList<Boolean>()
        val callback = object : AdMobManager.InterstitialCallback {
            override fun onAdComplete(isShown: Boolean) {
                heard.add(isShown)
            }
        }

        val counts = (1..4).map {
            CommonFunc.showInterstitialButtonClick(activity, callback)
            Constants.CURRENT_BUTTON_CLICK_COUNT
        }

        // With a target of 3, the count runs 1, 2, then wraps to 0 on the third click and starts
        // again at 1.
        assertEquals(listOf(1, 2, 0, 1), counts)
        // Every callback, the third included, hears false at once: no ad is shown here.
        assertEquals(listOf(false, false, false, false), heard)
    }

    @Test
    fun screenOpensCountTowardsTheirOwnTarget() {
        FirebaseConstants.SCREEN_OPEN_COUNT = 2
        val counts = (1..3).map {
            Robolectric.buildActivity(StopBoostActivity::class.java).setup()
            Constants.CURRENT_SCREEN_OPEN_COUNT
        }
        // With a target of 2, the second screen open wraps the count to 0, and screen opens leave
        // the click count at 0.
        assertEquals(listOf(1, 0, 1), counts)
        assertEquals(0, Constants.CURRENT_BUTTON_CLICK_COUNT)
    }
}
