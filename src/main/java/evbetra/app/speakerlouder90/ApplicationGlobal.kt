/*
 * Boots the app process: it sets up Firebase first, publishes itself as a static instance, then
 * builds the shared helpers that activities reach through that instance. onCreate runs a fixed
 * order of Crashlytics and Analytics, preferences with a default maximum boost, the ad manager,
 * the crash screen, push notifications, and finally an asynchronous remote config fetch. That
 * fetch's callback writes ad thresholds and an app list into FirebaseConstants and preferences.
 * All fields stay null until onCreate assigns them, so callers use null-checked access.
 */
package evbetra.app.speakerlouder90

import android.app.Application
import android.util.Log
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.onesignal.OneSignal
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import evbetra.app.speakerlouder90.utils.SharedPrefManager

/**
 * App global class for application and all
 * - with all the initialization everything
 */
class ApplicationGlobal : Application() {

    //    init instance global
    companion object {
        /**
         * Null until onCreate assigns it; readers such as the activities use ?. and so skip their
         * work rather than fail if it is still unset.
         */
        var instance: ApplicationGlobal? = null
    }

    var firebaseCrashlytics: FirebaseCrashlytics? = null
    var firebaseAnalytics: FirebaseAnalytics? = null

    var sharedPrefManager: SharedPrefManager? = null

    var adMobManager: AdMobManager? = null

    //log to Logcat and Crashlytics
    private fun log(msg: String, e: Throwable? = null) {
        // Every message goes out at error level whatever its severity, and the same text is added
        // to Crashlytics with an "E/ApplicationGlobal:" prefix so it appears in crash reports.
        Log.e("ApplicationGlobal", msg, e)
        // Calls getInstance directly rather than the field, because log runs in onCreate and
        // initUtils before firebaseCrashlytics is assigned.
        FirebaseCrashlytics.getInstance().log("E/ApplicationGlobal: $msg")
    }

    /**
     * Initialize the util
     */
    private fun initUtils() {
        log("initUtils")
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        sharedPrefManager = SharedPrefManager.getInstance(this)
        // Every boost change reads the maximum boost as a number; 100 leaves the boost uncapped.
        if (sharedPrefManager?.contain(Constants.PREF_MAXIMUM_BOOST) == false) {
            sharedPrefManager?.putString(Constants.PREF_MAXIMUM_BOOST, "100")
        }


        adMobManager = AdMobManager(this)
    }

    /**
     * Initialize the custom global crash
     */
    private fun initCustomCrash() {
        log("initCustomCrash")
        CaocConfig.Builder.create()
            .backgroundMode(0)
            .showErrorDetails(true)
            .trackActivities(true)
            .apply()
    }

    /**
     * Initialize Onesignal
     */
    private fun setUpOnesignal() {
        log("initOnesignal")
        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        // The context is given before the app ID is set.
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
    }

    private fun getFirebaseRemoteConfig() {
        log("getFirebaseRemoteConfig")

        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // Fetches made less than 3600 seconds after the last successful one return cached values
        // instead of hitting the network.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        // The XML defaults are what getLong and getString return for keys the fetch did not
        // supply, including when it fails.
        remoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults)

        // The listener runs whether or not the fetch succeeded, so on failure the constants
        // receive the defaults or the previously activated values.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->

                log("getFirebaseRemoteConfig : addOnCompleteListener : isSuccessful = ${task.isSuccessful} : remoteConfig.all = ${remoteConfig.all}")

                FirebaseConstants.BUTTON_CLICK_COUNT = remoteConfig.getLong("ad_button_click")
                FirebaseConstants.SCREEN_OPEN_COUNT = remoteConfig.getLong("ad_screen_open")
                FirebaseConstants.FLOATING_WIDGET_APPS =
                    remoteConfig.getString("floating_widget_apps")
                // The app list is also stored in preferences, so it remains readable after a
                // restart before the next fetch completes.
                sharedPrefManager?.putString(
                    "remote_config_apps_list",
                    FirebaseConstants.FLOATING_WIDGET_APPS
                )

                log(
                    "FirebaseRemoteConfig : new values : ad_button_click = ${FirebaseConstants.BUTTON_CLICK_COUNT}" +
                            " : ad_screen_open = ${FirebaseConstants.SCREEN_OPEN_COUNT}" +
                            " : floating_widget_apps = ${FirebaseConstants.FLOATING_WIDGET_APPS}"
                )

            }
    }

    override fun onCreate() {
        // Must come before log, which already calls FirebaseCrashlytics.getInstance.
        FirebaseApp.initializeApp(this)
        log("onCreate")
        super.onCreate()
        instance = this
        // and other setup
        initUtils()
        initCustomCrash()
        setUpOnesignal()
        // Runs last because its callback writes through sharedPrefManager, which initUtils must
        // already have set.
        getFirebaseRemoteConfig()
    }

}
