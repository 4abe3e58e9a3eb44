/*
 * Checks SpeakerBoostService: that it starts in the foreground, applies the stored boost to the
 * LoudnessEnhancer that Settings holds, and reloads the boost and the equalizer bands when
 * messaged through its binder. It also checks that in notification mode 1 the notification shows
 * only while the boost slider is up. The effects are read through settingsEffect;
 * resetProcessState clears the Settings singleton, so no test sees effects left from an earlier
 * one.
 */
package evbetra.app.speakerlouder90

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Message
import android.os.Messenger
import android.widget.SeekBar
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeakerBoostServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)

    @Before
    fun setUp() {
        resetProcessState()
        prefs.putBoolean("booster_state", true)
        // Boost is on at 600 before any service starts, so setup applies it.
        prefs.putInt("boost2", 600)
    }

    private fun enhancer() = settingsEffect<LoudnessEnhancer>("le")

    @Test
    fun startsInForegroundApplyingStoredBoost() {
        val service = Robolectric.setupService(SpeakerBoostService::class.java)
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        assertTrue(enhancer().enabled)
        // The target gain in millibels is the stored boost times 7.5: 750 * 600 / 100 = 4500.
        assertEquals(750 * 600 / 100f, enhancer().targetGain, 0f)
    }

    @Test
    fun messagesReloadBoostAndBands() {
        val service = Robolectric.setupService(SpeakerBoostService::class.java)
        // Messages go over a Messenger on the service's binder, as a bound client sends them.
        val messenger = Messenger(service.onBind(Intent()))

        prefs.putInt("boost2", 1200)
        messenger.send(Message.obtain(null, SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0))
        idleMain()
        // A boost of 1200 gives 750 * 1200 / 100 = 9000.
        assertEquals(750 * 1200 / 100f, enhancer().targetGain, 0f)

        prefs.putInt("default_eq_1", 300)
        (1..5).forEach { prefs.putInt("equ_$it", 100 * it) }
        messenger.send(Message.obtain(null, SpeakerBoostService.MSG_RELOAD_EQ, 0, 0))
        idleMain()
        val equalizer = settingsEffect<Equalizer>("eq")
        // Bands 0 to 4 take equ_1 to equ_5 in turn, that is 100 to 500.
        assertEquals((1..5).map { (100 * it).toShort() }, (0..4).map { equalizer.getBandLevel(it.toShort()) })
    }

    @Test
    fun notificationModeOneShowsItOnlyWhileBoosting() {
        prefs.putInt("notification", 1)
        prefs.putInt("warnedLastVersion", 1)
        // Stored before launch, so MainActivity and the service start with these values.
        val slider = launchMain().findViewById<SeekBar>(R.id.sb_boost)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        slider.touchAt(40)
        // Notification 8, the same id as the foreground one, is present at 40 and gone once the
        // slider is back at 0.
        assertNotNull(notifications.getNotification(8))

        slider.touchAt(0)
        assertNull(notifications.getNotification(8))
    }
}
