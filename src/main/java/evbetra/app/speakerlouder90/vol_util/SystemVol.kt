/*
 * Sets the music stream's volume through AudioManager and keeps the slider position in
 * SharedPrefManager under vol_level. updateSystemVol takes a slider position scaled by SLIDER_MAX.
 * changeVolume takes a percentage and stores half of it. updateUI reads vol_level back, except on
 * the first call after CommonFunc.appStartVolLevel is set, when it derives the position from the
 * live stream volume.
 */
package evbetra.app.speakerlouder90.vol_util

import android.media.AudioManager
import android.util.Log
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class SystemVol private constructor(
    private val am: AudioManager,
    private val sessionManager: SharedPrefManager
) {

    companion object {

        private var instance: SystemVol? = null

        /**
         * The arguments are used only on the first call; later calls return the existing instance.
         */
        fun getInstance(am: AudioManager, sessionManager: SharedPrefManager): SystemVol {
            if (instance == null) {
                instance = SystemVol(am, sessionManager)
            }
            return instance!!
        }

    }


    // Maps a 0..50 slider position to a stream volume, never rounding a non-zero position down to 0
    private fun fromSlider(
        value: Int,
        max: Int
    ): Int {
        return if (value <= 0) {
            0
        } else {
            // Integer division gives 0 only when max * value < SLIDER_MAX, and 1 is used then so
            // that a non-zero position keeps a non-zero volume.
            val i = max * value / Constants.SLIDER_MAX
            return if (i == 0) {
                1
            } else {
                i
            }
        }
    }

    fun getCurrentVolumePercentage(): Int {
        // Integer percentage, e.g. volume 7 of a maximum of 15 gives 46.
        return getSystemVol() * 100 / getSystemMaxVol()
    }

    private fun getSystemVol(): Int {
        return am.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    private fun getSystemMaxVol(): Int {
        return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    private fun log(message: String, t: Exception? = null): Int {
        return Log.e(SystemVol::class.java.simpleName, message, t)
    }

    fun unMuteVolume() {
        am.setStreamMute(AudioManager.STREAM_MUSIC, false)
        // volume_state true means unmuted; updateState changes the mute without touching it.
        sessionManager.putBoolean("volume_state", true)
    }

    fun muteVolume() {
        am.setStreamMute(AudioManager.STREAM_MUSIC, true)
        sessionManager.putBoolean("volume_state", false)
    }

    fun updateState(mute: Boolean = false) {
        am.setStreamMute(AudioManager.STREAM_MUSIC, mute)
    }

    fun updateSystemVol(progress: Int) {
        sessionManager.putInt("vol_level", progress)
        // Flags 0 means no volume UI is shown; vol_level keeps the raw slider position.
        am.setStreamVolume(
            AudioManager.STREAM_MUSIC, fromSlider(progress, getSystemMaxVol()), 0
        )
    }

    /**
     * vol is a percentage: 60 with a maximum of 15 sets the volume to 9 and stores 30 as
     * vol_level.
     */
    fun changeVolume(vol: Int) {

        sessionManager.putInt("vol_level", vol / 2)
        val volume = if (vol <= 0) {
            0
        } else {
            (getSystemMaxVol() * vol) / 100
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    fun getAm(): AudioManager {
        return am
    }

    fun updateUI(): Int {

        // Only the first read after the flag is set uses the real stream volume, e.g. volume 9 of
        // 15 becomes 9 * SLIDER_MAX / 15. The flag is cleared here so that later reads use
        // vol_level.
        val progress: Int = if (CommonFunc.appStartVolLevel) {
            CommonFunc.appStartVolLevel = false
            val systemVol = getSystemVol()
            systemVol * Constants.SLIDER_MAX / getSystemMaxVol()
        } else {
            sessionManager.getInt("vol_level")
        }

        return progress
    }
}
