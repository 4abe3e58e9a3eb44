package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

/**
 * Granting this listener notification access lets the app reach other apps' media sessions
 * (MediaSessionManager.getActiveSessions).
 */
class NotificationListener : NotificationListenerService()
