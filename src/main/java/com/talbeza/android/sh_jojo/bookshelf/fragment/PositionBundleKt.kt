package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.os.Bundle
import com.belvitro.view.state.ViewCallback

/**
 * Sends the positions under "position" with "state" always true. The list is copied into an
 * ArrayList.
 */
fun ViewCallback.putPositions(positions: List<Int>) {
    val bundle = Bundle()
    bundle.putIntegerArrayList("position", ArrayList(positions))
    bundle.putBoolean("state", true)
    putBundle(bundle)
}
