/*
 * Robolectric tests that drive the Advance fragment inside MainActivity through touches and
 * clicks, then check the stream volume, the stored boost keys, the equalizer effect and
 * media-session calls. Dial touches are placed by angle, so expected progress follows from the
 * dial's mapping: for example, 0° gives (0 + 150) / 5.8 ≈ 25.9, which rounds to 26. The equalizer
 * expectations match the five bands and ±1500 range reported by DeviceEqualizerShadow. The media
 * test builds a fake session controller from a proxy that records the names of the calls it
 * receives.
 */
package evbetra.app.speakerlouder90

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.Equalizer
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AdvanceScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun setUp() {
        resetProcessState()
        // Opens the app in Advance mode. Marking version 1 as warned skips the one-time boost
        // reset on launch, so a boost stored before launchMain survives.
        prefs.putBoolean("is_basic", false)
        prefs.putInt("warnedLastVersion", 1)
    }

    /** The Advance screen's own view (the Basic screen has views with the same ids). */
    private fun MainActivity.advance() = supportFragmentManager.fragments.single { it is AdvanceFragment }.requireView()

    private fun MainActivity.click(id: Int) {
        advance().findViewById<TextView>(id).performClick()
        // Runs the work the click posted before the test asserts.
        idleMain()
    }

    /** A touch at [degrees] clockwise from the top of the dial, on its rim. */
    private fun AnalogController.touchAtAngle(degrees: Double) {
        // Places the touch on a circle of radius width / 2 around the centre: 0° lands at the top
        // centre (r, 0) and 90° at the right edge (2r, r).
        val r = width / 2.0
        touch((r + r * Math.sin(Math.toRadians(degrees))).toFloat(), (r - r * Math.cos(Math.toRadians(degrees))).toFloat())
    }

    @Test
    fun volumeDialSetsStreamVolume() {
        val main = launchMain()
        val dial = main.advance().findViewById<AnalogController>(R.id.analog_volume)

        dial.touchAtAngle(0.0)

        assertEquals(26, dial.progress)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Progress 26 is 25 steps above the minimum of 1, out of 50, so the volume is 50 % of the
        // stream maximum.
        assertEquals(max * 25 / 50, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("${app.getString(R.string.volume)} 50", main.advance().findViewById<TextView>(R.id.tv_volume_value).text)
        // The indicator is turned to -150 + 26 × 5.8 = 0.8 degrees.
        assertEquals(0.8f, main.advance().findViewById<ImageView>(R.id.iv_volume_indicator).rotation, 0.01f)
    }

    @Test
    fun boosterDialSetsBoostHeldAtHalfTheMaximum() {
        val main = launchMain()
        val dial = main.advance().findViewById<AnalogController>(R.id.analog_booster)
        dial.touchAtAngle(0.0)
        assertEquals(26, dial.progress)
        // The booster stores its step count above 1 (25, on a 0–50 scale) and, in boost2, that
        // share of 1500: 25/50 × 1500 = 750.
        assertEquals(25, prefs.getInt("boostVAlue"))
        assertEquals(750, prefs.getInt("boost2"))

        // The cap is changed without relaunching, so the dial must read it at touch time.
        prefs.putString("maximumBoost2", "60")
        dial.touchAtAngle(90.0)

        // 90° would give (90 + 150) / 5.8 ≈ 41, but the 60 % cap holds the dial at 1 + 30 = 31.
        // That stores 30 and 1500 × 30 / 50 = 900, shown as 60.
        assertEquals(31, dial.progress)
        assertEquals(30, prefs.getInt("boostVAlue"))
        assertEquals(900, prefs.getInt("boost2"))
        assertEquals("${app.getString(R.string.booster)} 60", main.advance().findViewById<TextView>(R.id.tv_booster_value).text)
    }

    @Test
    fun volumeOffMutesAndBoosterTurnsOnOnlyWhileVolumeIsOn() {
        prefs.putInt("boostVAlue", 20)
        val main = launchMain()
        main.click(R.id.tv_booster_off)
        // Turning the booster off first checks that turning it on is refused later, rather than
        // the booster simply staying on.
        assertFalse(main.settings.isBoostActive())

        main.click(R.id.tv_volume_off)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        main.click(R.id.tv_booster_on)
        // While the stream is muted, turning the booster on only shows the error toast and leaves
        // booster_state false.
        assertEquals(app.getString(R.string.e_volume_off), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("booster_state", true))

        main.click(R.id.tv_volume_on)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        main.click(R.id.tv_booster_on)
        assertTrue(prefs.getBoolean("booster_state"))
        // Once allowed, the boost is rebuilt from the stored 0–50 value: 1500 × 20 / 50 = 600.
        assertEquals(1500 * 20 / 50, main.settings.boostValue)
    }

    @Test
    fun equalizerBandsFollowDeviceAndReachRunningService() {
        // With the service running, the band change must reach its Equalizer, which settingsEffect
        // reads back.
        val service = runBoostService()
        val main = launchMain()
        val labels = listOf(R.id.tv_sb_1, R.id.tv_sb_2, R.id.tv_sb_3, R.id.tv_sb_4, R.id.tv_sb_5)
        // These are the shadow's centre frequencies, given in millihertz and shown in Hz or kHz.
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"), labels.map { main.advance().findViewById<TextView>(it).text })
        val band3 = main.advance().findViewById<VerticalSeekBar>(R.id.seekBar3)
        assertEquals(3000, band3.max)
        // Max 3000 spans -1500 to 1500, and the Normal preset has level 0 on the third band, which
        // sits at the middle, 1500.
        assertEquals(1500, band3.progress)

        band3.touchAt(2400)
        idleMain()

        assertTrue(prefs.getBoolean("eq_state"))
        // The level is read back from the seek bar rather than fixed at 900, so rounding in the
        // touch cannot break the test.
        val level = band3.progress - 1500
        assertTrue(level != 0)
        assertEquals(level, prefs.getInt("equ_3"))
        // Band index 2 is the third band, the one behind seekBar3.
        assertEquals(level.toShort(), settingsEffect<Equalizer>("eq").getBandLevel(2))

        main.click(R.id.tv_equalizer_off)
        assertFalse(prefs.getBoolean("eq_state"))
        // Turning the equalizer off zeroes each stored band and moves its seek bar back to the
        // middle.
        assertEquals(0, prefs.getInt("equ_3"))
        assertEquals(1500, band3.progress)
        // Ends the service this test started.
        service.onDestroy()
    }

    @Test
    fun mediaControlsReachActiveSessionAndShowTitle() {
        // Lists the app's NotificationListener as enabled, which lets the app query other apps'
        // active media sessions.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${app.packageName}.service.NotificationListener"
        )
        val calls = ArrayList<String>()
        val session = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, method, _ ->
            calls.add(method.name)
            // Each primitive return type gets a zero value, because a null would fail when the
            // caller unboxes it; all other types get null.
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as ISessionController
        val player = MediaController(app, MediaSession.Token(Process.myUid(), session))
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        // The playing state is why the middle button should send pause rather than play.
        shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // Registers the controller as an active session, so the screen finds it at launch.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(player)

        val main = launchMain()
        assertEquals("Song", main.advance().findViewById<TextView>(R.id.tv_music_title).text.toString())
        for (id in listOf(R.id.iv_previous, R.id.iv_play_pause, R.id.iv_next)) main.advance().findViewById<ImageView>(id).performClick()

        // The filter drops the controller's other calls, such as metadata and state queries, and
        // keeps the transport commands in the order the buttons were clicked.
        assertEquals(listOf("previous", "pause", "next"), calls.filter { it in setOf("previous", "pause", "play", "next") })
    }
}
