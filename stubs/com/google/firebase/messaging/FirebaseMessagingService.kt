// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging): a plain Service
// to which the push service, or a test, hands a RemoteMessage.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
