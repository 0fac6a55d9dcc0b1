/*
 * Loads the reader's bundled JavaScript files into a web view through ScriptBridge, and runs later
 * scripts only once that loading has finished. loadScripts evaluates the files once and caches a
 * single future, tied to the completion message passed with bookmark.js. evaluate chains every
 * later script onto that future on the main thread executor and returns the script's result as a
 * string future. The static factories turn string results from the page into Rect, Point or
 * bookmark data, or forward selections to contentListener, and give null when the JSON is missing
 * or malformed.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.util.HandlerFuture;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.util.RethrowingCallback;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.base.Function;
import com.talbeza.guava.io.CharStreams;
import com.talbeza.guava.io.InputSupplier;
import com.talbeza.guava.util.concurrent.AsyncFunction;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// JavaScript の読み込みとEPUBスクリプトの実行が主な役割
final class ScriptLoader {

    final ScriptBridge jsBridge;
    final AssetManager assets; // JavaScriptファイルの読み込みに使う
    private ListenableFuture<?> initFuture = null;

    /**
     * Set by the owner after construction; the callbacks below read contentListener each time they
     * run, so it may change later or stay null.
     */
    StringCallback contentListener = null;
    MotionEventListener tapListener = null;
    Request2.RequestCallback eventHandler = null;
    PageEventListener navigator = null;

    public ScriptLoader(AssetManager assets, ScriptBridge jsBridge) {
        this.assets = assets;
        this.jsBridge = jsBridge;
    }

    public final ListenableFuture<?> loadScripts() {
        // Repeated calls return the same future, so the assets are read and evaluated only once
        // per loader.
        if (initFuture != null) {
            return initFuture;
        }

        final HandlerFuture<Object> future = new HandlerFuture<Object>();
        // Must be assigned before the evaluations below. The evaluate call at the end calls
        // loadScripts again, and this makes it get this future instead of reloading.
        initFuture = future;

        jsBridge.evaluate(readAsset("acs.js"), null);
        jsBridge.evaluate(readAsset("external.js"), null);
        jsBridge.evaluate(readAsset("epub_cfi.js"), null);
        jsBridge.evaluate(readAsset("acs_epub_cfi.js"), null);
        jsBridge.evaluate(readAsset("selection.js"), null);
        // Only bookmark.js gets a completion message, so the shared future is tied to that
        // evaluation and not to the files after it.
        jsBridge.evaluate(readAsset("bookmark.js"), future.handler.obtainMessage());
        jsBridge.evaluate(readAsset("acs_message.js"), null);
        jsBridge.evaluate(readAsset("player.js"), null);
        // Goes through evaluate, so postReady runs only after initFuture completes.
        evaluate("_ACS.postReady()");

        return initFuture;
    }

    /**
     * Reads nfbr/ plus the asset name from the app assets as UTF-8 text; any IOException is
     * rethrown unchecked.
     */
    private String readAsset(final String asset) {
        try {
            return CharStreams.toString(new InputSupplier<InputStreamReader>() {
                @Override
                public InputStreamReader getInput() throws IOException {
                    InputStream in = assets.open("nfbr/" + asset);
                    return new InputStreamReader(in, "UTF-8");
                }
            });
        }
        catch (final IOException e) {
            throw new RuntimeException("unexpected", e);
        }
    }

    /**
     * The script runs only after the loadScripts future completes. The returned future completes
     * with the result string reported through its completion message, and the continuation runs on
     * the current main thread executor.
     */
    final ListenableFuture<String> evaluate(final String script) {
        return Futures.transform(loadScripts(), new AsyncFunction<Object,String>() {
            @Override public ListenableFuture<String> apply(Object result) {
                final HandlerFuture<String> future = new HandlerFuture<String>();
                jsBridge.evaluate(script, future.handler.obtainMessage());
                return future;
            }
        }, MainThreadExecutor.current());
    }

    /**
     * テキスト選択用のタッチイベントリスナーを設定する。
     * @param enabled trueならtouch系イベントを有効化
     */
    public final void setTouchEnabled(boolean enabled) {
        // The boolean is spliced into the script text as the literal true or false.
        evaluate("_ACS.Selection.setUpTouchEventListeners({enabled:" + enabled + "})");
    }

    public final ListenableFuture<Rect> getPositionFromCfi(String cfi) {
        // Building the argument with JSONObject quotes and escapes the CFI, so it enters the
        // script as a valid object literal.
        final JSONObject params = new JSONObject();
        try {
            params.put("epubcfi", cfi);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        return Futures.transform(
            evaluate(String.format(Locale.US, "_ACS.Selection.getPositionFromCFI(%s)", params)),
            new Function<String, Rect>() {
                @Override public Rect apply(final String params) {
                    Rect position = null;
                    // A null result, or JSON lacking any of left, top, right or bottom, yields a
                    // null Rect instead of an exception.
                    if (params != null) {
                        try {
                            JSONObject json = new JSONObject(params);
                            position = new Rect(json.getInt("left"), json.getInt("top"),
                                json.getInt("right"), json.getInt("bottom"));
                        } catch (final JSONException ignored) { }
                    }
                    return position;
                }
            },
            MainThreadExecutor.current());
    }

    /**
     * Casts the raw result to String; a null position or a missing contentListener makes the call
     * do nothing.
     */
    static RethrowingCallback newTextSelectedCallback(final ScriptLoader loader) {
        return new RethrowingCallback() {
            @Override
            public final void onSuccess(Object rawPosition) {
                final String position = (String) rawPosition;
                if (position != null && loader.contentListener != null) {
                    loader.contentListener.onTextSelected(position);
                }
            }
        };
    }

    /**
     * Works like the text-selected callback and also reports updates through onTextSelected.
     */
    static RethrowingCallback newTextSelectionUpdatedCallback(final ScriptLoader loader) {
        return new RethrowingCallback() {
            @Override
            public final void onSuccess(Object rawPosition) {
                final String position = (String) rawPosition;
                if (position != null && loader.contentListener != null) {
                    loader.contentListener.onTextSelected(position);
                }
            }
        };
    }

    static RethrowingCallback newReportStallCallback() {
        return new RethrowingCallback() {
            @Override
            public final void onSuccess(Object result) {
                DebugLog.debugStop();
            }
        };
    }

    /**
     * Parses nodeIndex and offset into bookmark data with a null third argument; null or malformed
     * JSON gives null.
     */
    static Function<String, WebView.BookmarkData> newBookmarkDataParser() {
        return new Function<String, WebView.BookmarkData>() {
            @Override
            public WebView.BookmarkData apply(final String json) {
                WebView.BookmarkData position = null;
                if (json != null) {
                    try {
                        JSONObject params = new JSONObject(json);
                        position = new WebView.BookmarkData(
                            params.getInt("nodeIndex"),
                            params.getInt("offset"),
                            null);
                    } catch (final JSONException ignored) { }
                }
                return position;
            }
        };
    }

    /**
     * Reads only left and top into a Point; null or malformed JSON gives null.
     */
    static Function<String, Point> newPointParser() {
        return new Function<String, Point>() {
            @Override
            public Point apply(final String params) {
                Point position = null;
                if (params != null) {
                    try {
                        JSONObject json = new JSONObject(params);
                        position = new Point(json.getInt("left"), json.getInt("top"));
                    } catch (final JSONException ignored) { }
                }
                return position;
            }
        };
    }

    static RethrowingCallback newTrackClickCallback() {
        return new RethrowingCallback() {
            @Override
            public final void onSuccess(Object result) {
                DebugLog.debugStop();
            }
        };
    }

    /**
     * The loader passes a null message whenever it needs no completion notice, as for most script
     * files in loadScripts.
     */
    public interface ScriptBridge {

        void dispatch(String eventName, Message onComplete);

        void evaluate(String script, Message onComplete);
    }
}
