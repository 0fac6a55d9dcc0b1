/*
 * Starts the store web view screen and then finishes itself, so it never stays on the back stack.
 */
package com.talbeza.android.sh_jojo.common.activity

import android.content.Intent
import android.os.Bundle
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity

class LauncherActivity : GenericPublusApplicationActivity() {
    /**
     * Every call throws, so nothing may ask this activity for a screen label.
     */
    override fun getLabel(): String = throw RuntimeException ("LauncherActivity should not track screen log.")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val storeIntent = Intent (this , StoreWebViewActivity ::class.java)
        startActivity (storeIntent )
        finish ()
    }
}
