/*
 * Holds one shared pair of audio effects, a LoudnessEnhancer and an Equalizer on audio session 0,
 * plus the boost and band values that drive them. createSettings builds and enables both effects
 * and reads the band count and level range. load and loadEq pull values from SharedPrefManager,
 * and updateBoost and updateEq push them into the effects. Order matters: load must run before
 * updateBoost, and loadEq before updateEq, and loadEq needs createSettings first so that defaults
 * come from a live equalizer. destroyEqualizer disables and releases both effects.
 */
package evbetra.app.speakerlouder90.vol_util

import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class Settings private constructor() {

    companion object {
        private const val PRIORITY = 87654325
        /**
         * Target gain at full boost, in millibels as setTargetGain takes them; updateBoost scales
         * it by boostValue / 100.
         */
        private const val LOUDNESS_RANGE = 750

        private var instance: Settings? = null

        /**
         * Created on the first call and then reused, so every caller shares the same effects and
         * values.
         */
        fun getInstance(): Settings {
            if (instance == null) {
                instance = Settings()
            }
            return instance!!
        }
    }


    private var le: LoudnessEnhancer? = null
    private var eq: Equalizer? = null

    /**
     * Band count read from the equalizer; it stays 0 if the equalizer could not be created, and
     * then the band loops in updateEq, getEqStrings and saveDefaultEq do nothing.
     */
    private var bands: Short = 0
    /**
     * Lowest and highest band level in millibels, taken from bandLevelRange; both stay 0 if the
     * equalizer failed.
     */
    var rangeLow: Short = 0
    var rangeHigh: Short = 0

    private var shape = true
    /**
     * Boost level that updateBoost turns into gain; load and SystemBoost write it, and load sets
     * it to 0 while the booster is off.
     */
    @JvmField
    var boostValue: Int = 0

    private fun log(message: String, t: Exception? = null): Int {
        return Log.e(Settings::class.java.simpleName + " " + hashCode(), message, t)
    }

    /**
     * Becomes false once either effect is created and true after destroyEqualizer releases one;
     * updateEqualizerState only acts while it is false.
     */
    private var released = true

    /**
     * Builds effects only when asked and only when neither one exists, so repeat calls keep the
     * current instances. The two try blocks are separate: if the LoudnessEnhancer fails, the
     * Equalizer is still tried, and each failure leaves only its own field null.
     */
    fun createSettings(activeEqualizer: Boolean) {
        if (activeEqualizer) {

            if (le == null && eq == null) {
                try {
                    log("Trying LoudnessEnhancer")
                    // Session 0 attaches the enhancer to the global output mix rather than to a
                    // single player.
                    le = LoudnessEnhancer(0).also {
                        if (!it.enabled) {
                            it.enabled = true
                        }
                    }
                    released = false
                    log("LE set")

                } catch (e: Exception) {
                    log("LoudnessEnhancer Exception $e")

                    le = null
                }

                try {
                    eq = Equalizer(PRIORITY, 0).also {
                        if (!it.enabled) {
                            it.enabled = true
                        }
                    }
                    bands = eq!!.numberOfBands
                    log("Set up equalizer, have $bands bands")
                    rangeLow = eq!!.bandLevelRange[0]
                    rangeHigh = eq!!.bandLevelRange[1]
                    log("range $rangeLow $rangeHigh")
                    released = false
                } catch (e: Exception) {
                    log("Eq Exception ", e)
                    eq = null
                }
            }
        }
    }

    /**
     * Turns both effects off through updateEqualizerState(false) before releasing them. It then
     * clears the fields so that createSettings can build fresh ones later.
     */
    fun destroyEqualizer() {
        updateEqualizerState(false)
        if (le != null) {
            log("Destroying le")
            le?.release()
            released = true
            le = null
        }
        if (eq != null) {
            log("Destroying equalizer")
            eq?.release()
            released = true
            eq = null
        }
    }

    fun isBoostActive() = boostValue > 0
    fun isEqActive() = eq != null
    /**
     * boost2 is used only while booster_state is true; otherwise boostValue becomes 0 whatever is
     * stored.
     */
    fun load(pref: SharedPrefManager) {
        boostValue = if (pref.getBoolean("booster_state")) {
            pref.getInt("boost2")
        } else {
            0
        }
        shape = pref.getBoolean("shape", true)
        log("BoostValue -> $boostValue Shape $shape")
    }


    /**
     * Turns boostValue into a target gain, e.g. boostValue 50 gives 750 * 50 / 100 = 375. With
     * disableLe true, the enhancer is switched on or off to match value > 0. Otherwise it is only
     * switched on when it is off and value > 0, so an enabled enhancer stays on even at 0 gain. A
     * disabled equalizer is also re-enabled here.
     */
    fun updateBoost(disableLe: Boolean = false) {
        if (le != null) {
            val value = (LOUDNESS_RANGE * boostValue / 100)
            log("setting loudness boost to Boost value $boostValue $value in state ${le?.enabled} ${le?.hasControl()}")
            try {
                if (disableLe) {
                    le?.enabled = value > 0
                } else {
                    if (le?.enabled == false) {
                        le?.enabled = value > 0
                    }
                }
                if (eq?.enabled == false) {
                    eq?.enabled = true
                }
                le?.setTargetGain(value)
            } catch (e: Exception) {
                log("setEqualizer Exception", e)
            }
        }
    }

    /**
     * Stored levels for up to five bands. Entries at or past the device's band count are skipped
     * in updateEq.
     */
    var band = intArrayOf(
        0, 0, 0, 0, 0
    )

    /**
     * Copies equ_1 to equ_5 into band whatever the device's band count. A stored 0 for band 0
     * starts the default capture again on every call.
     */
    fun loadEq(sessionManager: SharedPrefManager) {

        // Nothing stored yet: take the equalizer's current levels as defaults
        if (sessionManager.getInt("default_eq_1") == 0) {
            saveDefaultEq(sessionManager)
        }
        band[0] = sessionManager.getInt("equ_1")
        band[1] = sessionManager.getInt("equ_2")
        band[2] = sessionManager.getInt("equ_3")
        band[3] = sessionManager.getInt("equ_4")
        band[4] = sessionManager.getInt("equ_5")

    }

    /**
     * Re-enables both effects, then writes each stored level as a Short band level for indices
     * below bands. Only UnsupportedOperationException is caught, and it leaves the equalizer
     * disabled.
     */
    fun updateEq() {

        try {
            if (eq != null && eq?.enabled == false) {
                eq?.enabled = true
            }
            if (le != null && le?.enabled == false) {
                le?.enabled = true
            }

            band.withIndex().forEach {
                if (it.index < bands) {
                    if (eq != null && eq?.enabled == true) {
                        eq?.setBandLevel(
                            it.index.toShort(),
                            it.value.toShort()
                        )
                    }
                }
            }
        } catch (e: UnsupportedOperationException) {
            log("setEqualizer Exception", e)
            if (eq != null) {
                eq!!.enabled = false
            }
        }

    }

    /**
     * Builds one label per band from its center frequency, switching to kHz at four or more digits
     * of Hz. For example, 60000 mHz gives "60Hz", 14000000 mHz gives 14.0 kHz, which is even, so
     * "14KHz", and 3600000 mHz gives "3.6KHz". It returns an empty list when there is no
     * equalizer, and a partial list if a RuntimeException stops the loop.
     */
    fun getEqStrings(): ArrayList<String> {
        val eqEditArrList = ArrayList<String>()

        try {
            val eq = eq ?: return eqEditArrList


            for (i in 0 until bands) {

                // center frequency is reported in milliHertz
                val hz = eq.getCenterFreq(i.toShort()) / 1000F
                val freq = hz.toInt()
                if (freq.toString().length > 3) {
                    val khz = hz / 1000F
                    if (khz % 2 == 0.0F) {
                        eqEditArrList.add("${khz.toInt()}KHz")
                    } else {
                        eqEditArrList.add("${khz}KHz")
                    }
                } else {
                    eqEditArrList.add("${freq}Hz")
                }

            }
        } catch (e: RuntimeException) {
            log("setEqualizer Exception", e)
        }
        return eqEditArrList
    }

    /**
     * For up to five existing bands, stores each band's current level both as default_eq_N and as
     * the working value equ_N; with no equalizer it stores 0.
     */
    private fun saveDefaultEq(sessionManager: SharedPrefManager) {

        for (i in 0 until bands) {
            when (i) {
                0 -> {
                    sessionManager.putInt(
                        "default_eq_1",
                        eq?.getBandLevel(0.toShort())?.toInt() ?: 0
                    )
                    sessionManager.putInt("equ_1", eq?.getBandLevel(0.toShort())?.toInt() ?: 0)
                }
                1 -> {
                    sessionManager.putInt(
                        "default_eq_2",
                        eq?.getBandLevel(1.toShort())?.toInt() ?: 0
                    )
                    sessionManager.putInt("equ_2", eq?.getBandLevel(1.toShort())?.toInt() ?: 0)
                }
                2 -> {
                    sessionManager.putInt(
                        "default_eq_3",
                        eq?.getBandLevel(2.toShort())?.toInt() ?: 0
                    )
                    sessionManager.putInt("equ_3", eq?.getBandLevel(2.toShort())?.toInt() ?: 0)
                }
                3 -> {
                    sessionManager.putInt(
                        "default_eq_4",
                        eq?.getBandLevel(3.toShort())?.toInt() ?: 0
                    )
                    sessionManager.putInt("equ_4", eq?.getBandLevel(3.toShort())?.toInt() ?: 0)
                }
                4 -> {
                    sessionManager.putInt(
                        "default_eq_5",
                        eq?.getBandLevel(4.toShort())?.toInt() ?: 0
                    )
                    sessionManager.putInt("equ_5", eq?.getBandLevel(4.toShort())?.toInt() ?: 0)
                }
            }
        }

    }


    /**
     * Sets both effects' enabled flag to the argument, so false turns them off; null or released
     * effects are skipped.
     */
    fun updateEqualizerState(isDisable: Boolean = false) {
        if (le != null && !released) {
            log("loudnessEnhancer state -> $isDisable")
            le?.enabled = isDisable
        }
        if (eq != null && !released) {
            log("equalizer state -> $isDisable")
            eq?.enabled = isDisable
        }
    }

}
