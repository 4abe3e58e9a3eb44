/*
 * Screen shown when boosting stops. It displays a banner and a screen-open interstitial, and
 * offers two buttons: close, which ends the app's activity stack, and rate, which opens the store
 * listing. The banner's pause, resume and destroy calls follow the activity lifecycle, each
 * looking up the same container view. Pressing back returns RESULT_OK to the caller with an
 * "on_back" flag.
 */
package evbetra.app.speakerlouder90.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class StopBoostActivity : AppCompatActivity(), View.OnClickListener {
    private var sessionManager: SharedPrefManager? = null
    private var adMobManager: AdMobManager? = null
    private var btnClose: Button? = null
    private var btnRate: Button? = null


    private fun log(msg: String, e: Throwable? = null) {
        Log.e("StopBoostActivity", msg, e)
        FirebaseCrashlytics.getInstance().log("E/StopBoostActivity: $msg")
    }

    override fun onBackPressed() {
        // Reuses the intent that started this activity as the result, so the caller gets its own
        // extras back plus on_back = true.
        val intent = this.intent
        intent.putExtra("on_back", true)
        setResult(RESULT_OK, intent)
        // setResult must come before super, because super finishes the activity and a later result
        // would not be delivered.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_boost)
        sessionManager = SharedPrefManager.getInstance(this, "app_session")
        adMobManager = ApplicationGlobal.instance?.adMobManager
        // fl_ad_mob_banner is the container that onPause, onResume and onDestroy pass back to the
        // ad manager.
        adMobManager?.showBannerAd(this, this.findViewById<FrameLayout>(R.id.fl_ad_mob_banner))
        CommonFunc.showInterstitialScreenOpen(this)
        btnClose = findViewById(R.id.btn_close)
        btnRate = findViewById(R.id.btn_rate)
        btnRate?.setOnClickListener(this)
        btnClose?.setOnClickListener(this)
    }

    override fun onDestroy() {
        log("onDestroy")
        // The banner is destroyed before super tears the activity down.
        adMobManager?.destroyBanner(this.findViewById<FrameLayout>(R.id.fl_ad_mob_banner))
        super.onDestroy()
    }

    override fun onPause() {
        log("onPause")
        // Paused before super and resumed after super, so the ad is only active while the activity
        // is in the foreground.
        adMobManager?.pauseBanner(this.findViewById<FrameLayout>(R.id.fl_ad_mob_banner))
        super.onPause()
    }

    override fun onResume() {
        log("onResume")
        super.onResume()
        adMobManager?.resumeBanner(this.findViewById<FrameLayout>(R.id.fl_ad_mob_banner))
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_close -> {
                // Finishes this activity and every activity below it in the task that shares its
                // affinity, which closes the app's screens.
                finishAffinity()
            }
            R.id.btn_rate -> {
                // The market scheme opens this app's listing, identified by its package name, in
                // the store app.
                val uri: Uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                val goToMarket = Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // If no app handles the market scheme, the catch opens the same listing as a web
                // page instead; that fallback intent carries none of the flags above.
                try {
                    startActivity(goToMarket);
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        }
    }
}
