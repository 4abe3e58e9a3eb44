package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric gives every test a new Application but keeps the app's static state, which on a
 * phone lives as long as the process: each test starts from a fresh process's state.
 */
fun resetProcessState() {
    for (type in listOf(Settings::class.java, SystemVol::class.java, SystemBoost::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    IAPBaseActivity.billingClient = null
    Constants.CURRENT_BUTTON_CLICK_COUNT = 0
    Constants.CURRENT_SCREEN_OPEN_COUNT = 0
}

fun idleMain(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** The texts a person sees in a view tree, one line each, in layout order. */
fun describeScreen(view: View, out: MutableList<String> = ArrayList()): List<String> {
    if (view.visibility != View.VISIBLE) return out
    when (view) {
        is CompoundButton -> out.add("${view.javaClass.simpleName} \"${view.text}\" ${if (view.isChecked) "on" else "off"}")
        is TextView -> if (view.text.isNotEmpty()) out.add("${view.javaClass.simpleName} \"${view.text}\"")
        is ViewGroup -> for (i in 0 until view.childCount) describeScreen(view.getChildAt(i), out)
        else -> {}
    }
    return out
}

fun launchMain(): MainActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleMain()
    return main
}

/** A finger put down and lifted at [x], [y] of the view. */
fun View.touch(x: Float, y: Float) {
    dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
}

/** A tap on the slider's track where [progress] lies. */
fun SeekBar.touchAt(progress: Int) =
    touch(paddingLeft + (width - paddingLeft - paddingRight) * progress / max.toFloat(), height / 2f)

/** The audio effect Settings holds on the output mix ("le" or "eq"). */
inline fun <reified T> settingsEffect(name: String): T = Settings.getInstance().field(name)

/** A SpeakerBoostService that runs and that binding reaches, as on a phone once it is started. */
fun runBoostService(): SpeakerBoostService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(SpeakerBoostService::class.java)
    val component = ComponentName(app, SpeakerBoostService::class.java)
    val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(activityManager).setServices(listOf(ActivityManager.RunningServiceInfo().apply { this.service = component }))
    shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
    return service
}

/** Installs an app; a launchable one has a launcher activity. */
fun installApp(packageName: String, label: CharSequence, launchable: Boolean = true) {
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    shadowOf(packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
    if (launchable) {
        val main = ComponentName(packageName, "$packageName.Main")
        shadowOf(packageManager).addActivityIfNotPresent(main)
        shadowOf(packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
}

/** Waits for work the app does off the main thread, running the main looper meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idleMain()
    }
}

/** A private field of the app's, which a test reads as the phone's screen would show it. */
inline fun <reified T> Any.field(name: String): T =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
