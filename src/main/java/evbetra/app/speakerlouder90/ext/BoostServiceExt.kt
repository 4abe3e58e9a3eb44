/*
 * Extension functions that let MainActivity start, stop and send commands to SpeakerBoostService,
 * and keep its status notification in step. updateService is the entry point. true leads to
 * restartService, which starts the service (as a foreground service from Android O) and then binds
 * to it. false leads to stopService, which unbinds and stops it; both branches then refresh the
 * notification. Commands go through the activity's messenger, which stopService clears, so
 * sendMessage sends nothing while it is null.
 */
package evbetra.app.speakerlouder90.ext

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings

fun MainActivity.bind() {
    FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "bind", "")
    // Flags 0 omit BIND_AUTO_CREATE, so this attaches only to a service that is already running or
    // being started, which is why restartService starts it before calling bind.
    bindService(
        Intent(this, SpeakerBoostService::class.java),
        this,
        0
    )
}

fun MainActivity.isMyServiceRunning(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (manager != null) {
        // From Android O, getRunningServices returns only this app's own services; the substring
        // test also matches any class name that merely contains SpeakerBoostService.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (service.service.className
                    .contains("SpeakerBoostService")
            ) {
                FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "isMyServiceRunning", "true")
                return true
            }
        }
    }

    FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "isMyServiceRunning", "false")
    return false

}

fun MainActivity.reloadSettings() {
    // Goes through sendMessage, so it is dropped while the activity holds no messenger.
    sendMessage(SpeakerBoostService.MSG_RELOAD_SETTINGS, 0, 0)
}

fun MainActivity.restartService() {
    // Before Android O the service is first unbound and stopped, so the start below creates it
    // anew; from O on it is started again without being stopped.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "restartService", "stopService")
        stopService()
    }
    log("starting service")
    try {
        val intent = Intent(this, SpeakerBoostService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "restartService", "startForegroundService")
            startForegroundService(intent)
        } else {
            FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "restartService", "startService")
            startService(intent)
        }
    } catch (e: Exception) {
        // A failed start is only logged; bind still runs afterwards and, with flags 0, attaches
        // only if a service exists.
        log("restartService", e)
    }
    bind()
}

fun MainActivity.sendMessage(what: Int, arg1: Int, arg2: Int) {
    log("message $messenger $what $arg1 $arg2")
    FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "sendMessage", "Messenger $messenger")
    // With a null messenger the safe call skips send, so the command is lost without any error.
    messenger?.send(Message.obtain(null, what, arg1, arg2))
}

private fun setNotification(
    context: Context,
    notificationManager: NotificationManager,
    settings: Settings
) {
    val notificationIntent = Intent(context, MainActivity::class.java)
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)
    // The icon reflects the boost state at the moment of this call and changes only when this runs
    // again.
    val notificationImage: Int = if (settings.isBoostActive()) {
        R.drawable.ic_equalizer_on
    } else {
        R.drawable.ic_equalizer_off
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId = setNotificationChannel(context, notificationManager)
        // setAutoCancel removes the notification when the user taps it.
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(notificationImage)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        val notification = builder.build()
        // A fixed id, so each call replaces the previous notification instead of adding one.
        notificationManager.notify(Constants.NOTIFICATION_ID, notification)
    } else {
        val builder = Notification.Builder(context)
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(notificationImage)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        val notification = builder.build()
        notificationManager.notify(Constants.NOTIFICATION_ID, notification)
    }
}

private fun setNotificationChannel(context: Context, notificationManager: NotificationManager): String {
    // The same id is used on every call; creating a channel that already exists does not reset its
    // importance, lights or vibration, and only its name and description can change.
    val channelId = "my_channel_01"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelName = "Volume booster channel"
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Volume booster loudness increasing"
        channel.enableLights(true)
        channel.lightColor = context.getColor(R.color.colorPrimary)
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(
            100,
            200,
            300,
            400,
            500,
            400,
            300,
            200,
            400
        )
        notificationManager.createNotificationChannel(channel)
    }
    return channelId
}

fun MainActivity.stopService() {
    try {
        // Unbinding only when a messenger is set avoids calling unbindService on a connection that
        // was never bound; clearing it turns later sendMessage calls into no-ops.
        if (messenger != null) {
            FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "stopService", "unbindService")
            unbindService(this)
            messenger = null
        }
        FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "stopService", "")
        val intent = Intent(this, SpeakerBoostService::class.java)
        stopService(intent)
    } catch (e: Exception) {
        log("stopService", e)
    }
}

private fun updateNotification(
    context: Context,
    sessionManager: SharedPrefManager,
    nm: NotificationManager,
    settings: Settings
) {
    // 0: always shown, 1: shown only while boost is active
    when (Options.getNotify(sessionManager)) {
        // Any value other than 1, not just 0, shows the notification.
        0 -> setNotification(context, nm, settings)
        1 -> {
            if (settings.isBoostActive()) {
                setNotification(context, nm, settings)
            } else {
                // cancelAll removes every notification of this app, not just this one.
                nm.cancelAll()
            }
        }
        else -> setNotification(context, nm, settings)
    }
}

fun MainActivity.updateNotification() {
    // Reads the activity's sessionManager and settings when called, so the notification follows
    // whatever state they hold at that moment.
    updateNotification(
        this, sessionManager, getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager,
        settings
    )
}

fun MainActivity.updateService(value: Boolean) {
    // The notification is refreshed after the start or stop, so its icon and visibility follow
    // settings.isBoostActive() rather than the value passed here.
    if (value) {
        FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "updateService", "restartService")
        restartService()
        updateNotification()
    } else {
        FirebaseUtil.checkForAppFlow(this, screenTag = screenTag, "updateService", "stopService")
        stopService()
        updateNotification()
    }
}
