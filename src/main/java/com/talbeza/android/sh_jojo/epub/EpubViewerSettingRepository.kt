/*
 * Declares the viewer's stored font face and font size, with the string form of each face and the
 * bounds and default for the size.
 */
package com.talbeza.android.sh_jojo.epub

interface EpubViewerSettingRepository {

    /** フォントフェイス */
    var fontFace: FontFace

    /** フォントサイズ */
    var fontSize: Float

    /**
     * フォントフェイス
     * @param rawValue 文字列
     */
    enum class FontFace (val rawValue: String) {
        /** デフォルト */
        SYSTEM_DEFAULT("default"),
        /** セリフ体 */
        SERIF("serif"),
        /** サンセリフ体 */
        SANS_SERIF("sans_serif");

        /**
         * 文字列よりフォントフェイス生成
         * 一致するものがなければ[SYSTEM_DEFAULT]
         * @param rawValue 文字列
         * @return [FontFace]
         */
        companion object {
            fun fromRawValue(rawValue: String?): FontFace {
                // Entries are compared in declaration order. A null rawValue matches none of them,
                // because every entry's rawValue is non-null, so it also yields SYSTEM_DEFAULT.
                return FontFace.values().firstOrNull { it.rawValue == rawValue } ?: SYSTEM_DEFAULT
            }
        }
    }

    /** フォントサイズの範囲と既定値 */
    companion object {
        /**
         * These bounds exist only as constants; the fontSize property itself does not clamp to
         * 70..140.
         */
        const val MIN_SIZE = 70F
        const val MAX_SIZE = 140F
        const val DEFAULT_SIZE = 120F
    }

}
