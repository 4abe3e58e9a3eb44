/*
 * Holds two mutable ad count thresholds and a mutable app-list string, each next to a constant key
 * string, plus fixed string constants. Because the thresholds are var, any code can change them at
 * runtime for the whole process.
 */
package evbetra.app.speakerlouder90.utils

object FirebaseConstants {
    // Custom Ad Integration
    var SCREEN_OPEN_COUNT: Long = 3
    var BUTTON_CLICK_COUNT: Long = 5
    const val KEY_SCREEN_OPEN_COUNT: String = "ad_screen_open"
    const val KEY_BUTTON_CLICK_COUNT: String = "ad_button_click"

    var FLOATING_WIDGET_APPS: String =
        ""
    const val KEY_FLOATING_WIDGET_APPS = "floating_widget_apps"

    // Common Constants
    const val IV_BACK = "iv_back"
    /**
     * The value is spelled differently from the constant name, so any lookup must use the value
     * exactly as written.
     */
    const val MAX_BOOST = "maxium_boost"
    const val RL_SOFT_BOOST = "rl_soft_boost"
    const val SWITCH_BOOST = "switch_soft_boost"
    const val ENABLE_PREMIUM_PASS = "enable_PremiumPass"
    const val RESTORED_PURCHASED = "restoredPurchased"
    const val NO_PREVIOUS_PURCHASE = "No previous purchases found."
    const val PURCHASED_RESTORED = "purchased restored"
    const val NOTIFICATION = "notification"
}
