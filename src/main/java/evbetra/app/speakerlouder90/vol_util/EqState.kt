/*
 * Keeps the five equalizer seek bars, their labels and the stored on/off flag in step with the
 * settings. Bars start at zero, so band values are shifted by rangeLow, and switching off copies
 * default bands into the live keys before updateEQSeekBar reloads them.
 */
package evbetra.app.speakerlouder90.vol_util

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.utils.FirebaseUtil

fun AdvanceFragment.eqRange(){
    // The span rangeHigh minus rangeLow becomes each bar's max; for example, a range of -1500 to
    // 1500 gives 3000.
    val range = setting.rangeHigh.minus(setting.rangeLow)
    seekBarEq1?.max = range
    seekBarEq2?.max = range
    seekBarEq3?.max = range
    seekBarEq4?.max = range
    seekBarEq5?.max = range
}
/**
 * state is the current enabled flag: true switches off and resets bands, while false only switches
 * on and leaves bands alone.
 */
fun AdvanceFragment.eqState(state:Boolean){
    if (state) {
        //if enabled, turn it off


        ivEqBackground?.setImageResource(R.drawable.button_off)
        sharedPrefManager.putBoolean("eq_state",false)
            //reset the bands to their defaults
        val eq1 = sharedPrefManager.getInt("default_eq_1")
        val eq2 = sharedPrefManager.getInt("default_eq_2")
        val eq3 = sharedPrefManager.getInt("default_eq_3")
        val eq4 = sharedPrefManager.getInt("default_eq_4")
        val eq5 = sharedPrefManager.getInt("default_eq_5")
        sharedPrefManager.putInt("equ_1",eq1)
        sharedPrefManager.putInt("equ_2",eq2)
        sharedPrefManager.putInt("equ_3",eq3)
        sharedPrefManager.putInt("equ_4",eq4)
        sharedPrefManager.putInt("equ_5",eq5)
        updateEQSeekBar()
        FirebaseUtil.checkForAppFlow(context,screenTag,"eqState","")
        updateBoostService(true)
    } else  {
        //else turn on enable
        ivEqBackground?.setImageResource(R.drawable.button_on)
        sharedPrefManager.putBoolean("eq_state",true)
    }
}
fun AdvanceFragment.updateEQSeekBar() {
    setting.loadEq(sharedPrefManager )

    // Bar position is band minus rangeLow, so band 0 with rangeLow -1500 sits at 1500, the middle
    // of a 3000 bar.
    seekBarEq1?.progress = setting.band[0]- setting.rangeLow
    seekBarEq2?.progress = setting.band[1] -setting.rangeLow
    seekBarEq3?.progress = setting.band[2] - setting.rangeLow
    seekBarEq4?.progress = setting.band[3] - setting.rangeLow
    seekBarEq5?.progress = setting.band[4] - setting.rangeLow
}
fun AdvanceFragment.updateEqState() {
    // Passes the opposite of the stored flag, so it re-applies the saved state; a saved off also
    // resets the bands.
    if (sharedPrefManager.getBoolean("eq_state")){
        eqState(false)
    }else{
        eqState(true)
    }
}
fun AdvanceFragment.updateEqText() {
    // Labels are filled by index for the first five strings only, and an empty list leaves them
    // unchanged.
    if (setting.getEqStrings().size > 0) {
        setting.getEqStrings().forEachIndexed{index, s ->
            if (index == 0) {
                tvEq1?.text = s
            }
            if (index == 1){
                tvEq2?.text = s
            }
            if (index == 2){
                tvEq3?.text = s
            }
            if (index == 3){
                tvEq4?.text = s
            }
            if (index == 4){
                tvEq5?.text = s
            }
        }
    }
}
