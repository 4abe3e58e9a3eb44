/*
 * Robolectric tests of the Basic screen's volume and boost sliders, the Stop flow and the stop
 * screen that follows it, and the one-time boost reset on a new version. Boost values are checked
 * in both stored forms: boost2 as a share of 1500, and boostVAlue as half the slider percentage.
 * Time is advanced in millisecond steps to pin the 500 ms stop delay.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.widget.Button
import android.widget.SeekBar
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BasicScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun setUp() = resetProcessState()

    @Test
    fun volumeSliderSetsMusicVolumeInPercentAndUnmutes() {
        // Muting first lets the test show that moving the slider clears the mute.
        audio.setStreamMute(AudioManager.STREAM_MUSIC, true)
        val main = launchMain()
        val slider = main.findViewById<SeekBar>(R.id.sb_volume)

        slider.touchAt(60)

        assertEquals(60, slider.progress)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Integer division by 100: with a maximum of 15, for example, 60 % gives 9.
        assertEquals(max * slider.progress / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun boostSliderStartsServiceWithBoostAndNotification() {
        val main = launchMain()
        val slider = main.findViewById<SeekBar>(R.id.sb_boost)

        slider.touchAt(40)

        assertEquals(40, slider.progress)
        val boost = slider.progress
        // 40 % of 1500 is 600, while boostVAlue holds 20, the same 0–50 scale the Advance dial
        // uses.
        assertEquals(1500 * boost / 100, prefs.getInt("boost2"))
        assertEquals(boost / 2, prefs.getInt("boostVAlue"))
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted under id 8.
        assertNotNull(shadowOf(nm).getNotification(8))
    }

    @Test
    fun boostSliderIsHeldAtStoredMaximum() {
        prefs.putString("maximumBoost2", "30")
        val main = launchMain()
        val slider = main.findViewById<SeekBar>(R.id.sb_boost)

        slider.touchAt(80)

        // A touch at 80 % stops at the stored cap of 30, which gives 1500 × 30 / 100 = 450.
        assertEquals(30, slider.progress)
        assertEquals(450, prefs.getInt("boost2"))
    }

    @Test
    fun boostSliderTellsRunningServiceToReloadTheBoost() {
        runBoostService()
        val slider = launchMain().findViewById<SeekBar>(R.id.sb_boost)
        // Clearing the recorded starts lets the last assertion show that the slider messaged the
        // running service instead of starting it again.
        shadowOf(app).clearStartedServices()

        // The first touch binds to the service; the next reaches it as message 2.
        slider.touchAt(20)
        idleMain()
        slider.touchAt(40)
        idleMain()

        // After the second touch boost2 is 600, and the loudness enhancer's target gain is that
        // times 7.5: 4500.
        assertEquals(750 * 600 / 100f, settingsEffect<LoudnessEnhancer>("le").targetGain, 0f)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun stopButtonResetsBoostAfterHalfASecondAndStopsService() {
        val main = launchMain()
        val slider = main.findViewById<SeekBar>(R.id.sb_boost)
        slider.touchAt(40)

        main.findViewById<Button>(R.id.btn_stop).performClick()
        assertEquals(StopBoostActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Just before the 500 ms delay, the boost from the 40 % touch (600) is still stored.
        idleMain(Duration.ofMillis(499))
        assertEquals(600, prefs.getInt("boost2"))

        // At 500 ms the slider, the stored boost and the settings flag are reset and the service
        // is stopped.
        idleMain(Duration.ofMillis(1))
        assertEquals(0, slider.progress)
        assertEquals(0, prefs.getInt("boostVAlue"))
        assertFalse(main.settings.isBoostActive())
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun newVersionResetsBoostOnce() {
        // No warnedLastVersion is stored, so this launch counts as a new version: both boost
        // values are zeroed and the version is marked.
        prefs.putInt("boost2", 600)
        prefs.putInt("boostVAlue", 20)
        launchMain()
        assertEquals(0, prefs.getInt("boost2"))
        assertEquals(0, prefs.getInt("boostVAlue"))
        assertEquals(1, prefs.getInt("warnedLastVersion"))

        prefs.putInt("boost2", 600)
        prefs.putInt("boostVAlue", 20)
        val main = launchMain()
        assertEquals(600, prefs.getInt("boost2"))
        // The second launch keeps the values, and the slider shows 600 / 1500 = 40 %.
        assertEquals(40, main.findViewById<SeekBar>(R.id.sb_boost).progress)
    }

    @Test
    fun stopScreenCloseFinishesTaskAndBackReturnsOnBack() {
        val closed = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()
        closed.findViewById<Button>(R.id.btn_close).performClick()
        assertTrue(closed.isFinishing)

        val backed = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()
        // Back returns OK with the on_back extra set, which tells the caller the screen was left
        // by back rather than by closing it.
        backed.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(backed).resultCode)
        assertTrue(shadowOf(backed).resultIntent.getBooleanExtra("on_back", false))
    }

    @Test
    fun stopScreenRateOpensStoreAppElseStoreWebPage() {
        val store = Uri.parse("market://details?id=${app.packageName}")
        val web = Uri.parse("http://play.google.com/store/apps/details?id=${app.packageName}")
        // With activity checking on, starting an intent that nothing resolves fails, so which link
        // opens depends on the handlers registered below.
        shadowOf(app).checkActivities(true)
        handle(Intent(Intent.ACTION_VIEW, web), "org.browser")
        val stop = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()

        stop.findViewById<Button>(R.id.btn_rate).performClick()
        assertEquals(web, shadowOf(stop).nextStartedActivity.data)

        // Once a store app handles the market link, that link is preferred over the web page.
        handle(Intent(Intent.ACTION_VIEW, store), "com.android.vending")
        stop.findViewById<Button>(R.id.btn_rate).performClick()
        assertEquals(store, shadowOf(stop).nextStartedActivity.data)
    }

    /**
     * Registers an activity in the given package that resolves the intent, which makes it openable
     * under activity checking.
     */
    private fun handle(intent: Intent, packageName: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "Viewer" } }
    )
}
