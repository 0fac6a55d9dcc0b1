package com.talbeza.android.nfbookreader;

import android.net.Uri;

/** ページ・コンテンツに関するイベントの通知を受けるインターフェース。 */

public interface PageEventListener {
    /** ページに関する2つの値とともに呼ばれる。 */
    @SuppressWarnings("javadoc")
    void onPageSelected(int layoutOffset, int layoutCount);
    
    /** コンテンツ解決が完了した時に呼ばれる。 */
    @SuppressWarnings("javadoc")
    void onContentResolved(int spinePosition, Uri content);
    
    /** コンテンツ解決が失敗した時に呼ばれる。 */
    @SuppressWarnings("javadoc")
    void onContentFailed(int spinePosition, Uri content);
}
