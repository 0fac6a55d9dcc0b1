/*
 * Holds a context and URI, with a store name, login path and two parameter names shared by every
 * instance.
 */
package com.talbeza.android.sh_jojo.epub

import android.content.Context
import android.net.Uri

class StoreLoginParams(val context: Context, val uri: Uri) {

    companion object {

        var storeName: String = "store"

        var loginPath: String = "/login"
        var emailParamName: String = "email"
        var authParamName: String = "authorization_param"
    }
}
