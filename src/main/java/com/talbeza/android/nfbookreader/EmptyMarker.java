/*
 * Declares an empty final class whose instances carry no state.
 */
package com.talbeza.android.nfbookreader;

public final class EmptyMarker {}
