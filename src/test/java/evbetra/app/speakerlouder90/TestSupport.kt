package evbetra.app.speakerlouder90

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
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
