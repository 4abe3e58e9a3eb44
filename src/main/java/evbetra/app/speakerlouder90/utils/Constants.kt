/*
 * Shared keys and limits: preference keys, slider maxima, the purchase product id, notification
 * channel and ids, and two mutable counters. The counters are plain fields on the object, not
 * stored preferences, so they start at 0 in each new process. CommonFunc reads and replaces them
 * on every interstitial check.
 */
package evbetra.app.speakerlouder90.utils

object Constants {

    const val PREF_BOOST_VALUE = "boostVAlue"
    const val PREF_BOOST_VALUE2 = "boostVAlue2"
    const val PREF_MAXIMUM_BOOST = "maximumBoost2"
    const val PREF_BOOST = "boost2"
    const val PREF_NOTIFY = "notification"
    const val PREF_SHAPE = "shape"
    const val IS_BASIC = "is_basic"
    const val BOOSTER_STATE = "booster_state"
    const val VOLUME_STATE = "volume_state"
    const val WATCH_ADS = "WatchAd"
    const val PREF_PASS_PRICE = "passPrice"
    const val VOLUME_LEVEL = "vol_level"
    const val SLIDER_MAX = 50
    const val ANALOGUE_MAX = 50

    const val EQ_1 = "equ_1"
    const val EQ_2 = "equ_2"
    const val EQ_3 = "equ_3"
    const val EQ_4 = "equ_4"
    const val EQ_5 = "equ_5"

    const val DEFAULT_EQ_1 = "default_eq_1"
    const val DEFAULT_EQ_2 = "default_eq_2"
    const val DEFAULT_EQ_3 = "default_eq_3"
    const val DEFAULT_EQ_4 = "default_eq_4"
    const val DEFAULT_EQ_5 = "default_eq_5"

    const val EQ_STATE ="eq_state"
    const val APP_SESSION = "app_session"
    const val SUPPORT_DIALOG = "support_dialog"

    // Buy App
    const val LIFE_TIME_PURCHASE_ID = "com.smoothmobile.loudvolumeboost.lifetimepass"

    // notification
    const val CHANNEL_ID = "my_channel_01"
    const val NOTIFICATION_ID = 8
    const val RC_REQUEST = 10001

    /**
     * Progress toward the next interstitial. CommonFunc sets each counter back to 0 when it shows
     * an ad.
     */
    var CURRENT_BUTTON_CLICK_COUNT = 0
    var CURRENT_SCREEN_OPEN_COUNT = 0

}
