/*
 * Runs a foreground service that applies the shared audio Settings and lets bound clients ask it
 * to reload them. onCreate fills the companion-level sessionManager and settings, posts the
 * notification, then applies either the boost or the equalizer state. Bound clients send
 * MSG_RELOAD_SETTINGS or MSG_RELOAD_EQ through the Messenger, and IncomingHandler turns each into
 * a reload from preferences followed by an update. onDestroy reloads, then tears down the
 * equalizer before leaving the foreground.
 */
package evbetra.app.speakerlouder90.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings

class SpeakerBoostService : Service() {
    /**
     * Handler() with no Looper binds to the Looper of the thread constructing the service, so
     * messages are handled on that thread.
     */
    private val messenger: Messenger = Messenger(IncomingHandler())

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    override fun onCreate() {
        log("onCreate")
        initUtils()
        startServiceContent()
    }

    override fun onDestroy() {
        FirebaseUtil.checkForAppFlow(this, screenTag, "onDestroy", "1")
        // Settings are reloaded from preferences before destroyEqualizer, so teardown runs against
        // the latest stored values.
        settings.load(sessionManager)
        log("disabling equalizer")
        settings.destroyEqualizer()
        log("Destroying service")
        // Passing true also removes the notification posted in startServiceContent.
        stopForeground(true)
        FirebaseUtil.checkForAppFlow(this, screenTag, "onDestroy", "2")
        super.onDestroy()
    }

    private fun initUtils() {
        log("initUtils")
        // These fields live in the companion object, so every service instance and IncomingHandler
        // share them; a message handled before this runs would throw
        // UninitializedPropertyAccessException.
        sessionManager = SharedPrefManager.getInstance(this, "app_session")
        settings = Settings.getInstance()
        settings.createSettings(true)
        settings.load(sessionManager)
    }

    private fun log(msg: String, e: Throwable? = null) {
        // Writes at error level for every message and mirrors it into the Crashlytics breadcrumb
        // log with an "E/" prefix.
        Log.e(screenTag, msg, e)
        FirebaseCrashlytics.getInstance().log("E/$screenTag: $msg")
    }

    private fun setNotificationChannel(): String {
        // Create channel for oreo
        val name: CharSequence = "Volume booster channel"
        val id = "my_channel_01"
        // The channel is created only on API 26+, yet the id is returned on every version; the
        // sole caller is already inside the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Low importance keeps the persistent notification silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = "Volume booster loudness increasing"
            mChannel.enableLights(true)
            mChannel.lightColor = getColor(R.color.colorPrimary)
            mChannel.enableVibration(true)
            mChannel.vibrationPattern =
                longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            mNotificationManager.createNotificationChannel(mChannel)
        }
        return id
    }

    private fun startServiceContent() {
        log("startServiceContent")
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        // A failure to go foreground is logged and swallowed, so the settings below are still
        // applied.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = setNotificationChannel()
                val notification = Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build()
                // startForeground needs a non-zero id; both branches use NOTIFICATION_ID, so there is only one
                // notification.
                startForeground(Constants.NOTIFICATION_ID, notification)
            } else {
                val notification = Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_equalizer_on)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build()
                startForeground(Constants.NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            log("ex--", e)
        }
        // Exactly one path runs: boost when active, otherwise only the equalizer state is
        // refreshed.
        if (settings.isBoostActive()) {
            settings.updateBoost()
        } else {
            settings.updateEqualizerState()
        }
    }

    companion object {
        private const val screenTag = "SpeakerBoostService"
        const val MSG_RELOAD_SETTINGS = 2
        const val MSG_RELOAD_EQ = 3
        private lateinit var sessionManager: SharedPrefManager
        private lateinit var settings: Settings

        class IncomingHandler : Handler() {
            override fun handleMessage(m: Message) {
                // hashCode() in the tag tells handler instances apart, since each service instance
                // builds its own.
                Log.e("$screenTag ${hashCode()}", "Message: " + m.what)
                when (m.what) {
                    // Reapplies through updateBoost without checking isBoostActive, unlike
                    // startServiceContent.
                    MSG_RELOAD_SETTINGS -> {
                        FirebaseUtil.checkForAppFlow(
                            sessionManager.context,
                            screenTag,
                            "Message",
                            "2"
                        )
                        settings.load(sessionManager)
                        settings.updateBoost()
                    }
                    MSG_RELOAD_EQ -> {
                        FirebaseUtil.checkForAppFlow(
                            sessionManager.context,
                            screenTag,
                            "Message",
                            "3"
                        )
                        settings.loadEq(sessionManager)
                        settings.updateEq()
                    }
                    else -> super.handleMessage(m)
                }
            }
        }
    }
}
