/*
 * An activity that shows nothing: it makes its window transparent and finishes during creation.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/** 透明な背景で起動し、すぐに終了するActivity。 */
class BlankViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The background is set before super.onCreate runs.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        finish()
    }
}
