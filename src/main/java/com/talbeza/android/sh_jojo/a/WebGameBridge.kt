/*
 * Runs JavaScript in an EbookWebView and takes the page's replies through the nested JsInterface,
 * which the scripts call as window.HTMLOUT. loadReadingStates records a source and context, then
 * asks the page for reading_states(). getData parses the reply into a GameState and, depending on
 * that source, opens the Iggy activity, opens the map, or hands both checked states to the
 * listener. checkDialogClosed reports the dialog closed at once or asks the page's close_dialog(),
 * whose answer reaches the stored callback through isShowDialog. Requests and replies share this
 * singleton's fields, so a newer request replaces an older one's state.
 */
package com.talbeza.android.sh_jojo.a

import android.content.Context
import android.text.TextUtils
import android.webkit.JavascriptInterface
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.Primitives
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.io.StringReader
import java.util.HashMap
import jojo.iggy.IggyStateHelper
import jojo.map.MapUtil

object WebGameBridge {
    /**
     * Compared with currentSource in getData to choose which screen the reply opens.
     */
    private var iggyMarker = "iggy"
    private var mapMarker = "map"
    /**
     * The injected scripts call window.HTMLOUT, so the JsInterface must be exposed to the WebView
     * under this same name.
     */
    private var jsInterfaceName = "HTMLOUT"
    /**
     * Set by loadReadingStates and read later in getData; it stays null until the first load.
     */
    private var currentSource:String? = null
    /**
     * getData does nothing while this is null, so loadReadingStates must run before the page
     * replies.
     */
    private var appContext: Context? = null
    /**
     * Set by checkDialogClosed; isShowDialog drops the page's reply while this is null.
     */
    private var dialogCallback: DialogCloseCallback? = null
    /**
     * Receives the Iggy and map states when the current source is neither marker.
     */
    private var listener: LaunchCallback? = null

    fun setListener(listener: LaunchCallback) {
        this.listener = listener
    }

    public fun getListener(): LaunchCallback? {
        return listener
    }

    fun getIggyMarker(): String {
        return iggyMarker
    }

    fun getMapMarker(): String {
        return mapMarker
    }

    fun getCurrentSource():String? {
        return currentSource
    }

    fun getJsInterfaceName(): String {
        return jsInterfaceName
    }

    fun getAppContext(): Context? {
        return appContext
    }

    interface DialogCloseCallback {
        fun onDialogClosed(isClosed: Boolean)
    }

    interface LaunchCallback {
        fun onIggyChecked(result: Map<String, Any>)
        fun onMapChecked(result: Map<String, Any>)
    }

    fun getDialogCallback(): DialogCloseCallback? {
        return dialogCallback
    }

    /**
     * Example: entries (a, 2), (b, null) and (a, 5) give {a=5, b=0}, because a null state becomes
     * 0 and a later duplicate id overwrites the earlier one. A null list gives an empty map.
     */
    fun toReadingStateMap(readingState: List<ReadingState>?): HashMap<String, Int> {
        val retVal = HashMap<String, Int>()
        readingState?.forEach { state ->
            retVal[state.contentId ?: ""] = state.readingState ?: 0
        }

        return retVal
    }

    /**
     * The fields are set before the script runs because the reply arrives later in
     * JsInterface.getData, which reads them.
     */
    fun loadReadingStates(context: Context, view: EbookWebView, source: String) {
        // set current source && context
        currentSource = source
        appContext = context

        // ask the page for its reading states; the result comes back through getData
        val javascript = "javascript:( function (){ var result = reading_states(); window.HTMLOUT.getData(result); })()"
        view.loadUrl(javascript)
    }

    /**
     * Reports closed at once when offline or when the url matches none of the store, my page or
     * series pages. Otherwise it defers to the page. Once connected, url must not be null.
     */
    fun checkDialogClosed(view: EbookWebView, dialogCallback: DialogCloseCallback, url: String?) {
        // Stored so that isShowDialog can reach it when the page replies.
        this.dialogCallback = dialogCallback
        if (!ConnectivityChecker.isConnected(view.context)) {
            dialogCallback.onDialogClosed(true)
        } else if (!(url!!.contains(AppURLs.WebView.STORE.getURL(view.context).toString()) ||
                        url.contains(AppURLs.WebView.MY_PAGE.getURL(view.context).toString()) ||
                        url.contains(AppURLs.WebView.SERIES.getURL(view.context).toString()))) {

            this.dialogCallback!!.onDialogClosed(true)
        } else {
            // let the page close its dialog and report the result through isShowDialog
            val javascript = "javascript:( function (){ var result;try{result = close_dialog()} catch(e) {result = true}; window.HTMLOUT.isShowDialog(result);})()"
            // If close_dialog throws, the script reports true, so a page without that function
            // counts as closed.
            view.loadUrl(javascript)
        }
    }

    /* Called from the page's JavaScript with the results of the scripts above */
    class JsInterface {

        /**
         * Empty input, a null appContext, text that is not exactly one JSON document, or a null
         * parse result each end the call without any callback.
         */
        @JavascriptInterface
        fun getData(jsResult: String?) {

            if (!TextUtils.isEmpty(jsResult)) {
                val context = getAppContext()
                if (context != null) {
                    val gson = Gson()
                    val parsed: Any?
                    if (jsResult == null) {
                        parsed = null
                    } else {
                        val reader = JsonReader(StringReader(jsResult))
                        try {
                        // Reading from a JsonReader consumes only one value, which is why the
                        // check below looks for leftover input.
                        parsed = gson.fromJson<Any>(reader, GameState::class.java)
                        if (parsed != null) {
                            // reject trailing content after the JSON document
                            try {
                                // Example: for the text {} [], the object parses, but peek then
                                // either finds the array or throws, and either way the call
                                // returns without dispatching.
                                if (reader.peek() != JsonToken.END_DOCUMENT) {
                                    throw JsonIOException("JSON document was not fully consumed.")
                                }
                            } catch (e: MalformedJsonException) {
                                throw JsonSyntaxException(e)
                            } catch (e: IOException) {
                                throw JsonIOException(e)
                            }
                        }
                        } catch (e: JsonParseException) {
                            // A result that is not a single valid JSON document is ignored.
                            return
                        }
                    }
                    // Primitives.wrap returns a non-primitive class unchanged, so this is a plain
                    // cast that keeps null.
                    val gameState: GameState? = Primitives.wrap(GameState::class.java).cast(parsed)
                    if (gameState != null) {
                        // Any source other than the two markers, null included, goes to the
                        // listener, and nothing happens if no listener is set.
                        when (getCurrentSource()) {
                            // A null account id is replaced by 1L here and in each branch below.
                            getIggyMarker() -> IggyStateHelper.openIggyActivity(context, "https://s3-ap-northeast-1.amazonaws.com/game.example/top_iggy.html", gameState.userId ?: 1L, WebGameBridge.toReadingStateMap(gameState.listReadingState), false)
                            getMapMarker() -> MapUtil.openMap(context, "https://s3-ap-northeast-1.amazonaws.com/game.example/top.html", gameState.userId ?: 1L, WebGameBridge.toReadingStateMap(gameState.listReadingState), false)
                            else ->  {
                                // The reading-state map is rebuilt for each call, so each receiver
                                // gets its own HashMap.
                                getListener()?.onIggyChecked(IggyStateHelper.loadIggyState(context, gameState.userId ?: 1L, WebGameBridge.toReadingStateMap(gameState.listReadingState)))
                                getListener()?.onMapChecked(MapUtil.hasNewMarker(context, gameState.userId ?: 1L, WebGameBridge.toReadingStateMap(gameState.listReadingState)))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only the exact string "false" reports the dialog as still open. Any other reply,
         * including an empty one, reports it closed.
         */
        @JavascriptInterface
        fun isShowDialog(value: String) {
            if (getDialogCallback() != null) {
                if (!TextUtils.isEmpty(value) && value == "false") {
                    getDialogCallback()!!.onDialogClosed(false)
                } else {
                    getDialogCallback()!!.onDialogClosed(true)
                }
            }
        }
    }
}
