package com.talbeza.android.sh_jojo.common

import android.os.Bundle
import android.support.v7.preference.PreferenceManager
import com.talbeza.android.sh_jojo.R
import com.solvania.pusher.Pusher
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PublusMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Push data is dropped entirely while the sync preference is off. The preference counts as
        // on if it was never set.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_sync), true)){
            val remoteData = remoteMessage.data
            // Every data entry is copied as a string. Pusher shows a notification for the bundle
            // when it holds a push_id; the opening is recorded when that notification is tapped.
            val bundle = Bundle(remoteData.size)

            for ((key, value) in remoteData) {
                bundle.putString(key, value)
            }

            Pusher.handlePushMessage(bundle)
        }
    }
}
