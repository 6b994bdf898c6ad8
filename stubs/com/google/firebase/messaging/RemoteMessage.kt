// Stand-in for Firebase Cloud Messaging (no push service here).
package com.google.firebase.messaging

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
