package com.talbeza.android.sh_jojo.common;

/**
 * Keeps the chosen save location type.
 */
public interface SaveLocationTypeHolder {
    SaveLocationType getType();

    void setType(SaveLocationType type);
}
