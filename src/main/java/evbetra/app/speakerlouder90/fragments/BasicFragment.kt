/*
 * Shows two seek bars, one for system volume and one for boost, and applies their changes through
 * the SystemVol, SystemBoost and Settings objects it borrows from the host MainActivity.
 * onCreateView runs initUtils before setUpViews, so those helpers are in place before any listener
 * is attached. Boost drags by the user are also pushed to SpeakerBoostService, either by messaging
 * the running service or by calling updateService. onResume, onHiddenChanged and the stop button
 * read the current state back into the bars. Releasing either bar, or pressing stop, asks
 * CommonFunc to show an interstitial.
 */
package evbetra.app.speakerlouder90.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.ext.bind
import evbetra.app.speakerlouder90.ext.isMyServiceRunning
import evbetra.app.speakerlouder90.ext.reloadSettings
import evbetra.app.speakerlouder90.ext.sendMessage
import evbetra.app.speakerlouder90.ext.updateNotification
import evbetra.app.speakerlouder90.ext.updateService
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol

class BasicFragment : Fragment() {
    private var sbVolume: SeekBar? = null
    private var tvBoostValue: TextView? = null
    private var tvVolumeValue: TextView? = null
    private var sbBoost: SeekBar? = null
    /**
     * Public, and its visibility is switched by updateIAP.
     */
    var btnRemoveAds: Button? = null
    private var sharedPrefManager: SharedPrefManager? = null
    private var systemBoost: SystemBoost? = null
    /**
     * Assigned only in initUtils, so onResume or a listener that runs before onCreateView would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var settings: Settings
    private var systemVol: SystemVol? = null

    private val volumeSeekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            log("volumeSeekBarListener : onProgressChanged : progress = $progress : fromUser = $fromUser")

            // Unmuting and changeVolume also run for programmatic changes, because updateVolume
            // sets the bar's progress and that fires this listener again with the same percentage.
            if (systemVol != null) {
                systemVol!!.unMuteVolume()
            }
            systemVol?.changeVolume(progress)
            // The label shows the bar's progress, not a value read back from the system stream.
            updateVolText(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            log("volumeSeekBarListener : onStartTrackingTouch")
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            log("volumeSeekBarListener : onStopTrackingTouch")
            CommonFunc.showInterstitialButtonClick(requireActivity())
        }
    }

    private val boostSeekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            log("boostSeekBarListener : onProgressChanged : progress = $progress : fromUser = $fromUser")
            // Only user drags call onBoost, so updateBoost and warning, which set progress in
            // code, skip it.
            if (fromUser) {
                if (null != systemBoost) {
                    systemBoost!!.onBoost()
                }
            }

            // changeBoost runs for every change, and the bar is then snapped to the value it
            // returns. If systemBoost is null, the label reads "null" and the bar jumps to 100.
            // Any callback caused by this snap arrives with fromUser false, so it never reaches
            // onBoost or the service step.
            val newProgress = systemBoost?.changeBoost(progress)
            updateBoostText(newProgress)
            sbBoost?.progress = newProgress ?: 100

            if (fromUser) {
                // A running service is told to reload its settings, binding first if there is no
                // messenger yet. Otherwise updateService is called with whether boost is active.
                if ((activity as? MainActivity)?.isMyServiceRunning() == true) {
                    // Bind to the running service first if there is no messenger yet
                    if ((activity as? MainActivity)?.messenger == null) {
                        (activity as? MainActivity)?.bind()
                    }
                    (activity as? MainActivity)?.sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
                    (activity as? MainActivity)?.updateNotification()
                } else {
                    (activity as? MainActivity)?.updateService(settings.isBoostActive())
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            log("boostSeekBarListener : onStartTrackingTouch")
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            log("boostSeekBarListener : onStopTrackingTouch")
            CommonFunc.showInterstitialButtonClick(requireActivity())
        }
    }

    private fun initUtils() {
        log("initUtils")
        sharedPrefManager = ApplicationGlobal.instance?.sharedPrefManager
        systemVol = (activity as? MainActivity)?.systemVol
        systemBoost = (activity as? MainActivity)?.systemBoost
        // The !! throws if the host activity is not a MainActivity.
        settings = (activity as? MainActivity)!!.settings
    }

    private fun log(msg: String, e: Throwable? = null) {
        // Every message is logged at error level and, when Crashlytics is available, also added to
        // its log.
        Log.e("BasicFragment", msg, e)
        ApplicationGlobal.instance?.firebaseCrashlytics?.run { log("E/BasicFragment: $msg") }
    }

    private fun setUpViews(view: View?) {
        log("setUpViews")
        tvVolumeValue = view!!.findViewById(R.id.tv_volume_value)
        sbVolume = view.findViewById(R.id.sb_volume)
        tvBoostValue = view.findViewById(R.id.tv_boost_value)
        sbBoost = view.findViewById(R.id.sb_boost)
        btnRemoveAds = view.findViewById(R.id.btn_remove_ads)

        // The listeners are attached only further down, so these increments fire no callbacks.
        sbVolume?.incrementProgressBy(2)
        sbBoost?.incrementProgressBy(2)

        view.findViewById<Button>(R.id.btn_stop).setOnClickListener( View.OnClickListener {
            CommonFunc.showInterstitialButtonClick(requireActivity())
            // The boost reset waits 500 ms while StopBoostActivity (request code 12) opens.
            // Settings are reloaded after offBoost, so updateService receives the boost state as
            // it is read back at that moment.
            Handler(Looper.getMainLooper()).postDelayed({
                systemBoost?.offBoost()
                updateBoost()
                settings.load(sharedPrefManager!!)
                (activity as? MainActivity)?.updateService(settings.isBoostActive())
            }, 500)
            val intent = Intent(activity, StopBoostActivity::class.java)
            startActivityForResult(intent, 12)
        })
        if (null != btnRemoveAds) {
            btnRemoveAds!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    (activity as? MainActivity)?.premiumPopup()
                }
            })
        }

        if (null != sbVolume) {
            sbVolume!!.setOnSeekBarChangeListener(volumeSeekBarListener)
        }

        if (null != sbBoost) {
            sbBoost!!.setOnSeekBarChangeListener(boostSeekBarListener)
        }
    }

    /**
     * Setting progress here fires boostSeekBarListener with fromUser false, which calls
     * changeBoost again with the current percentage.
     */
    fun updateBoost() {
        log("updateBoost")
        val progress = systemBoost?.getCurrentBoostPercentage() ?: 0
        sbBoost?.progress = progress
        updateBoostText(progress)
    }

    /**
     * Takes a nullable value because changeBoost may yield null, in which case the label shows
     * "null".
     */
    private fun updateBoostText(value: Int?) {
        log("updateBoostText : value = $value")
        tvBoostValue?.text = value.toString()
    }

    private fun updateVolText(value: Int) {
        log("updateVolText : value = $value")
        tvVolumeValue?.text = value.toString()
    }

    /**
     * Runs once per versionCode. For example, with nothing stored (default 0) and versionCode 5,
     * warning runs and stores 5, so later resumes skip it until versionCode changes.
     */
    private fun versionUpdate() {
        if (sharedPrefManager?.getInt("warnedLastVersion", 0)
            != (activity as? MainActivity)?.versionCode
        ) {
            warning()
        }
    }

    private fun warning() {
        // The boost is set to 0 in Settings and under "boost2" before the bar is moved. The bar
        // change then calls changeBoost(0) through the listener.
        settings.boostValue = 0
        sharedPrefManager?.putInt("boost2", settings.boostValue)
        sbBoost?.progress = 0
        (activity as? MainActivity)!!.reloadSettings()
        sharedPrefManager?.putInt(
            "warnedLastVersion", (activity as? MainActivity)!!.versionCode
        )
        log("Warning")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        log("onCreateView")
        val rootView: View? = inflater.inflate(R.layout.fragment_basic, container, false)
        initUtils()
        setUpViews(rootView)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When fragments are switched by hide and show, onResume does not run, so both bars are
     * refreshed here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        log("onHiddenChanged : hidden = $hidden")
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateVolume()
            updateBoost()
        }
    }

    override fun onResume() {
        log("onResume")
        super.onResume()
        // versionUpdate runs first, so a reset to 0 is what the bars show. Settings are reloaded
        // from preferences last.
        versionUpdate()
        updateVolume()
        updateBoost()
        settings.load(sharedPrefManager!!)
    }

    fun updateIAP() {
        log("updateIAP")
        // The comparison != false is true both for a stored true and when sharedPrefManager is
        // null, so in both cases the button is shown.
        if (sharedPrefManager?.getBoolean("premiumpass", false) != false) {
            if (null != btnRemoveAds) {
                btnRemoveAds!!.visibility = View.VISIBLE
            }
        } else {
            if (null != btnRemoveAds) {
                btnRemoveAds!!.visibility = View.GONE
            }
        }
    }

    fun updateVolume() {
        log("updateVolume")
        // Falls back to 0 when systemVol is missing. The progress change that follows re-enters
        // volumeSeekBarListener with fromUser false.
        val progress = systemVol?.getCurrentVolumePercentage() ?: 0
        sbVolume?.progress = progress
        updateVolText(progress)
    }
}
