/*
 * Names each content file format together with its string form, and sorts the formats by layout
 * into fixed, reflowable, OMF and pre-rendered JPEG groups. Each flag is decided by membership in
 * a companion list, so one format can be in more than one group; for example,
 * EPUB_JPEG_FIXED_LAYOUT is both fixed and pre-rendered.
 */
package com.talbeza.android.ebook.common

enum class ContentFileFormat(val contentFileFormatString: String) {
    EPUB_JPEG_FIXED_LAYOUT("epub_jpeg_fixedlayout"),
    EPUB_FIXED_LAYOUT("epub_fixedlayout"),
    EPUB_JPEG_OMF("epub_jpeg_omf"),
    EPUB_OMF("epub_omf"),
    EPUB("epub");

    /**
     * For example, EPUB_OMF is neither fixed nor reflowable; only isOMF is true for it.
     */
    val isFixed: Boolean
        get() = fixedLayoutFormats.contains(this)

    val isReflowable: Boolean
        get() = reflowableLayoutFormats.contains(this)

    val isOMF: Boolean
        get() = omfFileFormats.contains(this)

    val isPreRendered: Boolean
        get() = preRenderedFormats.contains(this)

    companion object {
        @JvmStatic val fixedLayoutFormats = listOf(EPUB_JPEG_FIXED_LAYOUT, EPUB_FIXED_LAYOUT)
        @JvmStatic val reflowableLayoutFormats = listOf(EPUB)
        @JvmStatic val omfFileFormats = listOf(EPUB_JPEG_OMF, EPUB_OMF)
        private val preRenderedFormats = listOf(EPUB_JPEG_FIXED_LAYOUT, EPUB_JPEG_OMF)
    }
}
