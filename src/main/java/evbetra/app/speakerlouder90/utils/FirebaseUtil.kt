/*
 * Logs Firebase Analytics events and gets the FirebaseAnalytics instance from the given context on
 * each call. One method sends a named event with item name and value parameters; the other sends
 * an event with no parameters and also writes it to logcat.
 */
package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.JvmStatic

object FirebaseUtil {
    /**
     * Java callers can invoke this as a static method on FirebaseUtil.
     */
    @JvmStatic
    fun checkForAppFlow(context: Context?, screenTag: String, key: String, value: String?) {
        // A null context drops the event silently. screenTag becomes the event name, with key and
        // value as parameters.
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent(screenTag, Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_NAME, key)
                putString("value", value)
            })
        }
    }

    fun checkForIapPurchased(context: Context?, key: String) {
        // The context must not be null here, because a null context throws NullPointerException.
        // checkForAppFlow instead skips the event when the context is null.
        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        val bundle = Bundle()
        firebaseAnalytics.logEvent(key, bundle)
        Log.i("iap_purchased", "$key  $bundle")
    }
}
