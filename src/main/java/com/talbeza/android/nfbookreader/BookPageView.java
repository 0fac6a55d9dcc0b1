/*
 * Book page view that chooses between a comic view and a novel view when a book opens, then sends
 * jumps and link lookups to whichever view is active. A confirmed single tap looks up a link at
 * the touch point and follows relative references inside the book. A double tap switches between
 * scale 1 and zooming in at the tap. Scroll indicators are Config drawables wrapped in
 * FadeDrawable.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.epub.EpubPages;
import com.talbeza.android.nfbookreader.render.PageRenderer2;
import com.talbeza.android.nfbookreader.render.SheetController;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;

public class BookPageView extends PageView {

    /**
     * Declares no methods; the listener accessors only store and return it.
     */
    public static interface ExternalLinkListener extends EventListener {
    }

    /**
     * Alpha 128 of 255 makes the highlight half transparent.
     */
    public static final int HIGHLIGHT_COLOR = Color.argb(128, 255, 0X99, 0);

    private ExternalLinkListener externalLinkListener;
    // OMF機能においてスケーリング枠を示す線の色
    private static final int FRAME_COLOR = Color.rgb(255, 0x80, 0);

    public BookPageView(Context context) {
        this(context, null);
    }

    public BookPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a null Handler, the detector posts its timing messages on the calling thread's
        // Looper.
        setGestureDetector(new GestureDetector(context, new TapListener(this), null, true));
        // vsbar holds the horizontal indicator and hsbar the vertical one; each is passed to the
        // matching setter.
        Drawable vsbar = getDefaultHorizontalScrollIndicator();
        setHorizontalScrollIndicator(vsbar);
        Drawable hsbar = getDefaultVerticalScrollIndicator();
        setVerticalScrollIndicator(hsbar);
    }

    private Drawable getDefaultHorizontalScrollIndicator() {
        Resources res = getResources();
        Drawable drawable = res.getDrawable(Config.horizontalScrollIconRes);
        return new FadeDrawable(drawable);
    }

    private Drawable getDefaultVerticalScrollIndicator() {
        Resources res = getResources();
        Drawable drawable = res.getDrawable(Config.verticalScrollIconRes);
        return new FadeDrawable(drawable);
    }
    
    
    /**
     * Alias of openBook, just as findLinkAt is of getUriAt and jumpTo is of setPageReference.
     */
    public final void open(ReaderListener bookReader, String pageReference) {
        openBook(bookReader, pageReference);
    }

    public final String findLinkAt(float x, float y) {
        return getUriAt(x, y);
    }

    public final void jumpTo(String pageReference) {
        setPageReference(pageReference);
    }

    /**
     * The mode is chosen again for every book and is set before rebuildPageView; the book and its
     * starting reference then go only to the view that matches the mode.
     */
    public final void openBook(ReaderListener bookReader, String pageReference) {
        comicMode = isScrollableBook(bookReader);
        rebuildPageView();
        if(comicMode){
            comicPageView.loadBook(bookReader, pageReference);
        }else{
            novelPageView.setBook(bookReader, pageReference);
        }
    }

    // OMF機能の有効／無効を設定する
    private void setOMFEnabled(boolean enabled) {
        // Enabling fixes the minimum dynamic scale at 1, draws the frame in FRAME_COLOR and sets
        // the interpage space to 20; disabling restores Config.minDynamicScale, color 0 and space
        // 0.
        setMinDynamicScale(enabled ? 1f : Config.minDynamicScale);
        setScalingFrameColor(enabled ? FRAME_COLOR : 0);
        setInterpageSpace(enabled ? 20 : 0);
    }
    /**
     * @return 現在表示中のページのレイアウトを表す値。EPUB以外の本の場合は null
     */
    private EpubPages.PageLayout getCurrentOMFPageViewType() {
        ReaderListener book = getBook();
        // Books that are not EpubPages give null before any cast.
        if (!(book instanceof EpubPages)) return null;
        return ((EpubPages) book).layoutState.getPageLayout();
    }

    /**
     * @return ブックマークに格納するURI文字列
     */
    public String getBookmarkURI() {
        Serializable ref = getPageReference();
        // A reference that is not a String yields null.
        return (ref instanceof String) ? (String) ref : null;
    }

    /**
     * @return ブックマークに格納するURI文字列の配列
     */
    public String[] getBookmarkURIs() {
        // The array keeps the list's order and length, and a non-String reference becomes null in
        // its slot, so ["a", 3] gives ["a", null].
        List<Serializable> refs = getPageReferenceList();
        int numRefs = refs.size();
        String[] uris = new String[numRefs];
        for (int i = 0; i < numRefs; i++) {
            Serializable ref = refs.get(i);
            uris[i] = (ref instanceof String) ? (String) ref : null;
        }
        return uris;
    }

    // 状態に応じて、すぐに表示するか、保留するか、読み込みを要求する
    public final void setPageReference(String pageReference) {
        // Both branches follow one rule. Once the book is loaded, or while a reference is being
        // resolved, the reference is resolved and shown now. While LOADING only the latest
        // reference is kept, so a newer call overwrites it, and it is resolved when pagination
        // ends. Before any load, a load of the reference is requested.
        if(comicMode){
            // Comic mode follows the SheetController's loadStatus; when comicPageView is null the
            // call does nothing.
            if(comicPageView != null){
                SheetController controller = comicPageView.pageController;
                switch (controller.loadStatus) {
                    case SheetController.LoadStatus.LOADED:
                    case SheetController.LoadStatus.RESOLVING:
                        controller.resolve(pageReference);
                        break;
                    case SheetController.LoadStatus.LOADING:
                        controller.target = pageReference;
                        break;
                    default:
                        controller.load(pageReference);
                        break;
                }
            }
        }else if(novelPageView != null){
            PageRenderer2 renderer = novelPageView.pageModel;
            // In novel mode, IDLE plays the part that LOADED plays for comics.
            switch (renderer.state) {
                case PageRenderer2.State.IDLE:
                case PageRenderer2.State.RESOLVING:
                    renderer.resolveReference(pageReference);
                    break;
                case PageRenderer2.State.LOADING:
                    renderer.target = pageReference;
                    break;
                default:
                    renderer.startLoad(pageReference);
                    break;
            }
        }
    }
    
    /**
     * Asks the active view for a TaggedValue at the point; its text wins over String data, and
     * anything else gives null.
     */
    public final String getUriAt(float x, float y) {
        TaggedValue tv = null;
        if(comicMode){
            if(comicPageView != null)tv = comicPageView.hitTest(x, y);
        }else{
            if(novelPageView != null)tv = novelPageView.getContentAt(x, y);
        }
        if (tv != null) {
            if (tv.text != null) return tv.text;
            else if (tv.data instanceof String)
                return (String) tv.data;
        }
        return null;
    }
    
    public static final class TapListener extends GestureDetector.SimpleOnGestureListener {
        protected final BookPageView view;

        public TapListener(BookPageView view) {
            // Rejecting null here lets the gesture callbacks use view without checks.
            if (view == null) throw new NullPointerException();
            this.view = view;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only once the tap is known not to start a double tap; with no link it returns
            // false, so the event stays unconsumed.
            String uri = view.getUriAt(e.getX(), e.getY());
            if (uri == null) return false;

            Uri parsedUri = Uri.parse(uri);
            // Only relative URIs are treated as in-book page references; an absolute URI, which
            // has a scheme, never reaches setPageReference, yet the tap still counts as consumed.
            if (parsedUri.isAbsolute()) {
                ExternalLinkListener listener = view.getExternalLinkListener();
                if (listener != null) {
                }
            } else {
                view.setPageReference(uri);
            }
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            // A scale of exactly 1 zooms in at the tap point, and any other scale, say 1.5, goes
            // back to 1.
            float current = view.getScale();
            if(current == 1f){
                view.zoomTo(new PointF(e.getX(), e.getY()));
            }else{
                view.setScale(1f);
            }
            return true;
        }

    }

    /**
     * 外部リンクがタップされたときのリスナを返す
     * @return 登録されているリスナ
     */
    public ExternalLinkListener getExternalLinkListener() {
        return externalLinkListener;
    }

    /**
     * 外部リンクがタップされたときのリスナを設定します。
     * @param externalLinkListener 設定するリスナクラス
     */
    public void setExternalLinkListener(ExternalLinkListener externalLinkListener) {
        this.externalLinkListener = externalLinkListener;
    }

}
