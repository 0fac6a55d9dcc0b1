package com.talbeza.android.nfbookreader.epub;

/**
 * Media types the engine tells apart by name.
 */
final class MediaTypes {
    static final String SVG = "image/svg+xml";

    private MediaTypes() {}
}
