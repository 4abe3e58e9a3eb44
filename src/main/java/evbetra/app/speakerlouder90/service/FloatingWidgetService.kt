/*
 * Runs as an accessibility service that draws a draggable volume and booster widget over other
 * apps and takes over the hardware volume keys. Window-state events attach the overlays and decide
 * whether the widget shows for the app in front; touches on the ball drag it, expand it, or drop
 * it on the exclude target to add the last foreign app to the exclude list. The two knobs write
 * through SystemVol and SystemBoost, store their on/off flags through SharedPrefManager, and then
 * start, stop or message SpeakerBoostService over a bound Messenger. A four-second coroutine timer
 * collapses the widget after each interaction, and changes to the "app_session" preferences file
 * feed back into the knobs and the widget.
 */
package evbetra.app.speakerlouder90.service

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Acts as three things at once: the accessibility service, the ServiceConnection for
 * SpeakerBoostService, and the listener for preference changes. Every view and helper is nullable
 * and is filled in onCreate, so the methods null-check before each use.
 */
class FloatingWidgetService : AccessibilityService(), ServiceConnection,
    SharedPreferences.OnSharedPreferenceChangeListener {
    private var analogBooster: AnalogController? = null
    private var analogVolume: AnalogController? = null
    private var audioManager: AudioManager? = null
    private var clExpandedPart: ConstraintLayout? = null
    private var floatingWidgetParams: WindowManager.LayoutParams? = null
    private var ivBoosterIndicator: ImageView? = null
    private var ivQuickBall: ImageView? = null
    private var ivVolumeIndicator: ImageView? = null
    /**
     * The pending auto-collapse coroutine. resetTimer replaces it, and ACTION_MOVE cancels it so
     * the widget is not collapsed in the middle of a drag.
     */
    private var job: Job? = null
    private var mSessionManager: SharedPrefManager? = null
    private var mSharedPreferences: SharedPreferences? = null
    private var mWindowManager: WindowManager? = null
    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind. It stays null while
     * SpeakerBoostService is not bound, and sendMessage then does nothing.
     */
    private var messenger: Messenger? = null
    private var settings: Settings? = null
    private var systemBoost: SystemBoost? = null
    private var systemVol: SystemVol? = null
    private var tvBooster: TextView? = null
    private var tvOpenApp: TextView? = null
    private var tvVolume: TextView? = null
    /**
     * A full-screen transparent view placed under the widget while it is expanded, so that a tap
     * anywhere outside the widget collapses it.
     */
    private var vBackgroundDismiss: View? = null
    /**
     * The drop target shown at the bottom centre during a drag. Releasing the ball over it
     * excludes lastPackageName.
     */
    private var vExclude: View? = null
    private var vFloatingWidget: View? = null
    /**
     * One listener serves both knobs, and the id passed at registration selects the branch. A
     * knob's progress is always one more than the system level: the system gets progress - 1, and
     * updateVol/updateBoost set the knob to updateUI() + 1.
     */
    private val onProgressChangeListener: AnalogController.OnProgressChangeListener =
        object : AnalogController.OnProgressChangeListener {
            override fun onProgressChanged(progress: Int, id: Int) {
                log("onProgressChanged : progress = " + progress + " : id = " + id)
                resetTimer()
                // Moving either knob switches the volume flag on first, so a turn of the knob is
                // never ignored while the volume is marked off.
                if (id == VOLUME_ANALOG_ID) {
                    if (mSessionManager != null && !mSessionManager!!.getBoolean("volume_state")) {
                        turnVolumeOn()
                    }
                    // Updates the indicator and the label before the system volume, so the widget
                    // reacts even if systemVol was never created.
                    updateVol(progress)
                    if (systemVol != null) {
                        systemVol!!.updateSystemVol(progress - 1)
                    }
                } else if (id == BOOSTER_ANALOG_ID) {
                    if (mSessionManager != null && !mSessionManager!!.getBoolean("volume_state")) {
                        turnVolumeOn()
                    }
                    // The volume branch runs first so that turnBoostOn, which needs volume_state
                    // to be true, can find it set instead of showing the "volume off" toast.
                    if (mSessionManager != null && !mSessionManager!!.getBoolean("booster_state", true)) {
                        turnBoostOn()
                    }
                    // The booster knob is capped at half of the stored maximum. For example,
                    // "maximumBoost2" = "40" gives halfMaxBoost = 20.
                    val halfMaxBoost = mSessionManager?.getString("maximumBoost2").toString().toInt() / 2
                    updateBoost(progress)
                    // Continuing that example, progress 25 exceeds 20, so the knob snaps back to
                    // 21 and the system boost is held at 20. The write is skipped when updateUI()
                    // already reports 20. Progress 10 instead writes 9.
                    if (progress > halfMaxBoost) {
                        analogBooster?.progress = halfMaxBoost + 1
                        updateBoost(halfMaxBoost + 1)
                        if (systemBoost?.updateUI() != halfMaxBoost) {
                            systemBoost?.updateSystemBoost(halfMaxBoost)
                        }
                    } else {
                        systemBoost?.updateSystemBoost(progress - 1)
                    }
                    // Every booster change is pushed on to SpeakerBoostService, which is started,
                    // stopped or messaged depending on whether it is running.
                    updateBoostService()
                }
            }
        }
    /**
     * A copy of the stored "exclude_list". It is reloaded in initUtils and whenever that
     * preference key changes, and passed to CommonFunc.getState to decide whether the widget
     * shows.
     */
    private var installedAppsList:ArrayList<InstalledApps> = ArrayList()
    /**
     * The last foreground package that is not this app. It is the package that dropping the ball
     * on the exclude target adds to the exclude list.
     */
    private var lastPackageName: String = ""
    /**
     * Updated on every qualifying window-state event, including events for this app.
     * updateFloatingWidgetState reads it together with currentClassName.
     */
    private var currentPackageName: String = ""
    private var currentClassName: String = ""
    private var floatingIconSmallSize = 25
    private var floatingIconLargeSize = 40

    private fun bind() {
        // A flags value of 0 omits BIND_AUTO_CREATE, so this only connects to a
        // SpeakerBoostService that is already running. That is why restartService starts the
        // service before binding.
        bindService(Intent(this, SpeakerBoostService::class.java), this, 0)
    }

    /**
     * Snaps the widget to the nearer side of the screen and saves its position for the next start.
     * With a 1080 px screen and a 100 px widget, x = 400 gives a centre of 450 < 540, so x becomes
     * 0. x = 600 gives 650, so x becomes 1080.
     */
    private fun floatingWidgetScreenEdges() {
        val screenWidth: Int = Resources.getSystem().displayMetrics.widthPixels
        if (floatingWidgetParams != null && vFloatingWidget != null) {
            floatingWidgetParams?.x =
                if (floatingWidgetParams!!.x + vFloatingWidget!!.width / 2 < screenWidth / 2) 0 else screenWidth
            if (mWindowManager != null) {
                mWindowManager!!.updateViewLayout(vFloatingWidget, floatingWidgetParams)
            }
            // These keys are read back in setUpViews. The defaults there are the right edge and
            // half the screen height.
            mSessionManager?.putInt("xbutton", floatingWidgetParams!!.x)
            mSessionManager?.putInt("ybutton", floatingWidgetParams!!.y)
        }
    }

    /**
     * Builds the parameters for every overlay window. TYPE_ACCESSIBILITY_OVERLAY lets an
     * accessibility service draw over other apps. FLAG_NOT_FOCUSABLE keeps key input going to the
     * app underneath. Passing -1 equals MATCH_PARENT.
     */
    private fun getLayoutParams(
        w: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        x: Int = 0,
        y: Int = 0,
        gravity: Int = Gravity.TOP or Gravity.START
    ): WindowManager.LayoutParams {
        val win = WindowManager.LayoutParams(
            w, h,
            x, y,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        win.gravity = gravity
        return win
    }

    /**
     * Collapses the widget to the bare ball. The dismiss view is removed only while it is
     * attached, because WindowManager.removeView throws for a view it does not hold.
     */
    private fun hideExpandedPart() {
        log("hideExpandedPart")
        vBackgroundDismiss?.let { dismiss ->
            if (ViewCompat.isAttachedToWindow(dismiss) && mWindowManager != null) {
                mWindowManager!!.removeView(vBackgroundDismiss)
            }
        }
        clExpandedPart?.visibility = View.GONE
        hideQuickBall()
    }

    /**
     * The dimmed, shrunk look of an idle ball. showQuickBall restores full size and opacity.
     */
    private fun hideQuickBall() {
        ivQuickBall?.scaleX = 0.7f
        ivQuickBall?.scaleY = 0.7f
        ivQuickBall?.alpha = 0.7f
    }

    /**
     * Must run before setUpViews, which reads the saved position through mSessionManager and fills
     * the knobs through systemVol and systemBoost.
     */
    private fun initUtils() {
        log("initUtils")
        mSessionManager = SharedPrefManager.getInstance(this);

        // The listener fires only for writes to this "app_session" file. onSharedPreferenceChanged
        // handles the keys it knows and ignores the rest.
        mSharedPreferences = getSharedPreferences("app_session", MODE_PRIVATE)
        mSharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        settings = Settings.getInstance()
        settings?.createSettings(true)
        // systemVol and systemBoost are created only when all three dependencies exist. Otherwise
        // they stay null, and every later call through them is skipped.
        if (audioManager != null && settings != null && mSessionManager != null) {
            systemVol = SystemVol.getInstance(audioManager!!, mSessionManager!!)
            systemBoost = SystemBoost.getInstance(settings!!, mSessionManager!!)
        }

        floatingIconSmallSize =
            (floatingIconSmallSize * (resources.displayMetrics.density + 0.5f)).toInt()
        floatingIconLargeSize =
            (floatingIconLargeSize * (resources.displayMetrics.density + 0.5f)).toInt()

        // The safe cast falls back to an empty list when the stored value is missing or is not an
        // ArrayList.
        installedAppsList.clear()
        installedAppsList.addAll(
            mSessionManager?.getListObject(
                "exclude_list",
                InstalledApps::class.java
            ) as? ArrayList<InstalledApps> ?: ArrayList()
        )
    }

    /**
     * Reports whether any running service's class name contains "SpeakerBoostService". The
     * substring match also accepts other class names that contain that text.
     */
    private fun isMyServiceRunning(): Boolean {
        val manager: ActivityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Recent Android versions return only the caller's own services from this call. That still
        // covers SpeakerBoostService, which belongs to this app.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            val className: String = service.service.className
            if (className.contains("SpeakerBoostService")) {
                return true
            }
        }
        return false
    }

    /**
     * Tests whether the drop point falls on the exclude target. With the target at (540, 1800),
     * 200 px wide and 100 px tall, the point must have x in (440, 640) and y in (1700, 1800).
     */
    private fun isViewOverlap(floatingViewX:Int, floatingViewY:Int): Boolean {
        log("floatingViewX = $floatingViewX : floatingViewY = $floatingViewY")

        // The measured size and screen location are valid only after vExclude has been attached
        // and laid out, which onAccessibilityEvent does.
        val location = IntArray(2)
        vExclude?.getLocationOnScreen(location)

        // the point must lie within the exclude view's width, centred on its x, and just above its y
        return (floatingViewX > location[0] - vExclude!!.measuredWidth / 2 && floatingViewX < location[0] + vExclude!!.measuredWidth / 2
                && floatingViewY > location[1] - vExclude!!.measuredHeight && floatingViewY < location[1])
    }

    /**
     * Writes every message at error level to logcat and as a Crashlytics breadcrumb. The throwable
     * goes only to logcat.
     */
    private fun log(msg: String, tr: Throwable? = null) {
        Log.e("FloatingWidgetService", msg, tr)
        FirebaseCrashlytics.getInstance().log("E/FloatingWidgetService: $msg")
    }

    /**
     * Asks the bound SpeakerBoostService to reload its settings. Like every sendMessage call, this
     * does nothing when the service is not bound.
     */
    private fun reloadSettings() {
        sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
    }

    /**
     * Restarts the four-second countdown after each interaction. Only one countdown is pending at
     * a time because the previous job is cancelled first.
     */
    private fun resetTimer() {
        job?.apply {
            if (isActive) {
                cancel()
            }
        }
        // Runs on the main dispatcher because the collapse changes views and calls WindowManager,
        // which must happen on the UI thread.
        job = GlobalScope.launch(Dispatchers.Main) {
            delay(4000)
            log("after 4000 millis : hideQuickBall and hideExpandedPart")
            hideQuickBall()
            hideExpandedPart()
        }
    }

    /**
     * Below Android O the service is stopped and then started again. From O on it is only started,
     * as a foreground service. Either way, bind() afterwards connects the Messenger.
     */
    private fun restartService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopService()
        }
        log("starting service")
        try {
            // From Android O a background app must use startForegroundService. The exception
            // handler logs failures, such as the system refusing the start, instead of crashing
            // the accessibility service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, SpeakerBoostService::class.java))
            } else {
                startService(Intent(this, SpeakerBoostService::class.java))
            }
        } catch (e: Exception) {
            log("restartService", e)
        }
        // The connection is completed asynchronously in onServiceConnected, so messenger is still
        // null when this returns.
        bind()
    }

    private fun sendMessage(what: Int, arg1: Int, arg2: Int) {
        log("message $messenger $what $arg1 $arg2")
        // Message.obtain takes a message from the shared pool. what selects the command, and
        // arg1/arg2 carry its arguments.
        messenger?.apply { send(Message.obtain(null, what, arg1, arg2)) }
    }

    /**
     * Posts the status notification. A tap opens MainActivity, cleared to the top of a new task.
     * The small icon shows whether the boost is active.
     */
    private fun setNotification(context: Context?, notificationManager: NotificationManager, settings: Settings) {
        val resultIntent = Intent(context, MainActivity::class.java)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0)
        // Reads the boost state from the Settings object passed in, not from the session flags, so
        // the icon follows what Settings reports at the moment of the call.
        val smallIcon = if(settings.isBoostActive()) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off

        // From Android O a notification must name a channel, so the channel is created or
        // refreshed first. Older versions use the channel-less builder.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = setNotificationChannel(notificationManager)
            Notification.Builder(context, channelId)
                .setContentTitle(context?.getString(R.string.app_name))
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
        } else {
            Notification.Builder(context)
                .setContentTitle(context?.getString(R.string.app_name))
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
        }

        // The fixed NOTIFICATION_ID makes each call replace the previous notification instead of adding
        // another.
        notificationManager.notify(Constants.NOTIFICATION_ID, notification)
    }

    /**
     * Returns the fixed channel id even below Android O, where no channel is created and the id is
     * not used.
     */
    private fun setNotificationChannel(notificationManager: NotificationManager): String {
        val id = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Volume booster channel"
            val description = "Volume booster loudness increasing"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = getColor(R.color.colorPrimary)
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            // Calling this again with the same id updates the existing channel instead of adding a
            // second one, so it can run before every notification.
            notificationManager.createNotificationChannel(mChannel)
        }
        return id
    }

    /**
     * Wires every click, touch and knob callback. It must run after setUpViews has found the
     * views, or the null-safe calls attach nothing.
     */
    private fun setUpListeners() {
        log("setUpListeners")
        tvOpenApp?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(
                    this@FloatingWidgetService,
                    SplashActivity::class.java
                ).apply {
                    // NEW_TASK is required to start an activity from a service context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                hideExpandedPart()
                // Hides the whole widget while the app is open. updateFloatingWidgetState shows it
                // again on a later window-state event.
                vFloatingWidget?.visibility = View.GONE
            }

        })
        clExpandedPart?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideExpandedPart()
            }
        })

        ivQuickBall?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showExpandPart()
            }
        })

        // The drag handler. It consumes every event it sees, so a tap reaches the click listener
        // only through the explicit performClick on ACTION_UP.
        ivQuickBall?.setOnTouchListener(object : View.OnTouchListener {
            private var currentX = 0
            private var currentY = 0
            private var hasMoved = false
            private var startX = 0
            private var startY = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // A new gesture starts unmoved and shows the ball at full size. The start
                    // point uses the same offsets as ACTION_MOVE so the two can be compared
                    // directly.
                    MotionEvent.ACTION_DOWN -> {
                        log("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_DOWN")
                        hasMoved = false
                        showQuickBall()
                        // remember the initial position
                        startX = (event.rawX - v.width / 2).roundToInt()
                        startY = (event.rawY - v.height).roundToInt()
                    }
                    // Ends the gesture. It checks for an exclude drop, snaps the ball to an edge,
                    // saves the position and restarts the countdown. A gesture that never passed
                    // the slop counts as a tap.
                    MotionEvent.ACTION_UP -> {
                        log("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_UP")
                        vExclude?.visibility = View.GONE
                        // Uses currentY - v.height, the same y that ACTION_MOVE gave the window,
                        // so the test matches where the ball was drawn.
                        if (isViewOverlap(currentX, currentY - v.height)) {
                            log("isViewOverlap = true")
                            vibrate()
                            // Only a foreign app can be excluded. An empty lastPackageName,
                            // meaning no other app has been seen yet, or this app's own package
                            // leads to the "can not exclude" toast.
                            if (lastPackageName.isNotEmpty() && lastPackageName != packageName) {
                                Toast.makeText(
                                    this@FloatingWidgetService,
                                    "${packageManager.getApplicationLabel(
                                        packageManager.getApplicationInfo(
                                            lastPackageName,
                                            0
                                        )
                                    )} ${
                                        getString(R.string.was_excluded)
                                    }", Toast.LENGTH_LONG
                                ).show()
                                mSessionManager?.let {
                                    CommonFunc.addToExcludeList(it, lastPackageName)
                                }
                                // Reapplies the visibility rule at once, so the widget can
                                // disappear for the app that was just excluded.
                                updateFloatingWidgetState()
                            } else {
                                Toast.makeText(
                                    this@FloatingWidgetService,
                                    getString(R.string.can_not_exclude),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // Clears the drop point so that a later tap, which never updates
                            // currentX/currentY, cannot test this stale position against the
                            // target again.
                            currentX = 0
                            currentY = 0
                            //setting last position to middle
                            floatingWidgetParams?.let {
                                // After a drop on the target the ball returns to mid-height.
                                // floatingWidgetScreenEdges then snaps x, applies the layout and
                                // saves both values.
                                it.y = Resources.getSystem().displayMetrics.heightPixels / 2
                            }
                        }
                        floatingWidgetScreenEdges()
                        resetTimer()
                        // hasMoved is set only after the slop is exceeded, so a short jitter still
                        // counts as a tap and expands the widget.
                        if (!hasMoved) {
                            v.performClick();
                        }
                    }
                    // Follows the finger once it has moved more than a fifth of the ball's width
                    // from the start point. With a 100 px ball the slop is 20 px.
                    MotionEvent.ACTION_MOVE -> {
                        log("ivQuickBall?.setOnTouchListener : MotionEvent.ACTION_MOVE")
                        job?.cancel()
                        // The slop scales with the ball's size instead of using the system touch
                        // slop.
                        val touchSlop = v.width / 5
                        currentX = (event.rawX - v.width / 2).roundToInt()
                        currentY = (event.rawY - v.height).roundToInt()
                        // Once hasMoved is true, the slop is no longer checked for the rest of the
                        // gesture, so small moves after that still drag the ball.
                        if (hasMoved
                            || abs(abs(startX) - abs(currentX)) > touchSlop
                            || abs(abs(startY) - abs(currentY)) > touchSlop
                        ) {
                            // Builds new parameters each time with the default top-start gravity,
                            // so x and y are absolute screen coordinates.
                            // floatingWidgetScreenEdges later saves them.
                            floatingWidgetParams = getLayoutParams(
                                x = currentX,
                                y = currentY - v.height
                            );
                            // update the layout with new params
                            mWindowManager?.updateViewLayout(vFloatingWidget, floatingWidgetParams)
                            hasMoved = true
                            // The exclude target appears only during a real drag, and ACTION_UP
                            // hides it again.
                            vExclude?.visibility = View.VISIBLE
                        }
                    }
                    else -> v.onTouchEvent(event)
                }
                return true
            }
        })

        // The ids passed here are the ones that onProgressChangeListener switches on.
        analogVolume?.setOnProgressChangedListener(onProgressChangeListener, VOLUME_ANALOG_ID)
        analogBooster?.setOnProgressChangedListener(onProgressChangeListener, BOOSTER_ANALOG_ID)

        // The dismiss view is attached only while the widget is expanded, so this click fires only
        // in that state.
        vBackgroundDismiss?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideExpandedPart()
            }
        })
    }

    /**
     * Creates the overlays but does not attach them. onAccessibilityEvent adds them to the window
     * manager on its first event, and the widget stays GONE until updateFloatingWidgetState shows
     * it.
     */
    private fun setUpViews() {
        log("setUpViews")
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayWidth: Int = Resources.getSystem().displayMetrics.widthPixels
        val displayHeight: Int = Resources.getSystem().displayMetrics.heightPixels
        // The first start defaults to the right edge at half the screen height.
        // floatingWidgetParams stays null if the session manager is missing.
        val x: Int? = mSessionManager?.getInt("xbutton", displayWidth)
        val y: Int? = mSessionManager?.getInt("ybutton", displayHeight / 2)
        floatingWidgetParams = x?.let { xPos -> y?.let { yPos -> getLayoutParams(x = xPos, y = yPos) } }
        val inflater = LayoutInflater.from(this)

        // Inflated with no parent because it becomes a window's root view through
        // WindowManager.addView.
        vFloatingWidget = inflater.inflate(R.layout.layout_floating_widget, null)

        ivQuickBall = vFloatingWidget?.findViewById(R.id.iv_quick_ball)
        clExpandedPart = vFloatingWidget?.findViewById(R.id.cl_expanded_part)
        ivVolumeIndicator = vFloatingWidget?.findViewById(R.id.iv_volume_indicator)
        analogVolume = vFloatingWidget?.findViewById(R.id.analog_volume)
        tvVolume = vFloatingWidget?.findViewById(R.id.tv_volume_value)
        ivBoosterIndicator = vFloatingWidget?.findViewById(R.id.iv_booster_indicator)
        analogBooster = vFloatingWidget?.findViewById(R.id.analog_booster)
        tvBooster = vFloatingWidget?.findViewById(R.id.tv_booster_value)
        tvOpenApp = vFloatingWidget?.findViewById(R.id.tv_open_app)

        analogVolume?.setSelectedColor(ContextCompat.getColor(this, R.color.theme_blue))
        analogBooster?.setSelectedColor(ContextCompat.getColor(this, R.color.pink))

        clExpandedPart?.visibility = View.GONE

        vFloatingWidget?.visibility = View.GONE

        hideQuickBall()
        // Fills both knobs and re-applies the stored on/off flags before the widget is first
        // shown.
        updateVolBoost()

        // A bare View with no content. Added full screen by showExpandPart, it catches taps
        // outside the widget.
        vBackgroundDismiss = View(this)

        vExclude = inflater.inflate(R.layout.layout_floating_widget_exclude, null)
        vExclude?.visibility = View.GONE

        // Listeners are attached last, after every view they use has been created.
        setUpListeners()

    }

    /**
     * Expands the widget. The dismiss view and the widget are removed and added again in that
     * order, so the widget sits above the full-screen dismiss view and still receives its own
     * taps.
     */
    private fun showExpandPart() {
        log("showExpandPart")
        vBackgroundDismiss?.let { dismiss ->
            vFloatingWidget?.let { widget ->
                val isDismissAttached: Boolean = ViewCompat.isAttachedToWindow(dismiss)
                val isWidgetAttached: Boolean = ViewCompat.isAttachedToWindow(widget)
                // Each view is removed only if attached, because addView throws for a view that is
                // already in a window.
                if (isDismissAttached && mWindowManager != null) {
                    mWindowManager!!.removeView(vBackgroundDismiss)
                }
                if (isWidgetAttached && mWindowManager != null) {
                    mWindowManager!!.removeView(vFloatingWidget)
                }
                if (mWindowManager != null) {
                    mWindowManager!!.addView(
                        vBackgroundDismiss,
                        getLayoutParams(-1, -1)
                    )
                }
                if (mWindowManager != null) {
                    mWindowManager!!.addView(
                        vFloatingWidget,
                        floatingWidgetParams
                    )
                }
                // The expanded part is shown only when both views exist. The ball is still
                // enlarged and the countdown restarted in every case.
                clExpandedPart?.visibility = View.VISIBLE
            }

        }
        showQuickBall()
        resetTimer()
    }

    private fun showQuickBall() {
        ivQuickBall?.scaleX = 1.0f
        ivQuickBall?.scaleY = 1.0f
        ivQuickBall?.alpha = 1.0f
    }

    /**
     * Unbinds only while connected, because unbindService throws for a connection that is not
     * bound. It then stops the service, and any failure is logged instead of thrown.
     */
    private fun stopService() {
        try {
            if (messenger != null) {
                unbindService(this)
                messenger = null
            }
            stopService(
                Intent(
                    this,
                    SpeakerBoostService::class.java
                )
            )
        } catch (e: Exception) {
            log("stopService", e)
        }
    }

    /**
     * Switches the boost on only while volume_state is true. Otherwise it just tells the user that
     * the volume is off and leaves the flags as they are.
     */
    private fun turnBoostOn() {
        if (mSessionManager?.getBoolean("volume_state") == true) {
            updateBoostState(false)
        } else {
            Toast.makeText(applicationContext, R.string.e_volume_off, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores volume_state = true, which every caller treats as the volume being on.
     */
    private fun turnVolumeOn() {
        updateVolumeState(false)
    }

    /**
     * Moves the booster knob to match the system boost, using the +1 offset, and redraws its
     * indicator and label.
     */
    private fun updateBoost() {
        systemBoost?.let {
            analogBooster?.progress = it.updateUI() + 1
            updateBoost(analogBooster?.progress ?: 0)
        }
    }

    /**
     * Turns the dial and writes the label. Progress 0 rotates the dial to -150 degrees and
     * progress 50 to 140. The label is progress as a percentage of Constants.ANALOGUE_MAX minus 2,
     * so a full knob reads 98.
     */
    private fun updateBoost(progress: Int) {
        ivBoosterIndicator?.rotation = -150 + progress * 5.8f
        val text =
            "${resources.getString(R.string.booster)} ${((progress.toFloat() / Constants.ANALOGUE_MAX * 100).toInt() - 2)}"
        tvBooster?.text = text
    }

    /**
     * If SpeakerBoostService is running, asks it to reload the EQ or the settings, and for
     * settings also refreshes the notification. If it is not running, starts it when the boost or
     * the EQ is active and stops it otherwise.
     */
    private fun updateBoostService(isEq: Boolean = false) {
        if (isMyServiceRunning()) {
            if (messenger == null) {
                bind()
            }
            if (isEq) {
                sendMessage(SpeakerBoostService.MSG_RELOAD_EQ, 0, 0)
            } else {
                sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
                updateNotification()
            }
        } else {
            settings?.let {
                val start: Boolean = it.isBoostActive() || it.isEqActive()
                updateService(start)
            }
        }
    }

    /**
     * The stored flag is the inverse of isOn: updateBoostState(false) stores true. updateState()
     * and turnBoostOn() rely on this.
     */
    private fun updateBoostState(isOn: Boolean) {
        if (isOn) {
            mSessionManager?.putBoolean("booster_state", false)
        } else {
            mSessionManager?.putBoolean("booster_state", true)
        }
        // Rewrites the current boost level to the system and refreshes the knob, so the new flag
        // takes effect at once.
        systemBoost?.let { it.updateSystemBoost(it.updateUI()) }
        updateBoost()
        updateBoostService()
    }

    /**
     * Decides the widget's visibility. It is hidden when the "floating_widget_state" preference is
     * false or when CommonFunc.getState rejects lastPackageName against the exclude list and the
     * remote list.
     */
    private fun updateFloatingWidgetState() {
        log("updateFloatingWidgetState")
        // `!= false` also treats a missing session manager as enabled, and the preference itself
        // defaults to true.
        if (mSessionManager?.getBoolean("floating_widget_state", true) != false) {
            if (CommonFunc.getState(
                    lastPackageName,
                    installedAppsList,
                    mSessionManager?.getString("remote_config_apps_list").toString()
                )
            ) {
                // Hides the widget while this app's own window is in front, unless the event class
                // is one of the three generic view classes listed.
                if (currentPackageName == packageName
                    && currentClassName != "android.widget.ImageView"
                    && currentClassName != "android.widget.FrameLayout"
                    && currentClassName != "android.view.View"
                ) {
                    vFloatingWidget?.visibility = View.GONE
                } else {
                    vFloatingWidget?.visibility = View.VISIBLE
                }
                return
            }
        }
        vFloatingWidget?.visibility = View.GONE
    }

    /**
     * Uses this service, the shared session and the system NotificationManager. It does nothing
     * until settings has been created.
     */
    private fun updateNotification() {
        if (settings != null) {
            updateNotification(
                this,
                mSessionManager,
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager,
                settings!!
            )
        }
    }

    private fun updateNotification(
        context: Context,
        session: SharedPrefManager?,
        nm: NotificationManager,
        settings: Settings
    ) {
        // Mode 1 shows the notification only while the boost is active and otherwise cancels all
        // of this app's notifications. Mode 0 and any other value always show it.
        when (Options.getNotify(session)) {
            0 -> {
                setNotification(context, nm, settings)
            }
            1 -> {
                if (settings.isBoostActive()) {
                    setNotification(context, nm, settings)
                } else {
                    nm.cancelAll()
                }
            }
            else -> {
                setNotification(context, nm, settings)
            }
        }
    }

    /**
     * Both branches refresh the notification after starting or stopping the service, so its icon
     * and its presence follow the new state.
     */
    private fun updateService(start: Boolean) {
        if (start) {
            restartService()
            updateNotification()
        } else {
            stopService()
            updateNotification()
        }
    }

    /**
     * Writes each stored flag back unchanged. A stored true leads to the setter being called with
     * false, which stores true again, and systemVol and systemBoost are refreshed along the way.
     */
    private fun updateState() {
        if (mSessionManager != null && mSessionManager!!.getBoolean("volume_state")) {
            updateVolumeState(false)
        } else {
            updateVolumeState(true)
        }
        if (mSessionManager != null && mSessionManager!!.getBoolean("booster_state", true)) {
            updateBoostState(false)
        } else {
            updateBoostState(true)
        }
    }

    /**
     * Moves the volume knob to match the system volume, using the +1 offset, and redraws its dial
     * and label.
     */
    private fun updateVol() {
        systemVol?.let {
            analogVolume?.progress = it.updateUI() + 1
            updateVol(analogVolume?.progress ?: 0)
        }
    }

    /**
     * Uses the same dial and label formula as updateBoost(progress). For example, progress 0 shows
     * the volume label value -2.
     */
    private fun updateVol(progress: Int) {
        ivVolumeIndicator?.rotation = -150 + progress * 5.8f
        val text =
            "${resources.getString(R.string.volume)} ${((progress.toFloat() / Constants.ANALOGUE_MAX * 100).toInt() - 2)}"
        tvVolume?.text = text
    }

    /**
     * The order matters: the flags and the system state are re-applied first, then both knobs read
     * the resulting levels.
     */
    private fun updateVolBoost() {
        updateState()
        updateVol()
        updateBoost()
    }

    /**
     * Like updateBoostState, this stores the inverse of isOn. systemVol receives isOn itself.
     */
    private fun updateVolumeState(isOn: Boolean) {
        if (isOn) {
            mSessionManager?.putBoolean("volume_state", false)
        } else {
            mSessionManager?.putBoolean("volume_state", true)
        }
        systemVol?.updateState(isOn)
    }

    /**
     * A 50 ms pulse confirms a drop on the exclude target. From Android O the VibrationEffect form
     * is required, and older versions use the plain duration.
     */
    private fun vibrate() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
    }

    /**
     * Every event first makes sure both overlays are attached, because onCreate only builds them.
     * Only window-state changes that carry a source, a package and a class update the foreground
     * tracking.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        log(
            "onAccessibilityEvent : event?.source!=null = ${(event?.source != null)} " +
                    ": package name = ${event?.packageName} : className = ${event?.className} " +
                    ": eventType = ${event?.eventType}"
        )

        try {
            // The exclude target is attached hidden, anchored at the bottom centre, so
            // isViewOverlap can measure it before any drag.
            vExclude?.let {
                if (!ViewCompat.isAttachedToWindow(it) && mWindowManager != null) {
                    mWindowManager!!.addView(
                        vExclude,
                        getLayoutParams(
                            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                        )
                    )
                }
            }

            // The widget is attached with the saved parameters. It stays GONE until
            // updateFloatingWidgetState makes it visible.
            vFloatingWidget?.let {
                if (!ViewCompat.isAttachedToWindow(it) && mWindowManager != null) {
                    mWindowManager!!.addView(
                        vFloatingWidget,
                        floatingWidgetParams
                    )
                }
            }

        } catch (e: Exception) {
            log(e.message.toString())
            e.printStackTrace()
        }

        if (event?.source != null && event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            && event.packageName != null && event.className != null
        ) {
            currentPackageName = event.packageName.toString()
            currentClassName = event.className.toString()
            // The package that owns the widget is never recorded as lastPackageName, so an exclude
            // drop always targets the last other app in front.
            if (event.packageName != packageName) {
                lastPackageName = event.packageName.toString()
            }
            updateFloatingWidgetState()
        }
    }

    /**
     * Builds everything in order: helpers and preferences first, then the views that read them.
     */
    override fun onCreate() {
        log("onCreate")
        initUtils()
        setUpViews()
    }

    override fun onDestroy() {
        log("onDestroy")
        super.onDestroy()
        // Unregistered first so that no preference change can reach the listener during teardown.
        mSharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        try {
            // Each overlay is removed only if attached, and the whole teardown is wrapped so that
            // one failure is logged and does not stop the service from being destroyed.
            if (messenger != null) {
                unbindService(this)
                messenger = null
            }
            vFloatingWidget?.let {
                if (ViewCompat.isAttachedToWindow(it) && mWindowManager != null) {
                    mWindowManager!!.removeView(vFloatingWidget)
                }
            }
            vBackgroundDismiss?.let {
                if (ViewCompat.isAttachedToWindow(it) && mWindowManager != null) {
                    mWindowManager!!.removeView(vBackgroundDismiss)
                }
            }
            vExclude?.let {
                if (ViewCompat.isAttachedToWindow(it) && mWindowManager != null) {
                    mWindowManager!!.removeView(vExclude)
                }
            }
        } catch (e: Exception) {
            log(e.message.toString())
            e.printStackTrace()
        }
    }

    override fun onInterrupt() {
        log("onInterrupt")
    }

    /**
     * Handles the volume keys itself. Other keys go to the default handling. Holding a key sends
     * repeated ACTION_DOWN events, so each repeat moves the volume one more step.
     */
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        log("onKeyEvent : ${event?.keyCode}")
        // A press arrives as a key-down and a key-up; only the key-down moves the volume.
        if (event?.action == KeyEvent.ACTION_UP && (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || event.keyCode == KeyEvent.KEYCODE_VOLUME_UP)) return true
        when (event?.keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (mSessionManager != null && !mSessionManager!!.getBoolean("volume_state")) {
                    turnVolumeOn()
                }
                // Re-applies the stored states and levels before adjusting, so the knobs start
                // from the current values.
                updateVolBoost()
                // Moves the music stream one step and shows the system volume panel. The knob then
                // re-reads the new level through updateVol.
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI
                )
                // Shared flag in CommonFunc, set on every volume key press.
                CommonFunc.appStartVolLevel = true
                updateVol()
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (mSessionManager != null && !mSessionManager!!.getBoolean("volume_state")) {
                    turnVolumeOn()
                }
                updateVolBoost()
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI
                )
                CommonFunc.appStartVolLevel = true
                updateVol()
            }
            else -> return super.onKeyEvent(event)
        }
        // Volume keys are consumed here, so the system does not move the volume a second time.
        return true
    }

    /**
     * The accessibility service's own connection callback, separate from the two-argument
     * ServiceConnection overload below, which concerns SpeakerBoostService.
     */
    override fun onServiceConnected() {
        log("onServiceConnected")
        super.onServiceConnected()
    }

    /**
     * Wraps the binder of SpeakerBoostService so that sendMessage can deliver commands to it.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        log("connected")
        messenger = Messenger(service)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        log("disconnected")
        messenger = null
    }

    /**
     * Keeps the widget in step with writes from elsewhere to the "app_session" file: visibility,
     * both knob levels, and the cached exclude list.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        log("onSharedPreferenceChanged : key = $key")
        when (key) {
            "floating_widget_state" -> updateFloatingWidgetState()
            "boostVAlue" -> updateVolBoost()
            "vol_level" -> updateVolBoost()
            "exclude_list" -> {
                // Reloads the same way as initUtils, falling back to an empty list.
                installedAppsList.clear()
                installedAppsList.addAll(
                    mSessionManager?.getListObject(
                        "exclude_list",
                        InstalledApps::class.java
                    ) as? ArrayList<InstalledApps> ?: ArrayList()
                )
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind on a later bind instead of onBind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind")
        return true
    }

    /**
     * The ids that tell the two knobs apart in the shared onProgressChangeListener.
     */
    companion object {
        const val BOOSTER_ANALOG_ID = 2
        const val VOLUME_ANALOG_ID = 1
    }
}
