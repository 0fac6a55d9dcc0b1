package com.talbeza.android.sh_jojo.common;

/**
 * The save locations a device offers: the current one, and the default one when there is one.
 */
public interface SaveLocationProvider {
    SaveLocation getCurrentSaveLocation();

    SaveLocation getDefaultSaveLocation();
}
