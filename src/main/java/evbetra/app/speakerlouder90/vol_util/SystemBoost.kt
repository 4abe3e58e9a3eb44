/*
 * Keeps the booster slider and the shared Settings boost value in step with SharedPrefManager.
 * Each update stores the scaled boost under boost2 and the slider value under boostVAlue, then
 * calls settings.load, which keeps boost2 only while booster_state is true. Neither update calls
 * updateBoost, so the effect's gain changes only when that runs.
 */
package evbetra.app.speakerlouder90.vol_util

import android.util.Log
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class SystemBoost private constructor(
    private val settings: Settings,
    private val sessionManager: SharedPrefManager
) {

    companion object {

        private var instance: SystemBoost? = null

        /**
         * The arguments are used only on the first call; later calls return the existing instance.
         */
        fun getInstance(settings: Settings, sessionManager: SharedPrefManager): SystemBoost {
            if (instance == null) {
                instance = SystemBoost(settings, sessionManager)
            }
            return instance!!
        }

        const val NOMINAL_RANGE_HIGH = 1500
    }

    private fun fromSlider(
        value: Int
    ): Int {
        return (NOMINAL_RANGE_HIGH * value / Constants.SLIDER_MAX)
    }

    private fun log(message: String, t: Exception? = null): Int {
        return Log.e(SystemBoost::class.java.simpleName, message, t)
    }

    fun getCurrentBoostPercentage(): Int {
        val value = sessionManager.getInt("boostVAlue")

        // boostVAlue holds half the percentage, as changeBoost stores it, so 30 reads back as 60.
        return value * 2
    }


    fun onBoost() {
        sessionManager.putBoolean("booster_state", true)
    }

    /**
     * Clears only the stored slider values; booster_state and boost2 keep their values.
     */
    fun offBoost() {
        sessionManager.putInt("boostVAlue2", 0)
        sessionManager.putInt("boostVAlue", 0)
    }



    fun updateSystemBoost(boost: Int) {
        log("UpdateSystemBoost $boost")
        settings.boostValue = fromSlider(boost)
        sessionManager.putInt("boost2", settings.boostValue)
        sessionManager.putInt("boostVAlue", boost)
        settings.load(sessionManager)
    }

    /**
     * Clamps progress to maximumBoost2, which must be stored as a numeric string or this throws.
     * For example, progress 80 with a maximum of 60 stores boost 1500 * 60 / 100 = 900,
     * boostVAlue2 60 and boostVAlue 30, and returns 60.
     */
    fun changeBoost(progress: Int): Int {
        log("UpdateSystemBoost progress = $progress")
        val maxBoost =
            sessionManager.getString("maximumBoost2")?.toInt()!!
        val boostValue = if (progress > maxBoost) {
            maxBoost
        } else {
            progress
        }
        settings.boostValue = (NOMINAL_RANGE_HIGH * boostValue / 100)
        sessionManager.putInt("boost2", settings.boostValue)
        sessionManager.putInt("boostVAlue2", boostValue)
        sessionManager.putInt("boostVAlue", boostValue / 2)
        settings.load(sessionManager)
        return boostValue
    }

    fun updateUI(): Int {
        val progress = sessionManager.getInt("boostVAlue")
        log("Boost Value $progress")
        return progress
    }

}
