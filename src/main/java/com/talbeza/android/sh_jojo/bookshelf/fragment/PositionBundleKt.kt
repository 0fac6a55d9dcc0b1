/*
 * Marks the given adapter positions as selected by passing restoreSelectionStates a bundle of
 * positions with state true.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.os.Bundle
import com.bignerdranch.android.multiselector.MultiSelector

fun MultiSelector.putPositions(positions: List<Int>) {
    val bundle = Bundle()
    bundle.putIntegerArrayList("position", ArrayList(positions))
    bundle.putBoolean("state", true)
    restoreSelectionStates(bundle)
}
