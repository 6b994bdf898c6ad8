// Stand-in for Firebase Cloud Messaging (no push service here).
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    var isAutoInitEnabled = false
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
