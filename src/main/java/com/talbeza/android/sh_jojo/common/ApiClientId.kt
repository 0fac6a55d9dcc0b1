/*
 * Looks up the API client ID string resource through the given context, as a static method
 * callable from Java.
 */
package com.talbeza.android.sh_jojo.common

import android.content.Context
import com.talbeza.android.sh_jojo.R

class ApiClientId {
    companion object {
        @JvmStatic
        fun getApiClientId(context: Context): String = context.getString(R.string.api_client_id)
    }
}
