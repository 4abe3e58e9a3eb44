/*
 * Builds the main screen. onCreate first loads stored preferences into the shared Settings,
 * SystemVol and SystemBoost objects, and only then wires the header icons and the two mode
 * fragments. The stored IS_BASIC flag picks which fragment is visible at start, and it is
 * rewritten each time the mode switch flips. The binding callbacks set and clear the service
 * messenger, so anything sending through it must allow for null. updateUI pushes purchase state
 * from the billing base class to both fragments, and premiumPopup offers the lifetime purchase.
 */
package evbetra.app.speakerlouder90.activities

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import android.widget.CompoundButton
import android.widget.ImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.fragments.BasicFragment
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence

/**
 * Hosts the Basic and Advance screens, both added once and switched by show/hide. It is the
 * ServiceConnection to SpeakerBoostService, whose messenger the screens send their changes to.
 */
class MainActivity : IAPBaseActivity(), ServiceConnection {
    /**
     * Used both as the logcat tag and as the prefix of each Crashlytics breadcrumb line.
     */
    val screenTag = "MainActivity"
    lateinit var sessionManager: SharedPrefManager
    lateinit var settings: Settings
    lateinit var systemVol: SystemVol
    lateinit var systemBoost: SystemBoost
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so a sender must
     * check it each time.
     */
    var messenger: Messenger? = null
    var mediaSessionManager: MediaSessionManager? = null
    var versionCode = 0
    var materialShowcaseSequence: MaterialShowcaseSequence? = null
    var ivContactSupport: ImageView? = null
    var ivSettings: ImageView? = null
    private lateinit var basicFragment: BasicFragment
    private lateinit var advanceFragment: AdvanceFragment

    /**
     * Writes at error level to logcat and adds the same text to the Crashlytics breadcrumb log;
     * the throwable only reaches logcat.
     */
    fun log(msg: String, e: Throwable? = null) {
        Log.e(screenTag, msg, e)
        FirebaseCrashlytics.getInstance().log("E/$screenTag: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The fragments read these from their onCreateView on, so they are set before any is added.
        initUtils()
        // A null bundle means a first creation; after a recreation the FragmentManager already
        // holds both fragments, and adding them again would stack duplicates in the container.
        setUpViews(savedInstanceState == null)
    }

    private fun initUtils() {
        log("initUtils")
        sessionManager = SharedPrefManager.getInstance(this)
        settings = Settings.getInstance()
        // load runs after createSettings, so the stored values are in place before SystemBoost
        // below is built from this same instance.
        settings.createSettings(true)
        settings.load(sessionManager)
        systemVol = SystemVol.getInstance(getSystemService(AUDIO_SERVICE) as AudioManager, sessionManager)
        systemBoost = SystemBoost.getInstance(settings, sessionManager)
        mediaSessionManager = getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
        versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        // The first dial reading after start comes from the system volume.
        CommonFunc.appStartVolLevel = true
        materialShowcaseSequence = MaterialShowcaseSequence(this)
    }

    private fun setUpViews(isNewStart: Boolean) {
        log("setUpViews")
        ivContactSupport = findViewById(R.id.iv_contact_support)
        ivSettings = findViewById(R.id.iv_settings)
        ivContactSupport?.setOnClickListener { CommonFunc.supportDialog(this) }
        ivSettings?.setOnClickListener { setUpFloatingWidget() }

        // A recreated activity gets its fragments back from the FragmentManager.
        basicFragment = supportFragmentManager.findFragmentByTag(TAG_BASIC) as? BasicFragment ?: BasicFragment()
        advanceFragment = supportFragmentManager.findFragmentByTag(TAG_ADVANCE) as? AdvanceFragment ?: AdvanceFragment()
        // With nothing stored, the default true opens the Basic screen.
        val isBasic = sessionManager.getBoolean(Constants.IS_BASIC, true)
        if (isNewStart) {
            // Both fragments are added and one is hidden, so a mode switch only toggles visibility
            // and neither view is rebuilt.
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_container, basicFragment, TAG_BASIC)
                .add(R.id.fl_container, advanceFragment, TAG_ADVANCE)
                .hide(if (isBasic) advanceFragment else basicFragment)
                .commit()
        }
        val swMode = findViewById<CompoundButton>(R.id.sw_mode)
        // Checked means Advance. The state is set before the listener is attached, so restoring it
        // does not call showMode or write the preference again.
        swMode.isChecked = !isBasic
        swMode.setOnCheckedChangeListener { _, isAdvance -> showMode(!isAdvance) }
    }

    /**
     * The choice is stored before the transaction. For example, turning the switch on gives
     * isAdvance true, so showMode(false) stores IS_BASIC false, shows the Advance fragment and
     * hides the Basic one.
     */
    private fun showMode(isBasic: Boolean) {
        log("showMode : isBasic = $isBasic")
        sessionManager.putBoolean(Constants.IS_BASIC, isBasic)
        supportFragmentManager.beginTransaction()
            .show(if (isBasic) basicFragment else advanceFragment)
            .hide(if (isBasic) advanceFragment else basicFragment)
            .commit()
    }

    /**
     * The floating widget needs the overlay and the accessibility permission; once both are held,
     * the settings open the list of apps it shows over.
     */
    private fun setUpFloatingWidget() {
        // Only when both checks pass does the list open; otherwise each tap starts the permission
        // request again.
        if (CommonFunc.isOverlayPermission(this) && CommonFunc.isAccessibilityPermission(this)) {
            startActivity(Intent(this, ExcludeAppsActivity::class.java))
        } else {
            CommonFunc.askAccessibilityPermissions(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the overlay screen, whatever its result code, leads on to the
        // accessibility request, so both permissions are asked for in turn.
        if (requestCode == CommonFunc.SCREEN_OVERLAY_PERMISSION) {
            CommonFunc.askAccessibilityPermissions(this)
        }
    }

    fun premiumPopup() {
        val price = sessionManager.getString(Constants.PREF_PASS_PRICE)
        // An empty string, which is what getString returns for a missing key, leaves the message
        // without a price; otherwise the price follows after a space.
        val msg = getString(R.string.premium_msg) + if (price.isEmpty()) "" else " $price"
        CommonFunc.alert(this, msg, getString(R.string.app_name)) {
            // The callback's flag is true only for the confirming choice, and only then does the
            // purchase flow start.
            if (it) startInAppPurchasing(Constants.LIFE_TIME_PURCHASE_ID)
        }
    }

    /**
     * The fragments are lateinit, so this must run only after setUpViews has assigned them.
     */
    override fun updateUI(isPremium: Boolean) {
        super.updateUI(isPremium)
        basicFragment.updateIAP()
        advanceFragment.updateIAP()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        log("onServiceConnected")
        // A null binder leaves the messenger null, the same as being disconnected.
        messenger = service?.let { Messenger(it) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        log("onServiceDisconnected")
        messenger = null
    }

    companion object {
        /**
         * These tags are how setUpViews finds the fragments again after a recreation.
         */
        private const val TAG_BASIC = "basic"
        private const val TAG_ADVANCE = "advance"
    }
}
