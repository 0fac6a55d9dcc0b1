package com.talbeza.android.sh_jojo.common;

/**
 * A screen with the name it is logged under in analytics.
 */
public interface Labeled {
    String getLabel();
}
