/*
 * Shows a splash layout, asks the shared ad manager to run its mediation test, and then schedules
 * navigation to MainActivity on a main-thread coroutine. The Job is stored so onDestroy can cancel
 * that pending navigation.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : IAPBaseActivity() {

    private var job: Job? = null

    private fun log(msg: String, e: Throwable? = null) {
        Log.e("SplashActivity", msg, e)
        ApplicationGlobal.instance?.firebaseCrashlytics?.log("E/SplashActivity: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Only runs if ApplicationGlobal has already created the ad manager; otherwise nothing
        // happens.
        ApplicationGlobal.instance?.adMobManager?.mediationTest(this)

        // After 3000 ms MainActivity is started and the splash finished, unless the user has
        // closed this screen by then.
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(3000)
            // The coroutine is already on Main, so this switch changes no thread.
            withContext(Dispatchers.Main) {
                log("onCreate : after 3000 millis")
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling interrupts the delay, so MainActivity is not started after this screen has
        // already been destroyed.
        job?.cancel()
    }
}
