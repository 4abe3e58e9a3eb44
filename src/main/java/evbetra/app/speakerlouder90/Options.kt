package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.SharedPrefManager

object Options {
    /**
     * The notification mode: 0 shows it always, 1 only while boosting.
     */
    fun getNotify(sessionManager: SharedPrefManager?): Int = sessionManager?.getInt(Constants.PREF_NOTIFY) ?: 0
}
