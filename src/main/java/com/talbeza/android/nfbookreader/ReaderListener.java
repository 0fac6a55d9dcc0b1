/*
 * Abstract base for objects that receive reader events. Subclasses must implement loadContent,
 * isLoaded and handleTap, and they override only the notification hooks they need, since the
 * default hooks do nothing. Because the class implements Closeable without defining close, every
 * concrete subclass must supply it. The protected fields label, description and subtitle are left
 * for subclasses to fill.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nfbookreader.render.ViewerModel;

import java.io.Closeable;
import java.io.Serializable;

// リーダーからの通知を受ける基底クラス。通知メソッドの既定の実装は何もしない。
public abstract class ReaderListener implements Closeable {
    protected String label;
    protected String description;
    protected String subtitle;
    /**
     * Takes a MessageFuture whose payload must be Serializable and whose result type is left open,
     * and returns a ViewerModel.
     */
    public abstract ViewerModel loadContent(MessageFuture<Serializable, ?> renderScheduler);
    public abstract boolean isLoaded();
    public void onTextChanged(String text) {}
    public void onDrawableChanged(Drawable drawable) {}
    public void onIndexChanged(int number) {}
    public void onPositionChanged(int count) {}
    public void onSettingsChanged(StringCallback callback) {}
    public void onQueryChanged(String text) {}
    public void onStateChanged(ReaderState state) {}
    public void onReset() {}
    public void onEntrySelected(PreviewSource source) {}
    public void setScrollDirection(PageView.ScrollDirection dir) {}
    public void setAnimationType(PageView.AnimationType anim) {}
    public void setAdvertisementManager(AdvertisementManager ads) {}
    public void onRequestCallback(Request2.RequestCallback callback) {}
    public void onBookmarkSelected(RecordInfo bookmark) {}
    public void onRequestUpdated(Request2 request) {}
    public void onEnabledChanged(boolean newValue) {}
    public void onLayoutChanged(PageEventListener listener) {}
    public void onProgressChanged(int progress) {}

    /**
     * Subclasses decide whether a tap at view coordinates x, y was handled and report it through
     * the boolean result.
     */
    public abstract boolean handleTap(int x, int y);
}
