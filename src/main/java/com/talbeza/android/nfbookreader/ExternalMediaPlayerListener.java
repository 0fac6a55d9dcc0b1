/*
 * A callback interface with three notifications: a content id resolved or failed for a URI, and
 * onPageSelected with two ints.
 */
package com.talbeza.android.nfbookreader;

import android.net.Uri;

import java.util.EventListener;

/**
 * 外部メディアプレーヤーで再生する音声・動画についての通知を受け取るリスナです。
 */
public interface ExternalMediaPlayerListener extends EventListener {
    void onContentResolved(int id, Uri uri);

    void onContentFailed(int id, Uri uri);

    void onPageSelected(int a, int b);
}
