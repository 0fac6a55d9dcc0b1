// Stand-in for the reader's forked WebKit (com.talbeza.android.nflifebrowser.webkit), which is not
// published: a view holding a plain android.webkit.WebView, with the fork's members the reader calls.
// Scripts, loads, finds and drawing go to the plain WebView. The fork's own engine parts are not
// here: its paged layout (the page settings are kept, the page is laid out in one column), its
// native text selection (no word is ever selected) and its content descrambling (the scramble key
// and listener are kept and descramble nothing).
package com.talbeza.android.nflifebrowser.webkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebView extends FrameLayout {
    public enum ExtrasType { NONE, FIND, SELECTION }

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    public interface SelectionHandlesCallback {
        boolean onHitTestSelectionStart(float x, float y);
        boolean onHitTestSelectionEnd(float x, float y);
        void onHandlePositionChanged(Rect start, Rect end);
    }

    /** Called by the fork for each scrambled file it reads. */
    public interface FileScrambleListener {
    }

    public static class BookmarkData {
        public final int nodeIndex;
        public final int offset;
        public final String caption;

        public BookmarkData(int nodeIndex, int offset, String caption) {
            this.nodeIndex = nodeIndex;
            this.offset = offset;
            this.caption = caption;
        }
    }

    public static class ViewportData {
        public final int width;
        public final int height;
        public final int initialScale;
        public final int minimumScale;
        public final int maximumScale;
        public final boolean userScalable;
        public final int densityDpi;

        public ViewportData(int width, int height, int initialScale, int minimumScale, int maximumScale,
                            boolean userScalable, int densityDpi) {
            this.width = width;
            this.height = height;
            this.initialScale = initialScale;
            this.minimumScale = minimumScale;
            this.maximumScale = maximumScale;
            this.userScalable = userScalable;
            this.densityDpi = densityDpi;
        }
    }

    private static String currentFontSet;

    private final android.webkit.WebView web;
    private final WebSettings settings;
    private int jpegScrambleKey;
    private FileScrambleListener fileScrambleListener;
    private boolean enableSlop = true;
    private boolean findIsUp;
    private int findIndex;
    private int selectionHighlightColor;
    private SelectionHandlesCallback selectionHandlesCallback;

    public WebView(Context context) {
        super(context);
        web = new android.webkit.WebView(context);
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new WebSettings(web.getSettings());
    }

    static WebView of(android.webkit.WebView view) {
        return (WebView) view.getParent();
    }

    /** The plain WebView this stand-in hands on to. */
    public android.webkit.WebView getWebView() {
        return web;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        web.setWebViewClient(client != null ? client : new android.webkit.WebViewClient());
    }

    public void setWebChromeClient(WebChromeClient client) {
        web.setWebChromeClient(client);
    }

    @SuppressWarnings("deprecation")
    public void setPictureListener(final PictureListener listener) {
        web.setPictureListener(listener == null ? null : new android.webkit.WebView.PictureListener() {
            @Override
            public void onNewPicture(android.webkit.WebView view, Picture picture) {
                listener.onNewPicture(WebView.this, picture);
            }
        });
    }

    public void setSelectionHandlesCallback(SelectionHandlesCallback callback) {
        selectionHandlesCallback = callback;
    }

    public void loadUrl(String url) {
        web.loadUrl(url);
    }

    public String getTitle() {
        return web.getTitle();
    }

    /**
     * Runs a script in the page; the result (a string as it is, anything else as JSON text, null for
     * null or undefined) is sent as the message's obj.
     */
    public void runJavaScript(String script, final Message onResult) {
        web.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (onResult != null) {
                    onResult.obj = toResult(value);
                    onResult.sendToTarget();
                }
            }
        });
    }

    static String toResult(String json) {
        if (json == null || json.equals("null") || json.equals("undefined")) {
            return null;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            return value instanceof String ? (String) value : json;
        } catch (JSONException e) {
            return json;
        }
    }

    /** Sends the message after the messages already queued on its handler. */
    public void sendAfterPendingInternalMessages(Message message) {
        message.sendToTarget();
    }

    public void setJpegScrambleKey(int key) {
        jpegScrambleKey = key;
    }

    public void setFileScrambleListener(FileScrambleListener listener) {
        fileScrambleListener = listener;
    }

    public void setCurrentFontSet(String fontSet) {
        currentFontSet = fontSet;
    }

    public void setEnableSlop(boolean enable) {
        enableSlop = enable;
    }

    public int getNavSlop() {
        return enableSlop ? android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop() : 0;
    }

    @SuppressWarnings("deprecation")
    public float getScale() {
        return web.getScale();
    }

    /** The plain WebView has no scroll animation of its own to stop. */
    public void abortAnimation() {
    }

    /** The plain WebView lays every document out horizontally. */
    public boolean isHorizontalDocument() {
        return true;
    }

    public int getContentBackgroundColor() {
        return Color.WHITE;
    }

    public Rect getDocumentRect() {
        int height = Math.max(getHeight(), (int) (web.getContentHeight() * getScale()));
        return new Rect(-getScrollX(), -getScrollY(), getWidth() - getScrollX(), height - getScrollY());
    }

    public ViewportData getViewportData() {
        int scale = Math.round(getScale());
        return new ViewportData(getWidth(), getHeight(), scale, scale, scale, false,
                getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        web.scrollTo(x, y);
    }

    /** The page's text has no synchronous reader in the plain WebView: the text is its title. */
    public String getAllText(Rect rect) {
        String title = web.getTitle();
        return title != null ? title : "";
    }

    public void setFindIsUp(boolean isUp) {
        findIsUp = isUp;
        if (!isUp) {
            web.clearMatches();
        }
    }

    @SuppressWarnings("deprecation")
    public int findAll(String query, String delims) {
        findIndex = 0;
        return findIsUp ? web.findAll(query) : 0;
    }

    /** The plain WebView does not tell where its matches lie. */
    public Rect getMatchRect(int index) {
        return new Rect();
    }

    public int findIndex() {
        return findIndex;
    }

    public void findNext(boolean forward) {
        web.findNext(forward);
        findIndex += forward ? 1 : -1;
    }

    public void drawPageWithExtras(Canvas canvas, float scale, boolean drawBackground, ExtrasType extras) {
        int save = canvas.save();
        canvas.scale(scale, scale);
        if (drawBackground) {
            canvas.drawColor(getContentBackgroundColor());
        }
        web.draw(canvas);
        canvas.restoreToCount(save);
    }

    public boolean selectDialogIsUp() {
        return false;
    }

    /** The rect of the element the fragment names, as obj: a Rect, or null. */
    public void getFragmentPosition(String href, Message onResult) {
        int hash = href.indexOf('#');
        String id = hash < 0 ? "" : href.substring(hash + 1);
        runScript("var e=document.getElementById(" + JSONObject.quote(id) + ");"
                + "if(!e)return null;var r=e.getBoundingClientRect();"
                + "return JSON.stringify({left:r.left,top:r.top,right:r.right,bottom:r.bottom});",
                new Converter() {
                    @Override
                    Object convert(String result) throws JSONException {
                        JSONObject o = new JSONObject(result);
                        return new Rect(o.getInt("left"), o.getInt("top"), o.getInt("right"), o.getInt("bottom"));
                    }
                }, onResult);
    }

    public void requestBookmarkData(Rect rect, Message onResult) {
        runScript("var e=document.elementFromPoint(" + rect.left + "," + rect.top + ");"
                + "if(!e)return null;var n=0,w=document.createTreeWalker(document.body,1);"
                + "while(w.nextNode()){n++;if(w.currentNode===e)break;}"
                + "return JSON.stringify({nodeIndex:n,caption:(e.textContent||'').substring(0,100)});",
                new Converter() {
                    @Override
                    Object convert(String result) throws JSONException {
                        JSONObject o = new JSONObject(result);
                        return new BookmarkData(o.getInt("nodeIndex"), 0, o.optString("caption", null));
                    }
                }, onResult);
    }

    public void requestBookmarkPoint(int nodeIndex, int offset, Message onResult) {
        runScript("var n=0,w=document.createTreeWalker(document.body,1);"
                + "while(w.nextNode()){if(++n===" + nodeIndex + "){var r=w.currentNode.getBoundingClientRect();"
                + "return JSON.stringify({left:r.left,top:r.top});}}return null;",
                new Converter() {
                    @Override
                    Object convert(String result) throws JSONException {
                        JSONObject o = new JSONObject(result);
                        return new Point(o.getInt("left"), o.getInt("top"));
                    }
                }, onResult);
    }

    public void requestAnchorHref(int x, int y, Message onResult) {
        runScript(atPoint(x, y) + "while(e&&e.tagName!=='A')e=e.parentElement;"
                + "return e?e.getAttribute('href'):null;", null, onResult);
    }

    public void requestImageSource(int x, int y, Message onResult) {
        runScript(atPoint(x, y) + "return e&&(e.tagName==='IMG'||e.tagName==='image')?"
                + "(e.getAttribute('src')||e.getAttribute('xlink:href')):null;", null, onResult);
    }

    public void requestClassAttrOfSpan(int x, int y, Message onResult) {
        runScript(atPoint(x, y) + "while(e&&e.tagName!=='SPAN')e=e.parentElement;"
                + "return e?e.className:null;", null, onResult);
    }

    /** The client rects of the link at the point, as obj: a Rect[], or null. */
    public void requestAnchorRects(int x, int y, Message onResult) {
        runScript(atPoint(x, y) + "while(e&&e.tagName!=='A')e=e.parentElement;if(!e)return null;"
                + "var a=[],l=e.getClientRects();for(var i=0;i<l.length;i++)"
                + "a.push([l[i].left,l[i].top,l[i].right,l[i].bottom]);return JSON.stringify(a);",
                new Converter() {
                    @Override
                    Object convert(String result) throws JSONException {
                        JSONArray array = new JSONArray(result);
                        Rect[] rects = new Rect[array.length()];
                        for (int i = 0; i < rects.length; i++) {
                            JSONArray r = array.getJSONArray(i);
                            rects[i] = new Rect(r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3));
                        }
                        return rects;
                    }
                }, onResult);
    }

    private static String atPoint(int x, int y) {
        return "var e=document.elementFromPoint(" + x + "," + y + ");";
    }

    private abstract static class Converter {
        abstract Object convert(String result) throws JSONException;
    }

    private void runScript(String body, final Converter converter, final Message onResult) {
        web.evaluateJavascript("(function(){" + body + "})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Object result = toResult(value);
                if (result != null && converter != null) {
                    try {
                        result = converter.convert((String) result);
                    } catch (JSONException e) {
                        result = null;
                    }
                }
                onResult.obj = result;
                onResult.sendToTarget();
            }
        });
    }

    /** Select mode belongs to the fork's native selection engine. */
    public boolean isInSelectMode() {
        return false;
    }

    public boolean wordSelection(int x, int y) {
        return false;
    }

    public void selectionDone() {
        web.clearFocus();
    }

    public void sendSelectionRange() {
    }

    public Pair<Rect, Rect> getSelectionHandlePositions() {
        return null;
    }

    public void setSelectionHighlightColor(int color) {
        selectionHighlightColor = color;
    }

    public void pauseAudio() {
        web.evaluateJavascript("(function(){var m=document.querySelectorAll('audio,video');"
                + "for(var i=0;i<m.length;i++)m[i].pause();})()", null);
    }
}
