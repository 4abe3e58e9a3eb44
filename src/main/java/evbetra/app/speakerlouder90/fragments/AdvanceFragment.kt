/*
 * Shows a media control bar, five equalizer sliders and two rotary dials for volume and boost,
 * each with on/off toggles. onCreateView first caches helpers owned by the host activity
 * (initUtils) and then binds views and listeners (setUpViews), because every listener reads those
 * helpers. On/off states and band values are kept in SharedPrefManager under keys such as
 * "eq_state", "volume_state", "booster_state" and "equ_1" to "equ_5". The vol_util functions are
 * called with this fragment as receiver to push those values to the UI and the system. onResume
 * and onHiddenChanged redraw everything from the stored state, and media buttons act through
 * transportControls, which playerState is asked to supply when it is null.
 */
package evbetra.app.speakerlouder90.fragments

import android.app.Activity
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.CommonFunc.showInterstitialButtonClick
import evbetra.app.speakerlouder90.utils.FirebaseUtil.checkForAppFlow
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import evbetra.app.speakerlouder90.vol_util.eqRange
import evbetra.app.speakerlouder90.vol_util.eqState
import evbetra.app.speakerlouder90.vol_util.playerState
import evbetra.app.speakerlouder90.vol_util.updateBoost
import evbetra.app.speakerlouder90.vol_util.updateBoostService
import evbetra.app.speakerlouder90.vol_util.updateBoostState
import evbetra.app.speakerlouder90.vol_util.updateEQSeekBar
import evbetra.app.speakerlouder90.vol_util.updateEqState
import evbetra.app.speakerlouder90.vol_util.updateEqText
import evbetra.app.speakerlouder90.vol_util.updateState
import evbetra.app.speakerlouder90.vol_util.updateVol
import evbetra.app.speakerlouder90.vol_util.updateVolumeState

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape

class AdvanceFragment:Fragment()
{
    /**
     * Serves as the Logcat tag, as the prefix of Crashlytics breadcrumbs and as the screen name
     * passed to checkForAppFlow.
     */
    val screenTag = "AdvanceBoostFragment"
    /**
     * Set only in initUtils. showInterstitialButtonClick reads it, so any click or drag before
     * onCreateView would throw UninitializedPropertyAccessException.
     */
    private lateinit var context: Activity
    private var tvSongName: TextView? = null
    private var ivPlayPause: ImageView? = null
    /**
     * The seek bar listener compares these by reference to choose which "equ_N" key a drag writes
     * to.
     */
    var seekBarEq1: VerticalSeekBar? = null
    var seekBarEq2: VerticalSeekBar? = null
    var seekBarEq3: VerticalSeekBar? = null
    var seekBarEq4: VerticalSeekBar? = null
    var seekBarEq5: VerticalSeekBar? = null
    var tvEq1: TextView? = null
    var tvEq2: TextView? = null
    var tvEq3: TextView? = null
    var tvEq4: TextView? = null
    var tvEq5: TextView? = null
    var ivVolBackground: ImageView? = null
    var ivEqBackground: ImageView? = null
    var ivBoostBackground: ImageView? = null
    private var tvEqOff: TextView? = null
    private var tvEqOn: TextView? = null
    private var tvVolOff: TextView? = null
    var tvVolOn: TextView? = null
    private var tvBoostOff: TextView? = null
    private var tvBoostOn: TextView? = null
    var analogVolume: AnalogController? = null
    var ivAnalogVolume: ImageView? = null
    var tvVolume: TextView? = null
    var analogBooster: AnalogController? = null
    var ivAnalogBooster: ImageView? = null
    var tvBooster: TextView? = null
    var btnRemoveAds: Button? = null

    /**
     * Both start as null. Each media action, and onResume, calls playerState whenever
     * transportControls is still null.
     */
    var mediaController: MediaController? = null
    var transportControls: MediaController.TransportControls? = null
    /**
     * Cleared by addUserManual, so one fragment instance builds and starts the showcase sequence
     * at most once, even though onResume runs many times.
     */
    private var flagUserManual = true

    lateinit var sharedPrefManager: SharedPrefManager
    lateinit var systemVol: SystemVol
    lateinit var systemBoost: SystemBoost
    lateinit var setting: Settings
    lateinit var componentsName: ComponentName

    /**
     * A single listener serves every button and toggle and dispatches on the view id. Ids that
     * match no branch are ignored.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.iv_previous -> {
                    previousSong()
                }
                R.id.iv_play_pause -> {
                    playPauseSong()
                }
                R.id.iv_next -> {
                    nextSong()
                }
                R.id.tv_equalizer_off -> {
                    equalizerOff()
                }
                R.id.tv_equalizer_on -> {
                    equalizerOn()
                }
                R.id.tv_volume_off -> {
                    volumeOff()
                }
                R.id.tv_volume_on -> {
                    volumeOn()
                }
                R.id.tv_booster_off -> {
                    boostOff()
                }
                R.id.tv_booster_on -> {
                    boostOn()
                }
                // The safe cast is followed by !!, so a host that is not MainActivity ends in a
                // NullPointerException rather than a silent skip.
                R.id.btn_removeAds -> {
                    (activity as? MainActivity)!!.premiumPopup()
                }
            }
        }
    }

    /**
     * Acts only when the stored flag differs from the request, so a repeat tap shows no
     * interstitial. "booster_state" defaults to true, so a fresh install counts as boosted.
     * updateBoostState, eqState and updateVolumeState all take true for off and false for on.
     */
    private fun boostOff() {
        if (sharedPrefManager.getBoolean("booster_state", true)) {
            showInterstitialButtonClick(context)
            updateBoostState(true)
        }
    }

    /**
     * Turning boost on requires "volume_state" to be true. Otherwise a toast appears and the state
     * stays as it was, although the interstitial has already been shown.
     */
    private fun boostOn() {
        if (!sharedPrefManager.getBoolean("booster_state", true)) {
            showInterstitialButtonClick(context)
            if (sharedPrefManager.getBoolean("volume_state")) updateBoostState(
                false
            ) else Toast.makeText(activity, R.string.e_volume_off, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun equalizerOff() {
        if (sharedPrefManager.getBoolean("eq_state")) {
            showInterstitialButtonClick(context)
            eqState(true)
        }
    }

    private fun equalizerOn() {
        if (!sharedPrefManager.getBoolean("eq_state")) {
            showInterstitialButtonClick(context)
            eqState(false)
        }
    }

    private fun nextSong() {
        showInterstitialButtonClick(context)
        // The session is looked up only if no transport controls exist yet. If playerState does
        // not set transportControls, the safe call turns the skip into a no-op.
        if (transportControls == null) playerState { updateText() }
        transportControls?.skipToNext()
    }

    /**
     * The play or pause choice comes from the controller's current playback state. If that state
     * is null or anything other than STATE_PLAYING, play() is sent. The icon is not changed here;
     * mediaCallBack swaps it when the new state arrives.
     */
    private fun playPauseSong() {
        showInterstitialButtonClick(context)
        if (transportControls == null) playerState { updateText() }
        if (mediaController?.playbackState?.let { it.state == PlaybackState.STATE_PLAYING } == true) {
            if (transportControls != null) transportControls?.pause()
        } else {
            if (transportControls != null) transportControls?.play()
        }
    }

    private fun previousSong() {
        showInterstitialButtonClick(context)
        if (transportControls == null) playerState { updateText() }
        transportControls?.skipToPrevious()
    }

    /**
     * Same guard pattern as the booster toggles: nothing happens, interstitial included, when
     * volume is already off.
     */
    private fun volumeOff() {
        if (sharedPrefManager.getBoolean("volume_state")) {
            showInterstitialButtonClick(context)
            updateVolumeState(true)
        }
    }

    private fun volumeOn() {
        if (!sharedPrefManager.getBoolean("volume_state")) {
            showInterstitialButtonClick(context)
            updateVolumeState(false)
        }
    }

    private val seekBarChangeListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            // One listener serves all five bands. A user drag with the equalizer off first clicks
            // tvEqOn, which runs through clickListener into equalizerOn.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // update eq values
                if (fromUser) {
                    val eqState = sharedPrefManager.getBoolean("eq_state")
                    if (!eqState) {
                        if (tvEqOn != null) {
                            tvEqOn!!.performClick()
                        }
                    }
                }
                // Stored values are shifted by setting.rangeLow, because the bar's progress starts
                // at 0. For example, with a rangeLow of -15 a progress of 20 is saved as 5.
                if (fromUser) {
                    if (seekBar == seekBarEq1) {
                        sharedPrefManager.putInt("equ_1", progress + setting.rangeLow)
                    } else if (seekBar == seekBarEq2) {
                        sharedPrefManager.putInt("equ_2", progress + setting.rangeLow)
                    } else if (seekBar == seekBarEq3) {
                        sharedPrefManager.putInt("equ_3", progress + setting.rangeLow)
                    } else if (seekBar == seekBarEq4) {
                        sharedPrefManager.putInt("equ_4", progress + setting.rangeLow)
                    } else if (seekBar == seekBarEq5) {
                        sharedPrefManager.putInt("equ_5", progress + setting.rangeLow)
                    }
                }
                // Unlike the pref writes above, the analytics call and the service refresh also
                // run for changes not made by the user.
                checkForAppFlow(
                    activity, screenTag, "boost_progress",
                    progress.toString()
                )
                this@AdvanceFragment.updateBoostService(true)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The interstitial fires once, when the finger lifts, rather than on every progress
            // step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                showInterstitialButtonClick(context)
            }
        }
    private val analogListener: AnalogController.OnProgressChangeListener =
        object : AnalogController.OnProgressChangeListener {
            // The id comes from setUpViews registration: 1 is the volume dial and 2 the booster
            // dial. Any other id is ignored.
            override fun onProgressChanged(progress: Int, id: Int) {
                if (id == 1) {
                    // Volume
                    if (!sharedPrefManager.getBoolean("volume_state")) {
                        if (tvVolOn != null) {
                            tvVolOn!!.performClick()
                        }
                    }
                    // The dial value is one higher than the system value. A dial reading of 1 sets
                    // system volume 0.
                    this@AdvanceFragment.updateVol(progress)
                    systemVol.updateSystemVol(progress - 1)
                    checkForAppFlow(
                        activity,
                        screenTag,
                        "volume_progress",
                        progress.toString()
                    )
                } else if (id == 2) {
                    // Booster
                    if (!sharedPrefManager.getBoolean("volume_state")) {
                        // Volume is clicked on before boost because boostOn only toasts and
                        // refuses while "volume_state" is false.
                        if (tvVolOn != null) {
                            tvVolOn!!.performClick()
                        }
                    }
                    if (!sharedPrefManager.getBoolean("booster_state", true)) {
                        if (tvBoostOn != null) {
                            tvBoostOn!!.performClick()
                        }
                    }
                    // "maximumBoost2" is stored as text. A value that is not a number makes toInt
                    // throw NumberFormatException.
                    val maxBoost = sharedPrefManager.getString("maximumBoost2").toInt()
                    val halfVal = maxBoost / 2
                    this@AdvanceFragment.updateBoost(progress)

                    // Above half of maximumBoost2 the dial snaps back to halfVal + 1. For example,
                    // with maxBoost 30 then halfVal is 15, and a drag to 20 shows 16. The system
                    // boost is set to the cap, 15, unless updateUI() already reports it.
                    if (progress > halfVal) {
                        analogBooster?.progress = halfVal + 1
                        this@AdvanceFragment.updateBoost(halfVal + 1)
                        val currentBoost = systemBoost.updateUI()
                        if (currentBoost != halfVal) {
                            systemBoost.updateSystemBoost(halfVal)
                        }
                    } else {
                        // Below or at the cap, the dial value minus one is used directly. For
                        // example, with maxBoost 30 a drag to 10 sets system boost 9.
                        systemBoost.updateSystemBoost(progress - 1)
                    }
                    // This logs the dial's value after any snap, so a drag past the cap is
                    // recorded as halfVal + 1 rather than the raw progress.
                    checkForAppFlow(
                        activity,
                        screenTag,
                        "boost_progress",
                        analogBooster?.progress.toString()
                    )
                    this@AdvanceFragment.updateBoostService()
                }
            }
        }

    /**
     * On title changes this refreshes the song name. For playback changes it swaps the play/pause
     * icon only for STATE_PAUSED and STATE_PLAYING; other states such as buffering keep the
     * current icon.
     */
    val mediaCallBack: MediaController.Callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateText()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            if (state?.state == PlaybackState.STATE_PAUSED) {
                ivPlayPause?.setImageResource(R.drawable.play_on)
            } else if (state?.state == PlaybackState.STATE_PLAYING) {
                ivPlayPause?.setImageResource(R.drawable.pause_on)
            }
        }
    }

    /**
     * This must run after initUtils, because the colour lookup below reads context.theme. It only
     * binds views and listeners; values are filled in later by onResume.
     */
    private fun setUpViews(view: View) {
        log("setUpViews")
        tvSongName = view.findViewById(R.id.tv_music_title)
        ivPlayPause = view.findViewById(R.id.iv_play_pause)

        // Seekbars
        seekBarEq1 = view.findViewById(R.id.seekBar1)
        seekBarEq2 = view.findViewById(R.id.seekBar2)
        seekBarEq3 = view.findViewById(R.id.seekBar3)
        seekBarEq4 = view.findViewById(R.id.seekBar4)
        seekBarEq5 = view.findViewById(R.id.seekBar5)

        // Texts
        tvEq1 = view.findViewById(R.id.tv_sb_1)
        tvEq2 = view.findViewById(R.id.tv_sb_2)
        tvEq3 = view.findViewById(R.id.tv_sb_3)
        tvEq4 = view.findViewById(R.id.tv_sb_4)
        tvEq5 = view.findViewById(R.id.tv_sb_5)

        // State Backgrounds
        ivEqBackground = view.findViewById(R.id.iv_equalizer_state)
        tvEqOff = view.findViewById(R.id.tv_equalizer_off)
        tvEqOn = view.findViewById(R.id.tv_equalizer_on)
        ivVolBackground = view.findViewById(R.id.iv_mute_state)
        tvVolOff = view.findViewById(R.id.tv_volume_off)
        tvVolOn = view.findViewById(R.id.tv_volume_on)
        ivBoostBackground = view.findViewById(R.id.iv_boost_state)
        tvBoostOff = view.findViewById(R.id.tv_booster_off)
        tvBoostOn = view.findViewById(R.id.tv_booster_on)

        analogVolume = view.findViewById(R.id.analog_volume)
        ivAnalogVolume = view.findViewById(R.id.iv_volume_indicator)
        tvVolume = view.findViewById(R.id.tv_volume_value)
        analogBooster = view.findViewById(R.id.analog_booster)
        ivAnalogBooster = view.findViewById(R.id.iv_booster_indicator)
        tvBooster = view.findViewById(R.id.tv_booster_value)
        btnRemoveAds = view.findViewById(R.id.btn_removeAds)

        // Adds listener
        view.findViewById<ImageView>(R.id.iv_previous).setOnClickListener(clickListener)
        ivPlayPause?.setOnClickListener(clickListener)
        view.findViewById<ImageView>(R.id.iv_next).setOnClickListener(clickListener)
        tvEqOff?.setOnClickListener(clickListener)
        tvEqOn?.setOnClickListener(clickListener)
        tvVolOff?.setOnClickListener(clickListener)
        tvVolOn?.setOnClickListener(clickListener)
        tvBoostOff?.setOnClickListener(clickListener)
        tvBoostOn?.setOnClickListener(clickListener)
        btnRemoveAds?.setOnClickListener(clickListener)
        seekBarEq1?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq2?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq3?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq4?.setOnSeekBarChangeListener(seekBarChangeListener)
        seekBarEq5?.setOnSeekBarChangeListener(seekBarChangeListener)
        analogVolume?.setOnProgressChangedListener(analogListener, 1)
        analogBooster?.setOnProgressChangedListener(analogListener, 2)
        // enable marquee for the song title
        tvSongName?.isSelected = true
        // The theme-aware getColor exists from API 23. Older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            analogVolume?.setSelectedColor(
                resources.getColor(
                    R.color.theme_blue,
                    context.theme
                )
            )
            analogBooster?.setSelectedColor(resources.getColor(R.color.pink, context.theme))
        } else {
            analogVolume?.setSelectedColor(resources.getColor(R.color.theme_blue))
            analogBooster?.setSelectedColor(resources.getColor(R.color.pink))
        }
    }

    private fun initUtils() {
        log("initUtils")
        // Each line here can throw: if the fragment is detached, if ApplicationGlobal has no
        // instance or manager, or if the host activity is not MainActivity.
        context = activity!!
        sharedPrefManager = ApplicationGlobal.instance?.sharedPrefManager!!
        setting = (context as MainActivity).settings
        systemVol = (context as MainActivity).systemVol
        systemBoost = (context as MainActivity).systemBoost
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The helpers must be cached before views are bound, because the listeners and colour
        // setup rely on them.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_advance, container, false)
        initUtils()
        setUpViews(view)
        return view
    }

    /**
     * updateIAP has to run before addUserManual, which decides its last showcase step by the
     * visibility of btnRemoveAds.
     */
    override fun onResume() {
        super.onResume()
        updateIAP()
        if (flagUserManual) addUserManual()
        updateVolBoost()
        updateEq()
        if (transportControls == null) playerState { updateText() }
    }

    /**
     * Redraws the volume and booster toggles and both dials from saved state.
     */
    private fun updateVolBoost() {
        updateState()
        updateVol()
        updateBoost()
    }

    /**
     * Redraws the equalizer toggle, band labels, bar range and positions, then syncs the
     * play/pause icon.
     */
    private fun updateEq() {
        updateEqState()
        updateEqText()
        eqRange()
        updateEQSeekBar()

        // if music service is running show pause icon or show play icon
        updateMusic()
    }

    /**
     * This reads systemVol.getAm().isMusicActive rather than the controller's playback state, so
     * it can set the icon even while mediaController is null.
     */
    private fun updateMusic() {
        // if music service is running show pause icon or show play icon
        if (systemVol.getAm().isMusicActive) {
            ivPlayPause?.setImageResource(R.drawable.pause_on)
        } else {
            ivPlayPause?.setImageResource(R.drawable.play_on)
        }
    }

    /**
     * The button stays hidden unless "premiumpass" is true and becomes visible only when it is
     * true. Null views are skipped in both cases.
     */
    fun updateIAP() {
        log("updateIAP")
        val payRemove = sharedPrefManager.getBoolean("premiumpass", false)
        if (!payRemove) {
            if (btnRemoveAds != null) {
                btnRemoveAds!!.visibility = View.GONE
            }
            return
        }
        if (btnRemoveAds != null) {
            btnRemoveAds!!.visibility = View.VISIBLE
        }
    }

    /**
     * Nothing changes until a controller exists. If the metadata or its title is missing, the
     * label is set to null text.
     */
    private fun updateText() {
        if (mediaController != null) {
            if (tvSongName != null) tvSongName!!.text =
                mediaController?.metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
        }
    }

    /**
     * Used to add user manual view
     */
    private fun addUserManual() {
        val sequence = (activity as? MainActivity)?.materialShowcaseSequence
        // The !! throws if the host is not MainActivity or has no sequence.
        sequence!!.addSequenceItem(
            (activity as? MainActivity)?.ivContactSupport, getString(
                R.string.um_intercom
            ), getString(R.string.next)
        )
        if (btnRemoveAds != null && btnRemoveAds!!.visibility == View.VISIBLE) {
            sequence.addSequenceItem(
                (activity as? MainActivity)?.ivSettings,
                getString(R.string.um_settings),
                getString(R.string.next)
            )
            // The highlight rectangle takes the button's width and height at the moment the step
            // is built.
            val showcaseView = MaterialShowcaseView.Builder(activity)
                .setTarget(btnRemoveAds!!)
                .setDismissText(getString(R.string.got_it))
                .setContentText(getString(R.string.um_premium))
                .setShape(RectangleShape(btnRemoveAds!!.width, btnRemoveAds!!.height))
                .build()
            sequence.addSequenceItem(showcaseView)
        } else {
            sequence.addSequenceItem(
                (activity as? MainActivity)?.ivSettings,
                getString(R.string.um_settings),
                getString(R.string.got_it)
            )
        }
        sequence.start()
        // The flag is cleared after start(), so an exception while building the sequence leaves it
        // set for the next onResume.
        flagUserManual = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A hide/show transaction does not pass through onResume, so the state is redrawn here when
     * the fragment becomes visible again. The IAP button, user manual and media lookup are not
     * refreshed on this path.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateVolBoost()
            updateEq()
        }
    }

    /**
     * Every message, including plain lifecycle traces, is logged at error level. The throwable
     * goes only to Logcat, not into the Crashlytics breadcrumb.
     */
    private fun log(msg: String, e: Throwable? = null) {
        Log.e(screenTag, msg, e);
        FirebaseCrashlytics.getInstance().log("E/$screenTag: $msg");
    }

    override fun onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }


}
