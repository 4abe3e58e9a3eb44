/*
 * Extension functions on AdvanceFragment keep its volume and booster dials in step with the system
 * level, shared preferences and the boost service. Each toggle stores the inverse of its state
 * argument and swaps the button image. The booster toggle also reapplies the boost level,
 * refreshes its dial and notifies the service.
 */
package evbetra.app.speakerlouder90.vol_util

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ext.bind
import evbetra.app.speakerlouder90.ext.isMyServiceRunning
import evbetra.app.speakerlouder90.ext.sendMessage
import evbetra.app.speakerlouder90.ext.updateNotification
import evbetra.app.speakerlouder90.ext.updateService
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.FirebaseUtil

fun AdvanceFragment.updateBoost() {
    // Progress is one more than systemBoost.updateUI() returns, and the same value then drives the
    // knob and label.
    analogBooster?.progress = ((systemBoost.updateUI() + 1))
    updateBoost(analogBooster?.progress ?: 0)
}


fun AdvanceFragment.updateBoost(progress: Int) {
    // Rotation is linear from -150 degrees at progress 0; for example, progress 25 gives -150 +
    // 145 = -5 degrees.
    ivAnalogBooster?.rotation = (-150 + progress * 5.8f)
    // The label shows progress as a percentage of ANALOGUE_MAX, truncated to an integer, minus
    // two.
    tvBooster?.text = "${activity?.resources?.getString(R.string.booster)} ${(progress.toFloat() / Constants.ANALOGUE_MAX * 100).toInt() - 2}"
}


fun AdvanceFragment.updateVol() {
    analogVolume?.progress = ((systemVol.updateUI() + 1))
    updateVol(analogVolume?.progress ?: 0)
}


fun AdvanceFragment.updateVol(progress: Int) {
    ivAnalogVolume?.rotation = (-150 + progress * 5.8f)
    tvVolume?.text = "${activity?.resources?.getString(R.string.volume)} ${(progress.toFloat() / Constants.ANALOGUE_MAX * 100).toInt() - 2}"

}


fun AdvanceFragment.updateState() {
    // Each branch passes the opposite of the stored flag, and the state functions invert it again,
    // so the stored value is kept while the UI and system state are reapplied; the booster flag
    // counts as true when unset.
    if (sharedPrefManager.getBoolean("volume_state")){
        updateVolumeState(false)
    } else {
        updateVolumeState(true)
    }
    if (sharedPrefManager.getBoolean("booster_state", true)) {
        updateBoostState(false)
    } else {
        updateBoostState(true)
    }

}


fun AdvanceFragment.updateBoostService(isEq: Boolean = false) {
    // A running service is bound if no messenger exists and told to reload; otherwise
    // updateService gets whether boost or EQ is active.
    if ((this.activity as? MainActivity)?.isMyServiceRunning() == true) {
        FirebaseUtil.checkForAppFlow(context, screenTag, "updateBoostService", "sendMessage")
        if ((activity as? MainActivity)?.messenger == null) {
            (activity as? MainActivity)?.bind()
        }
        // Message 3 updates the equalizer, message 2 the booster
        if (isEq) {
            (activity as? MainActivity)?.sendMessage(SpeakerBoostService.MSG_RELOAD_EQ, 0, 0)
        } else {
            (activity as? MainActivity)?.sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
            (activity as? MainActivity)?.updateNotification()
        }
    } else {
        FirebaseUtil.checkForAppFlow(
            context,
            screenTag,
            "updateBoostService",
            "UpdateService ${setting.isBoostActive()} || ${setting.isEqActive()}"
        )
        (activity as? MainActivity)?.let {
            it.updateService(
                setting.isBoostActive() || setting.isEqActive()
            )
        }
    }
}

fun AdvanceFragment.updateBoostState(state: Boolean) {
    // A true state means off: it stores false and shows button_off.
    if (state) {
        ivBoostBackground?.setImageResource(R.drawable.button_off)
        sharedPrefManager.putBoolean("booster_state", false)
    } else {
        ivBoostBackground?.setImageResource(R.drawable.button_on)
        sharedPrefManager.putBoolean("booster_state", true)
    }
    // This runs after the preference write, so the service reload below sees the new flag.
    systemBoost.updateSystemBoost(systemBoost.updateUI())
    updateBoost()
    FirebaseUtil.checkForAppFlow(context, screenTag, "updateBoostState", "")
    updateBoostService()
}

fun AdvanceFragment.updateVolumeState(state: Boolean) {
    if (state) {
        ivVolBackground?.setImageResource(R.drawable.button_off)
        sharedPrefManager.putBoolean("volume_state", false)
    } else {
        ivVolBackground?.setImageResource(R.drawable.button_on)
        sharedPrefManager.putBoolean("volume_state", true)
    }
    // Unlike the booster toggle, this sends nothing to the service.
    systemVol.updateState(state)
}
