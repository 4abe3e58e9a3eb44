/*
 * Drives FloatingWidgetService, an accessibility service that shows a floating ball with dials,
 * under Robolectric. It feeds the service window-change events, touches and key presses, then
 * checks what the ball shows, which places and boost values it saves, and which toasts and
 * activities it raises. setUp must run in its order: clear static state, install a launchable Maps
 * app, and enable Maps in the remote-config app list. Then it starts SpeakerBoostService so that
 * it counts as running and bindable, and only after that creates the widget service and reads its
 * private views. Test and service meet through values written and read via SharedPrefManager.
 */
package evbetra.app.speakerlouder90

import android.content.Context
import android.media.AudioManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatingWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)
    private lateinit var service: FloatingWidgetService
    private lateinit var widget: View
    private lateinit var ball: View

    @Before
    fun setUp() {
        resetProcessState()
        installApp("com.example.maps", "Maps")
        idleMain()
        // Enables com.example.maps, the package installed just above, in the remote-config app
        // list; the ball tests expect the ball to show over Maps.
        prefs.putString("remote_config_apps_list", """{"list":[{"package_name":"com.example.maps","enable_state":true}]}""")
        // Comes before setupService, so the widget service finds SpeakerBoostService listed as
        // running and bindable when it is created.
        runBoostService()
        service = Robolectric.setupService(FloatingWidgetService::class.java)
        widget = service.field("vFloatingWidget")
        ball = widget.findViewById(R.id.iv_quick_ball)
    }

    /** The system tells the widget another window is in front; its overlays go up on the first. */
    private fun windowOf(packageName: String, className: String = "$packageName.Main") {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = packageName
        event.className = className
        shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain())
        service.onAccessibilityEvent(event)
        idleMain()
        // Runs after every event, so once the first event has put the overlays up, the exclude
        // target sits at bottom centre for the drop tests.
        placeExcludeTargetAtBottomCentre()
    }

    /** Robolectric leaves a window's gravity aside; a phone puts the exclude target here. */
    private fun placeExcludeTargetAtBottomCentre() {
        val target = service.field<View>("vExclude")
        val params = target.layoutParams as WindowManager.LayoutParams
        val screen = service.resources.displayMetrics
        // With TOP|START gravity, x and y are offsets from the screen's top-left corner; e.g. a
        // 320 x 470 screen and a 100 x 80 target give x = 110, y = 390.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = (screen.widthPixels - target.measuredWidth) / 2
        params.y = screen.heightPixels - target.measuredHeight
        service.getSystemService(WindowManager::class.java).updateViewLayout(target, params)
        idleMain()
    }

    private fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // The events go straight to the ball with no parent offset, and the single MOVE jumps from
        // start to end before UP.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0))
        idleMain()
    }

    @Test
    fun ballShowsOverEnabledAppsOnly() {
        windowOf("com.example.maps")
        assertEquals(View.VISIBLE, widget.visibility)
        windowOf(app.packageName, SplashActivity::class.java.name)
        assertEquals(View.GONE, widget.visibility)
        // Shown again over Maps first, so the GONE below comes from the exclude list and not from
        // the previous window.
        windowOf("com.example.maps")
        prefs.putListObject("exclude_list", arrayListOf(InstalledApps("Maps", "com.example.maps", false, true)))
        windowOf("com.example.maps")
        assertEquals(View.GONE, widget.visibility)
    }

    @Test
    fun tapOpensDialsWhichHideAfterFourSecondsAndOpenAppOpensSplash() {
        windowOf("com.example.maps")
        val dials = widget.findViewById<View>(R.id.cl_expanded_part)
        ball.touch(10f, 10f)
        assertEquals(View.VISIBLE, dials.visibility)

        idleMain(Duration.ofMillis(3800))
        assertEquals(View.VISIBLE, dials.visibility)
        // The dials still show at 3800 ms and are gone at 4100 ms, so they hide somewhere in
        // between.
        idleMain(Duration.ofMillis(300))
        assertEquals(View.GONE, dials.visibility)

        widget.findViewById<TextView>(R.id.tv_open_app).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun dropSnapsToNearerEdgeAndSavesPlace() {
        windowOf("com.example.maps")
        drag(250f, 300f, 100f, 200f)
        // x 100 and 250 lie on either side of the middle of Robolectric's default 320-pixel-wide
        // screen; a drop at 100 saves the left edge, 0.
        assertEquals(0, prefs.getInt("xbutton"))
        // The saved y is the drop y less twice the ball's height; e.g. a 50-pixel ball dropped at
        // 200 saves 100.
        assertEquals(200 - 2 * ball.height, prefs.getInt("ybutton"))

        drag(100f, 200f, 250f, 300f)
        assertEquals(service.resources.displayMetrics.widthPixels, prefs.getInt("xbutton"))
    }

    @Test
    fun dropOnExcludeTargetExcludesLastApp() {
        // With the app's own package in front, excluding it is refused.
        windowOf(app.packageName, "android.widget.FrameLayout")
        val target = service.field<View>("vExclude")
        val drop = IntArray(2).also { target.getLocationOnScreen(it) }
        val x = drop[0] + ball.width / 2f
        // The 2 * ball.height added here cancels the same amount that
        // dropSnapsToNearerEdgeAndSavesPlace shows being taken off a drop's y.
        val y = drop[1] - target.measuredHeight / 2f + 2 * ball.height

        // Starting 100 pixels right of and above the point makes the gesture a drag rather than a
        // tap.
        drag(x + 100, y - 100, x, y)
        assertEquals(app.getString(R.string.can_not_exclude), ShadowToast.getTextOfLatestToast())

        windowOf("com.example.maps")
        drag(x + 100, y - 100, x, y)
        // The toast uses the label Maps given at install.
        assertEquals("Maps ${app.getString(R.string.was_excluded)}", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, widget.visibility)
    }

    @Test
    fun volumeKeysMoveVolumeDial() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Half the maximum, rounded down by integer division; e.g. a maximum of 15 gives 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        val dial = widget.findViewById<AnalogController>(R.id.analog_volume)

        // As the system hands a filtered key press, down then up, to the accessibility service.
        val onKeyEvent = FloatingWidgetService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Consumed, so the system does not move the volume again.
            assertEquals(true, onKeyEvent.invoke(service, KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP)))
        }

        // Down and up together raise the volume by one step, not one step per event.
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The dial shows volume * 50 / max + 1 in integer steps; with a maximum of 15 that is 8 *
        // 50 / 15 + 1 = 27.
        assertEquals((max / 2 + 1) * 50 / max + 1, dial.progress)
    }

    @Test
    fun boosterDialIsHeldAtHalfTheMaximum() {
        prefs.putString("maximumBoost2", "60")
        windowOf("com.example.maps")
        ball.touch(10f, 10f)
        idleMain()
        val dial = widget.findViewById<AnalogController>(R.id.analog_booster)

        // A touch at the dial's right edge, at middle height.
        dial.touch(dial.width.toFloat(), dial.height / 2f)

        // The dial stops at 31 and 30 is saved, half the maximum of 60, so the dial reads one
        // above the saved value.
        assertEquals(31, dial.progress)
        assertEquals(30, prefs.getInt("boostVAlue"))
    }
}
