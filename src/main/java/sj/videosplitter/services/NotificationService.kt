package sj.videosplitter.services

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import sj.videosplitter.R

class NotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // On receiveing any push notificaiton from firebase, This callback will be called and it will add the
        // notification into notification tray; a data-only message has no notification to add
        remoteMessage.notification?.let { showNotification(it.title, it.body) }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    // Adding Notification to NotificationTray
    fun showNotification(title: String?, message: String?){
        val channelId = "VideoSplitterNotifications"
        // The channel is created by StartApplicationActivity when the app starts; on Android O and
        // later a notification on a missing channel is not shown.
        val builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.noti_icon)
            .setAutoCancel(true)
            .setContentText(message)

        val notificationManager = NotificationManagerCompat.from(this)
        // A fixed id means each new message replaces the previous one in the tray instead of
        // stacking.
        notificationManager.notify(999, builder.build())
    }
}
