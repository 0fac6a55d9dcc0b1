package com.talbeza.android.sh_jojo.epub

/**
 * ページフラグフィルタ関数クラス
 */
internal object PageFlagFilter : (Int) -> Boolean {

    /**
     * フラグ0x480のいずれかのビットが立っているかを判定します。
     * @param pageFlag ページのフラグ
     * @return true=いずれかのビットが立っている
     */
    internal fun isFlagSet(pageFlag: Int): Boolean {
        // True if either bit 0x400 or 0x080 is set, e.g. 0x080 gives true and 0x001 gives false.
        return (pageFlag and 0x480) != 0
    }

    /**
     * フラグ0x480のいずれかのビットが立っているかを判定します。
     * @param p1 ページのフラグ
     * @return true=いずれかのビットが立っている
     */
    override fun invoke(p1: Int): Boolean {
        return isFlagSet(p1)
    }
}
