/*
 * Loads one EPUB chapter into a WebView and then answers queries about it: search, drawing,
 * bookmarks, selection, highlights and touch. Loading is a chain of handler messages run by
 * RenderingCallback. Message 0 installs the clients and loads about:blank, 1 applies settings, 2
 * loads the chapter, 3 runs page scripts, 5 checks the pagination and 6 calls start. Page
 * finishes, JavaScript alerts and messages routed through sendDeferred move the chain from one
 * step to the next. The query methods call the WebView directly or run _ACS scripts through
 * scriptBridge, and most of them call checkNotShutDown first.
 */
package com.talbeza.android.nfbookreader.epub;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talbeza.android.nfbookreader.Config;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.Overlay;
import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.TouchEvent;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.util.HandlerFuture;
import com.talbeza.android.nfbookreader.util.RethrowingCallback;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.PageListener;
import com.talbeza.android.nfbookreader.render.Stoppable;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nfbookreader.render.StringConsumer;
import com.talbeza.android.nfbookreader.render.TapDetector;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.FullscreenListener;
import com.talbeza.android.nflifebrowser.webkit.JsResult;
import com.talbeza.android.nflifebrowser.webkit.WebChromeClient;
import com.talbeza.android.nflifebrowser.webkit.WebSettings;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.android.nflifebrowser.webkit.WebViewClient;
import com.talbeza.guava.base.Function;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EpubWebRenderer extends Renderer {
  /**
   * Chooses, per renderer, whether getBookmark and getPointForOffset take their data from the
   * page's _ACS scripts or only from the WebView's own bookmark requests.
   */
  public interface RenderCondition {
    boolean isApplicable(Renderer receiver);
  }

  /**
   * Drives the load as a state machine on the handler's messages; renderStage tells onPageFinished
   * which finished page should move the chain forward.
   */
  final class RenderingCallback implements Handler.Callback {
    /**
     * 0 while waiting for about:blank, 1 while waiting for the chapter, 2 once the chapter has
     * finished; later onPageFinished calls are ignored.
     */
    int renderStage;
    /**
     * Wall-clock time at which message 2 starts the chapter load, read by message 3 for the
     * load-time log.
     */
    private long loadStartTime;
    // last image regions received from the page
    private PageRegion currentPage;

    private RenderingCallback() {}

    @Override
    public boolean handleMessage(Message uiMsg) {
      boolean handled = false;
      if (!shutDown) {
        if (Config.detailLogEnabled) {
          DebugLog.debugFormat("RenderingCallback: msg=%s, url=%s", uiMsg, spec.url);
        }
        // Message order for a normal load is 0, 1, 2, 3, 5, 6. Message 4 only re-posts a deferred
        // message, and 7 carries image regions back from the page. Nothing is handled once
        // shutDown is set, and the method then returns false.
        switch (uiMsg.what) {
        case 0: /* install clients and load a blank page */
          webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Returning true keeps every navigation the page starts from replacing the chapter
              // inside this renderer.
              return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
              new StringBuilder("onReceivedError : errorCode: ").append(errorCode)
                  .append(", description: ").append(description)
                  .append(", failingUrl: ").append(failingUrl);
              DebugLog.debugDetail();
            }

            @Override
            public void onReceivedLoadError(WebView view, String failingUrl, String description) {
              DebugLog.debugFormat("onReceivedLoadError %s for %s", failingUrl, description);
              // The set is created lazily, so failedUrls stays null until the first load error and
              // getFailedUrls then reports an empty set.
              if (failedUrls == null) {
                failedUrls = new HashSet<>();
              }
              failedUrls.add(failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
              if (Config.detailLogEnabled) {
                DebugLog.debugFormat("onPageFinished %s for %s", url, spec.url);
              }
              // Page finishes, not the messages, move renderStage from 0 to 1 to 2, so each stage
              // waits for the matching load to complete.
              switch (renderStage) {
              case 0: /* blank page loaded */
                // Only the blank page may end stage 0; any other finish reported before it is
                // ignored.
                if (url.contentEquals("about:blank")) {
                  renderStage = 1;
                  handler.sendEmptyMessage(1);
                }
                break;

              case 1: /* chapter loaded */
                // In stage 1, a late about:blank finish is skipped unless the chapter URL is
                // itself about:blank, in which case that finish is the chapter.
                if (!url.contentEquals("about:blank") || spec.url.contentEquals("about:blank")) {
                  renderStage = 2;
                  handler.sendEmptyMessage(3);
                }
                break;

              default:
                break;
              }
            }
          });
          webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
              boolean consumed;
              // Page scripts reach Java through alert() with this prefix. Such alerts are always
              // confirmed and consumed, even after shutdown, so the page is never blocked waiting
              // on them.
              if (message != null && message.startsWith("-acs-callback:")) {
                if (!shutDown) {
                  ScriptLoader loader = scriptBridge;
                  // Skips the 14 characters of "-acs-callback:", leaving "name:argument".
                  String callback = message.substring(14);
                  Object[] args = {callback};
                  if (Config.detailLogEnabled) {
                    String.format("JavaScript callback: %s", args);
                    if (Config.detailLogEnabled) {
                      String tag = Config.appTitle;
                    }
                  }
                  int separator = callback.indexOf(':');
                  if (separator >= 0) {
                    String name = callback.substring(0, separator);
                    String argument = callback.substring(separator + 1);
                    if (name.contentEquals("highlight-tapped")) {
                      if (loader.tapListener != null) {
                        loader.tapListener.onEvent(
                            new TouchEvent(TouchEvent.HitType.HIGHLIGHT, argument, null));
                      }
                    }
                    else if (name.contentEquals("link-tapped")) {
                      // An empty link argument is not reported.
                      if (loader.tapListener != null && argument != null && argument.length() != 0) {
                        loader.tapListener.onEvent(
                            new TouchEvent(TouchEvent.HitType.LINK, argument, null));
                      }
                    }
                    else if (name.contentEquals("body-tapped")) {
                      // These defaults are used for any field the JSON does not supply before a
                      // parse error.
                      int x = 0;
                      int y = 0;
                      long downTime = 0L;
                      TouchEvent.HitType hitType = TouchEvent.HitType.NORMAL;
                      if (loader.tapListener != null) {
                        long eventTime = 0L;
                        boolean longPress = false;
                        try {
                          JSONObject object = new JSONObject(argument);
                          x = object.getInt("x");
                          y = object.getInt("y");
                          downTime = object.getLong("downTime");
                          eventTime = object.getLong("eventTime");
                          if (object.has("elementName")) {
                            String elementName = object.getString("elementName");
                            // Any element name other than LINK, HIGHLIGHT or CANVAS marks the tap
                            // as already consumed by the page. Those three are mapped onto the
                            // matching HitType.
                            if (!elementName.equals("LINK") && !elementName.equals("HIGHLIGHT")
                                && !elementName.equals("CANVAS")) {
                              hitType = TouchEvent.HitType.CONSUMED_EVENT;
                            }
                            else {
                              // With a tap timeout of 100 ms the cut-off is (int) 150.0 = 150, so
                              // a press of 150 ms or more counts as long.
                              hitType = TouchEvent.HitType.valueOf(elementName.toUpperCase(Locale.US));
                            }
                          }
                          // presses held longer than a tap are not reported
                          longPress = eventTime - downTime
                              >= (int) (ViewConfiguration.getTapTimeout() * 1.5);
                        } catch (JSONException e) {
                          e.printStackTrace();
                        }
                        if (!longPress) {
                          // the page reports wall clock times, MotionEvent expects uptime
                          long clockOffset = System.currentTimeMillis() - SystemClock.uptimeMillis();
                          // For example, if the wall clock reads 1,000,000 and uptime reads
                          // 400,000, the offset is 600,000, and a page downTime of 999,900 becomes
                          // 399,900. The event is recycled right after the listener returns, so
                          // listeners must not keep it.
                          MotionEvent event = MotionEvent.obtain(downTime - clockOffset,
                              eventTime - clockOffset, MotionEvent.ACTION_UP, x, y, 0);
                          loader.tapListener.onEvent(new TouchEvent(hitType, null, event));
                          event.recycle();
                        }
                      }
                    }
                    else if (name.contentEquals("acsmessage")) {
                      // The raw argument string is handed to Request2, and the request is passed
                      // on only when an event handler has been set.
                      Request2 request = new Request2(argument);
                      if (loader.eventHandler != null) {
                        loader.eventHandler.onRequestComplete(request);
                      }
                    }
                    else if (name.contentEquals("externalplayer") && loader.navigator != null) {
                      try {
                        JSONObject object = new JSONObject(argument);
                        // Maps the page player's commands onto the navigator: play goes to
                        // onContentResolved, pause to onContentFailed and setCurrentTime to
                        // onPageSelected, each with the playID. Other types and malformed JSON are
                        // ignored.
                        String type = object.getString("type");
                        int playId = object.getInt("playID");
                        if (type.contentEquals("play")) {
                          String source = object.getString("arg");
                          loader.navigator.onContentResolved(playId, Uri.parse(source));
                        }
                        else if (type.contentEquals("pause")) {
                          String source = object.getString("arg");
                          loader.navigator.onContentFailed(playId, Uri.parse(source));
                        }
                        else if (type.contentEquals("setCurrentTime")) {
                          int currentTime = object.getInt("arg");
                          loader.navigator.onPageSelected(playId, currentTime);
                        }
                      } catch (JSONException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
                result.confirm();
                consumed = true;
              } else {
                // Ordinary alerts go to the default handling.
                consumed = super.onJsAlert(view, url, message, result);
              }
              return consumed;
            }

            @Override
            public void onSelectionStart(WebView view) {
              DebugLog.debugFormat("onSelectionStart for %s", spec.url);
            }

            @Override
            public void onSelectionMove(WebView view) {
              DebugLog.debugFormat("onSelectionMove for %s", spec.url);
              // While handles are being dragged, their positions are pushed to the selection
              // listener with the text captured last, without asking the page again.
              notifySelectionHandles();
            }

            @Override
            public void onSelectionDone(WebView view) {
              DebugLog.debugFormat("onSelectionDone for %s", spec.url);
              // When a selection finishes, the text is fetched asynchronously and delivered on the
              // main thread. A null result is reported as an empty string, and the listener is
              // read again at delivery because it may have changed meanwhile.
              if (selection != null && !shutDown) {
                Futures.addCallback(selectedTextFuture(), new RethrowingCallback() {
                  @Override
                  public void onSuccess(Object value) {
                    String selectedText = (String) value;
                    if (selectedText == null) {
                      selectedText = "";
                    }
                    final PageListener selection = EpubWebRenderer.this.selection;
                    if (selection != null) {
                      selection.onMessage(selectedText);
                    }
                  }
                }, MainThreadExecutor.current());
              }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
              final FullscreenListener.ViewHolder holder = new FullscreenListener.ViewHolder(view, callback);
              // Fullscreen media views are handed to textCursor when one is set and are otherwise
              // ignored.
              if (textCursor != null) {
                textCursor.onShowCustomView(holder);
              }
            }

            @Override
            public void onHideCustomView() {
              if (textCursor != null) {
                textCursor.onHideCustomView();
              }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
              // The poster and loading view come from options when it is set. A null result leaves
              // the choice to the WebView.
              final PreviewSource options = EpubWebRenderer.this.options;
              Bitmap result = null;
              if (options != null) {
                result = options.getBitmap();
              }
              return result;
            }

            @Override
            public View getVideoLoadingProgressView() {
              final PreviewSource options = EpubWebRenderer.this.options;
              View result = null;
              if (options != null) {
                result = options.getView();
              }
              return result;
            }
          });
          // The blank page is loaded after the clients are installed, so its onPageFinished
          // reaches the new client while it is in stage 0.
          this.renderStage = 0;
          webView.loadUrl("about:blank");
          handled = true;
          break;

        case 1: /* configure settings */
          // Runs on the stage-0 finish and again from message 5 when the pagination must change.
          configureAndLoad();
          handled = true;
          break;

        case 2: /* load the chapter */
          loadStartTime = System.currentTimeMillis();
          // The scramble key and file listener are set before loadUrl, so they are in place when
          // the chapter starts loading.
          webView.setJpegScrambleKey(jpegScrambleKey);
          webView.setFileScrambleListener(fileScrambleListener);
          webView.loadUrl(spec.url);
          handled = true;
          break;

        case 4: /* delay */
          // arg1 holds the remaining delay and obj the original message; see sendDeferred.
          sendDeferred((Message) uiMsg.obj, uiMsg.arg1);
          handled = true;
          break;

        case 5: /* verify pagination */
          // A document with pagination off is never re-checked. Otherwise the direction the
          // WebView reports for the loaded page is compared with the one used for layout.
          if (paginationMode != ReadingDirection.NONE) {
            ReadingDirection actualMode = ReadingDirection.fromFlags(true, webView.isHorizontalDocument());
            // On a mismatch the settings are applied again and the chapter is reloaded in stage 1.
            // Its finish runs messages 3 and 5 again, and 5 then finds the modes equal.
            if (paginationMode != actualMode) {
              DebugLog.debugFormat("re-rendering with correct pagination %s: %s", actualMode, spec.url);
              paginationMode = actualMode;
              this.renderStage = 1;
              configureAndLoad();
              handled = true;
              break;
            }
          }
          // Rendering is marked complete only after the WebView's pending internal messages have
          // run.
          sendDeferred(handler.obtainMessage(6), 1);
          handled = true;
          break;

        case 6: /* rendering complete */
          // Installed only once loading has completed, so every later picture the WebView produces
          // notifies each annotation.
          webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
              if (annotations != null) {
                for (Stoppable annotation : annotations) {
                  annotation.onEvent();
                }
              }
            }
          });
          webView.setSelectionHandlesCallback(new WebView.SelectionHandlesCallback() {
            @Override
            public boolean onHitTestSelectionStart(float x, float y) {
              DebugLog.debugFormat("onHitTestSelectionStart (%f, %f)", x, y);
              // pendingTouchEvent is set only while setEventListener dispatches an event, so these
              // hit tests read the page flags of that event.
              return pendingTouchEvent.leftPage;
            }

            @Override
            public boolean onHitTestSelectionEnd(float x, float y) {
              DebugLog.debugFormat("onHitTestSelectionEnd (%f, %f)", x, y);
              return pendingTouchEvent.rightPage;
            }

            @Override
            public void onHandlePositionChanged(Rect start, Rect end) {
              DebugLog.debugFormat("onHandlePositionChanged start=%s end=%s", start, end);
            }
          });
          // Hands the final layout (direction, pagination mode, background colour, document
          // rectangle and viewport data) to start.
          start(new RenderInfo(webView.isHorizontalDocument(), paginationMode,
              webView.getContentBackgroundColor(), webView.getDocumentRect(),
              webView.getViewportData()));
          handled = true;
          break;

        case 7: /* image regions received */
          // Only a PageRegion payload replaces the stored regions; any other payload is ignored.
          if (uiMsg.obj instanceof PageRegion) {
            PageRegion regions = (PageRegion) uiMsg.obj;
            if (regions != null) {
              overlay = regions;
              RenderingCallback.this.currentPage = regions;
            }
          }
          handled = true;
          break;

        case 3: /* page loaded */
          if (Config.detailLogEnabled) {
            long loadTime = System.currentTimeMillis() - loadStartTime;
            new StringBuilder("onPageFinished in ").append(loadTime).append("ms: url=")
                .append(spec.url);
            DebugLog.debugDetail();
          }
          // Message 7 is passed, together with the future of the SVG rectangle script, to
          // PageFinishedCallback.
          Message refresh = handler.obtainMessage(7);
          HandlerFuture<String> svgFuture = new HandlerFuture<>();
          // dispatch runs the script at once rather than waiting for readiness, which is needed
          // because start has not yet been called here. The script returns a JSON array string
          // with one {index, type:'SVG', left, right, top, bottom} entry for each image element,
          // or "[]" when there are none.
          scriptBridge.jsBridge.dispatch(
              "(function() {    var svgElements = document.getElementsByTagName('image');\n"
              + "    var result = \"[\";\n"
              + "    for (var i = 0, len = svgElements.length; i < len; i++) {\n"
              + "        var svgElement = svgElements[i];\n"
              + "        var boundingClientRect = svgElement.getBoundingClientRect();\n"
              + "        var elementLeft = boundingClientRect.left;\n"
              + "        var elementTop = boundingClientRect.top;\n"
              + "        var elementRight = boundingClientRect.right;\n"
              + "        var elementBottom = boundingClientRect.bottom;\n"
              + "        if (i != 0) result = result.concat(\", \");\n"
              + "        result = result.concat(JSON.stringify({index:i, type:'SVG', left:elementLeft, right:elementRight, top:elementTop, bottom:elementBottom}));\n"
              + "    }\n"
              + "\n"
              + "    result = result.concat(\"]\");\n"
              + "    return result;\n"
              + "})();",
              svgFuture.handler.obtainMessage());
          Futures.addCallback(svgFuture, new PageFinishedCallback(this, refresh),
              MainThreadExecutor.current());
          HandlerFuture<String> imageFuture = new HandlerFuture<>();
          // Affects only documents with exactly one img. An absolutely positioned one loses its
          // max-width and max-height limits. One nested alone in html.hltr > body.vrtl > div > div
          // > p, limited to 100% both ways, switches the html class from hltr to vrtl and is
          // top-aligned.
          scriptBridge.jsBridge.dispatch(
              "(function() {var imgs = document.getElementsByTagName('img');"
              + "if (imgs.length !== 1) return;"
              + "if (getComputedStyle(imgs[0]).position === 'absolute') {"
              + "imgs[0].style.maxWidth = 'none';imgs[0].style.maxHeight = 'none';return;}"
              + "var img = document.querySelector('html.hltr > body.vrtl > div:only-child > div:only-child > p:only-child > img:only-child');"
              + "if (img !== null) {var style = getComputedStyle(img);"
              + "if (style.maxWidth !== '100%' || style.maxHeight !== '100%') return;"
              + "var htmlcls = document.body.parentElement.classList;"
              + "htmlcls.remove('hltr');htmlcls.add('vrtl');"
              + "img.style.verticalAlign = 'top';}})();",
              imageFuture.handler.obtainMessage());
          // The external-player hook runs only when the spec allows reflow and a navigator has
          // been set.
          if (externalPlayerEnabled) {
            ScriptLoader loader = scriptBridge;
            if (loader.navigator != null) {
              Futures.addCallback(loader.evaluate("_ACS.Player.modifyMediaPlayerForExternal()"),
                  ScriptLoader.newReportStallCallback(), MainThreadExecutor.current());
            }
          }
          // Pagination is checked after the WebView's pending internal messages have run, so it
          // sees the layout the scripts above may have changed.
          sendDeferred(handler.obtainMessage(5), 1);
          handled = true;
          break;
        }
      }
      return handled;
    }

    /**
     * 遅延メッセージを構築する。
     */
    final void sendDeferred(Message uiMsg, int delay) {
      // Each pass spends one unit of delay by wrapping the message in a message 4. With delay 3
      // the message passes through two message-4 rounds before it is sent. A delay of 1, 0 or less
      // sends it after the current pending messages.
      if (--delay > 0) {
        uiMsg = handler.obtainMessage(4, delay, 0, uiMsg);
      }
      // The WebView sends uiMsg only after the internal messages it already has queued.
      webView.sendAfterPendingInternalMessages(uiMsg);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureAndLoad() {
      // Spec sizes are in density-independent units. At density 2.0, a 360 by 640 spec gives a 720
      // by 1280 pixel viewport; Math.round decides any fraction.
      float density = webView.getContext().getResources().getDisplayMetrics().density;
      int viewportWidth = Math.round(spec.width * density);
      int viewportHeight = Math.round(spec.height * density);

      // initialize
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      // Measuring and laying out with exact sizes gives the WebView the viewport size before the
      // chapter loads, so page layout does not depend on the view hierarchy.
      webView.measure(
          View.MeasureSpec.makeMeasureSpec(viewportWidth, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(viewportHeight, View.MeasureSpec.EXACTLY)
      );
      webView.layout(0, 0, viewportWidth, viewportHeight);
      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      webSettings.setUseWideViewPort(false);
      webSettings.setUseFixedViewport(true);
      webSettings.setSupportMultipleWindows(false);
      webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
      webSettings.setLoadsImagesAutomatically(true);
      webSettings.setBlockNetworkImage(false);
      webSettings.setSupportZoom(false);
      webSettings.setBuiltInZoomControls(false);

      // orientation
      switch (paginationMode) {
      // Page sizes of 0 turn paging off. RIGHT_TO_LEFT swaps width and height, and TOP_TO_BOTTOM
      // uses them as given.
      case NONE:
        webSettings.setPageHeight(0);
        webSettings.setPageWidth(0);
        break;

      case RIGHT_TO_LEFT:
        webSettings.setPageHeight(spec.width);
        webSettings.setPageWidth(spec.height);
        break;

      case TOP_TO_BOTTOM:
        webSettings.setPageHeight(spec.height);
        webSettings.setPageWidth(spec.width);
        break;
      }

      // typeface
      webSettings.setTextZoom(spec.density);
      // AUTHOR uses spec.language as the standard font family and keeps the book's own fonts.
      // SERIF and SANS_SERIF force the generic family, and any other layout leaves the font
      // settings untouched.
      switch (spec.layout) {
      case AUTHOR:
        webSettings.setStandardFontFamily(spec.language);
        webSettings.setForceInitialFontFamily(false);
        break;

      case SERIF:
        webSettings.setStandardFontFamily("serif");
        webSettings.setForceInitialFontFamily(true);
        break;

      case SANS_SERIF:
        webSettings.setStandardFontFamily("sans-serif");
        webSettings.setForceInitialFontFamily(true);
        break;

      default:
        break;
      }

      // other
      webSettings.setShouldTrackVisitedLinks(false);
      // spec.path names the user style sheet applied over the chapter.
      webSettings.setUserStyleSheetLocation(spec.path);

      // Message 2 is sent only after every setting above is in place, so the chapter loads with
      // them.
      webView.setEnableSlop(false);

      // go
      handler.sendEmptyMessage(2);
    }
  }

  @Override
  public void onResume() {
    webView.pauseAudio();
  }

  @Override
  protected void onShutDown() {
    // Clearing the clients and the handle callback stops late WebView events from reaching this
    // renderer before the blank page replaces the chapter.
    webView.setWebViewClient(null);
    webView.setWebChromeClient(null);
    webView.setSelectionHandlesCallback(null);
    webView.loadUrl("about:blank");
  }

  @Override
  public Set<String> getFailedUrls() {
    final Set<String> result;
    // null means loading has not finished yet. Afterwards the caller gets a read-only view of the
    // live set, or an empty set when no load failed.
    if (!started) {
      result = null;
    }
    else if (failedUrls != null) {
      result = Collections.unmodifiableSet(failedUrls);
    }
    else {
      result = Collections.emptySet();
    }
    return result;
  }

  @Override
  public ReadingDirection getMode() {
    return paginationMode;
  }

  private int performFind(String query, String delims) {
    // A null query or delimiter ends the search, and caching null makes the next real query always
    // run findAll.
    if (query == null || delims == null) {
      webView.setFindIsUp(false);
      findMatchCount = 0;
    }
    else if (!query.equals(findQuery) || !delims.equals(findContext)) {
      webView.setFindIsUp(true);
      findMatchCount = webView.findAll(query, delims);
    }
    findQuery = query;
    findContext = delims;
    return findMatchCount;
  }

  @Override
  public Rect[] findTextRects(String query, String delims) {
    checkNotShutDown();
    int testCount = performFind(query, delims);
    Rect[] testRects = new Rect[testCount];
    // One rectangle per match, taken from the WebView by match index, from 0 to count - 1.
    for (int i = 0; i < testRects.length; i++) {
      testRects[i] = webView.getMatchRect(i);
    }
    return testRects;
  }

  @Override
  public RenderParams draw(
      Canvas canvas, float scale, TextHit textHit, Quality quality) {
    checkNotShutDown();
    WebView.ExtrasType extrasType;
    // The hit's url is used as the search delimiters, and the offset picks the match that should
    // be current.
    if (textHit != null) {
      performFind(textHit.text, textHit.url);
      int testIndex = textHit.offset;
      // An offset outside 0..count-1 leaves the current match where it is.
      if (testIndex >= 0 && findMatchCount > testIndex) {
        int currentIndex = webView.findIndex();
        // Steps one match at a time. With current index 1 and offset 3, findNext(true) runs twice.
        while (currentIndex < testIndex) {
          webView.findNext(true);
          ++currentIndex;
        }
        while (currentIndex > testIndex) {
          webView.findNext(false);
          --currentIndex;
        }
      }
      extrasType = WebView.ExtrasType.FIND;
    }
    else {
      performFind(null, null);
      // Without a search, selection extras are drawn only while the select dialog is up.
      extrasType = webView.selectDialogIsUp() ? WebView.ExtrasType.SELECTION : WebView.ExtrasType.NONE;
    }
    webView.drawPageWithExtras(canvas, scale, true, extrasType);
    // The returned parameters are always new defaults.
    return new RenderParams();
  }

  @Override
  public String getTitle() {
    return webView.getTitle();
  }

  @Override
  public void postMessage(String href, Message onResult) {
    checkNotShutDown();
    // The WebView looks up the position of the fragment in href and reports it through onResult.
    webView.getFragmentPosition(href, onResult);
  }

  @Override
  public ListenableFuture<WebView.BookmarkData> getBookmark(
      final Rect viewport) {
    ListenableFuture<WebView.BookmarkData> future;
    checkNotShutDown();
    HandlerFuture<WebView.BookmarkData> browserFuture = new HandlerFuture<>();
    // The WebView's bookmark request is always made. It is the whole result unless the render
    // condition applies.
    webView.requestBookmarkData(viewport, browserFuture.handler.obtainMessage());
    if (!renderCondition.isApplicable(this)) {
      future = browserFuture;
    }
    else {
      // The script is told that the document is vertical exactly when the renderer info is not
      // fixed.
      final boolean verticalDocument = !info.fixed;

      Rect docRect = webView.getDocumentRect();
      float zoom = webView.getScale();
      // Scrolls the viewport into view in scaled document pixels. With viewport.left 500,
      // docRect.left 100 and zoom 1.5, scrollX is (int) 600.0 = 600.
      int docViewportLeft = viewport.left - docRect.left;
      int docViewportTop = viewport.top - docRect.top;
      webView.scrollTo(
          (int) (docViewportLeft * zoom), (int) (docViewportTop * zoom));
      // After scrolling, the script sees the viewport at the origin, so the rectangle passed
      // becomes (0, 0, width, height).
      Rect scrollPosition = new Rect(viewport);
      scrollPosition.offset(-viewport.left, -viewport.top);
      ScriptLoader builder = scriptBridge;
      String rectScript = String.format(Locale.US, "(new _ACS.Utils.Rect(%d, %d, %d, %d))",
          scrollPosition.left, scrollPosition.top, scrollPosition.width(), scrollPosition.height());
      ListenableFuture<WebView.BookmarkData> scriptFuture = Futures.transform(
          builder.evaluate(String.format(Locale.US,
              "(function(){return _ACS.Bookmark.getACSPosition(%s,{isVerticalDocument: %b});})()",
              rectScript, verticalDocument)),
          ScriptLoader.newBookmarkDataParser(), MainThreadExecutor.current());
      // allAsList keeps the order browser first, script second, which MERGE_BOOKMARK_DATA relies
      // on. A failure of either future fails the merged one.
      future =
          Futures.transform(Futures.allAsList(browserFuture, scriptFuture), MERGE_BOOKMARK_DATA,
              MainThreadExecutor.current());
    }
    return future;
  }

  @Override
  public ListenableFuture<Point> getPointForOffset(int nodeIndex, int offset) {
    checkNotShutDown();
    final ListenableFuture<Point> position;
    // Uses the same render condition as getBookmark, so points come from the same source as
    // bookmarks.
    if (renderCondition.isApplicable(this)) {
      ScriptLoader builder = scriptBridge;
      position = Futures.transform(
          builder.evaluate("_ACS.Bookmark.getBookmarkPoint(" + nodeIndex + "," + offset + ")"),
          ScriptLoader.newPointParser(), MainThreadExecutor.current());
    }
    else {
      HandlerFuture<Point> result = new HandlerFuture<>();
      webView.requestBookmarkPoint(nodeIndex, offset, result.handler.obtainMessage());
      position = result;
    }
    return position;
  }

  @Override
  public ListenableFuture<Rect> getAnchorRect(String cfi) {
    checkNotShutDown();
    // The rectangle for the CFI comes entirely from the page script.
    return scriptBridge.getPositionFromCfi(cfi);
  }

  @Override
  public ListenableFuture<String> getLinkUrlAt(PointF location) {
    checkNotShutDown();
    HandlerFuture<String> future = new HandlerFuture<>();
    // Coordinates are truncated to int before the href request.
    webView.requestAnchorHref((int) location.x, (int) location.y,
        future.handler.obtainMessage());
    return future;
  }

  @Override
  public ListenableFuture<String> getTextAt(PointF location) {
    checkNotShutDown();
    HandlerFuture<String> future = new HandlerFuture<>();
    // The string returned is the image source the WebView reports at the truncated point.
    webView.requestImageSource((int) location.x, (int) location.y,
        future.handler.obtainMessage());
    return future;
  }

  @Override
  public ListenableFuture<Path> getSelectionPath(PointF location) {
    checkNotShutDown();
    HandlerFuture<Path> future = new HandlerFuture<Path>() {
      @Override
      protected void onMessage(Message msg) {
        // The rectangles under the point are unioned into one region and traced as a single
        // outline. A null array yields a null path.
        Rect[] anchorRects = (Rect[]) msg.obj;
        Path anchorPath = null;
        if (anchorRects != null) {
          Region region = new Region();
          for (Rect rect : anchorRects) {
            region.union(rect);
          }
          anchorPath = region.getBoundaryPath();
        }
        set(anchorPath);
      }
    };
    webView.requestAnchorRects((int) location.x, (int) location.y,
        future.handler.obtainMessage());
    return future;
  }

  @Override
  public String getPageText(Rect contentRect) {
    checkNotShutDown();
    return webView.getAllText(contentRect);
  }

  /**
   * Reports the selected text and the selection handles while a selection is active.
   */
  private void firePendingCallbacks() {
    // Called only from paths that have already checked shutDown or handle touch in a live
    // renderer.
    assert !shutDown;
    // Does nothing outside select mode.
    if (webView.isInSelectMode()) {
      Futures.addCallback(selectedTextFuture(), new RethrowingCallback() {
        @Override
        public void onSuccess(Object value) {
          String selectedText = (String) value;
          if (!shutDown) {
            // Empty or null text keeps the last non-empty text. The handles are refreshed either
            // way while the renderer is live.
            if (selectedText != null && selectedText.length() > 0) {
              EpubWebRenderer.this.selectedText = selectedText;
            }
            notifySelectionHandles();
          }
        }
      }, MainThreadExecutor.current());
    }
  }

  private void notifySelectionHandles() {
    final PageListener selection = this.selection;
    if (selection != null) {
      // No event is sent when the WebView reports no handle positions.
      Pair<Rect, Rect> handles = webView.getSelectionHandlePositions();
      if (handles != null) {
        // Horizontal documents mark the selection as a highlight, and vertical ones as an
        // underline.
        int direction = Overlay.OverlayType.HIGHLIGHT;
        if (!webView.isHorizontalDocument()) {
          direction = Overlay.OverlayType.UNDERLINE;
        }
        Overlay startGlyph = new Overlay(direction, new RectF(handles.first));
        Overlay endGlyph = new Overlay(direction, new RectF(handles.second));
        selection.onEvent(new PageListener.PagePair(startGlyph, endGlyph, selectedText));
      }
    }
  }

  /**
   * @return The selected text.
   */
  final ListenableFuture<String> selectedTextFuture() {
    assert !shutDown;
    // The selection range is sent first, so the script reads the WebView's current selection.
    webView.sendSelectionRange();
    return scriptBridge.evaluate("_ACS.Selection.getSelectedText()");
  }

  @Override
  public boolean isInteractive(Rect contentRect, PointF location) {
    checkNotShutDown();

    // The page scripts are loaded before word selection, so the selection callbacks that follow
    // can evaluate them.
    scriptBridge.loadScripts();

    // scroll
    Rect docRect = webView.getDocumentRect();
    float zoom = webView.getScale();
    // Scrolls the content rectangle to the WebView's top-left in scaled pixels, so the location is
    // read relative to the content.
    int contentScrollX = (int) ((contentRect.left - docRect.left) * zoom);
    int contentScrollY = (int) ((contentRect.top - docRect.top) * zoom);
    webView.scrollTo(contentScrollX, contentScrollY);

    // steady state
    selectedText = "";

    // mode switch
    boolean isWordSelect = webView.wordSelection((int) location.x, (int) location.y);
    // The text is cleared before a new word selection starts. When no word is selected, select
    // mode is ended.
    if (isWordSelect) {
      firePendingCallbacks();
    }
    else {
      webView.selectionDone();
    }
    return isWordSelect;
  }

  @Override
  public void clearSelection() {
    checkNotShutDown();
    webView.selectionDone();
  }

  @Override
  public void setDrawRequest(final com.talbeza.android.nfbookreader.render.TouchEvent touchEvent) {
    checkNotShutDown();

    // Scroll so that the touched point lies at the navigation slop offset of the view.
    Rect docRect = webView.getDocumentRect();
    float scale = webView.getScale();
    int slop = webView.getNavSlop();
    // Puts the touched point at the navigation slop offset. With point.x 300, docRect.left 100,
    // slop 10 and scale 2, scrollX is 380 and the event x becomes 20.
    int scrollX = (int) ((touchEvent.point.x - docRect.left - slop) * scale);
    int scrollY = (int) ((touchEvent.point.y - docRect.top - slop) * scale);
    webView.scrollTo(scrollX, scrollY);

    // Calculate touch location of event
    touchEvent.event.setLocation(scale * slop, scale * slop);
    // The document rectangle is read again because scrolling can change it.
    Rect scrolledDocRect = webView.getDocumentRect();
    // Touches outside the document go to the tap detector and the viewer's listener instead of the
    // WebView.
    if (touchEvent.point.x < scrolledDocRect.left ||
        touchEvent.point.x > scrolledDocRect.right ||
        touchEvent.point.y < scrolledDocRect.top ||
        touchEvent.point.y > scrolledDocRect.bottom) {
      gestureDispatcher.dispatchTouch(touchEvent, touchListener);
    }
    else {
      // Any running scroll animation is stopped first, so it does not move the page under the
      // dispatched event.
      webView.abortAnimation();
      webView.dispatchTouchEvent(touchEvent.event);
    }
  }

  @Override
  public void setEventListener(final TapEvent touchEvent) {
    checkNotShutDown();
    // Calculate touch location of event
    float scale = webView.getScale();
    // The caller's TapEvent is scaled in place, so its point stays in view pixels after the call.
    touchEvent.point.x *= scale;
    touchEvent.point.y *= scale;
    touchEvent.event.setLocation(touchEvent.point.x, touchEvent.point.y);
    // Visible to the selection hit tests only for the length of this dispatch, then cleared.
    pendingTouchEvent = touchEvent;
    webView.dispatchTouchEvent(touchEvent.event);
    pendingTouchEvent = null;
    webView.abortAnimation();

    // Report the selection once the gesture has ended.
    switch (touchEvent.event.getAction()) {
    // Selection results are reported once, when the gesture ends or is cancelled.
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      firePendingCallbacks();
      break;
    }
  }

  @Override
  public void setPageIndex(final int color) {
    // The int argument is used as the selection highlight colour.
    webView.setSelectionHighlightColor(color);
  }

  @Override
  public void setJsonData(JSONArray items) {
    ScriptLoader builder = scriptBridge;
    // An empty array sends no script; otherwise the array text is passed to addHighlight as given.
    if (items.length() > 0) {
      builder.evaluate(String.format(Locale.US, "_ACS.Selection.addHighlight(%s)", items));
    }
  }

  @Override
  public void setScriptResult(String id, int color, String serializedSelection) {
    // Sends the current selection range first, because the script builds the highlight from the
    // current selection.
    webView.sendSelectionRange();
    ScriptLoader builder = scriptBridge;
    JSONObject object = new JSONObject();
    try {
      object.put("id", id);
      // The colour is converted to an RGBA string for the script. JSON errors are rethrown
      // unchecked.
      object.put("color", EpubUtils.toRgbaString(color));
      object.put("cfi", serializedSelection);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    Futures.addCallback(builder.evaluate(String.format(Locale.US,
        "_ACS.Selection.addHighlightFromCurrentSelection(%s)", object)),
        ScriptLoader.newTextSelectedCallback(builder), MainThreadExecutor.current());
  }

  @Override
  public void setBaseUrl(String uid) {
    ScriptLoader builder = scriptBridge;
    JSONObject object = new JSONObject();
    try {
      object.put("id", uid);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // Removes the highlight whose id is uid.
    builder.evaluate(String.format(Locale.US, "_ACS.Selection.clearHighlight(%s)", object));
  }

  @Override
  public void setViewAction(StringConsumer info) {
    // Receives the target of tapped highlights; see setViewerListener.
    highlightListener = info;
  }

  @Override
  public void setKeyListener(RecordInfo data) {
    ScriptLoader builder = scriptBridge;
    JSONObject object = new JSONObject();
    try {
      // title is sent as the highlight id, pageIndex as its colour and path as its EPUB CFI.
      object.put("id", data.title);
      object.put("color", EpubUtils.toRgbaString(data.pageIndex));
      object.put("epubcfi", data.path);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    Futures.addCallback(builder.evaluate(String.format(Locale.US,
        "_ACS.Selection.addExtraHighlightFromEPUBCFI(%s)", object)),
        ScriptLoader.newTextSelectionUpdatedCallback(builder), MainThreadExecutor.current());
  }

  @Override
  public void release() {
    // Removes every highlight added through addExtraHighlightFromEPUBCFI.
    scriptBridge.evaluate("_ACS.Selection.clearExtraHighlights()");
  }

  @Override
  public ListenableFuture<String> getAnnotationAt(PointF location) {
    checkNotShutDown();
    HandlerFuture<String> future = new HandlerFuture<>();
    // The span class attribute is requested at the truncated point.
    webView.requestClassAttrOfSpan((int) location.x, (int) location.y,
        future.handler.obtainMessage());
    return future;
  }

  @Override
  public void setViewerListener(MotionEventListener contentListener) {
    touchListener = contentListener;
    // Replaces the bridge's tap listener with a wrapper around contentListener.
    scriptBridge.tapListener = new MotionEventListener() {
      @Override
      public void onEvent(TouchEvent e) {
        // A tap that arrives before the scroll has finished only marks it finished and is
        // swallowed.
        if (scrollState != PageView.ScrollState.SCROLL_FINISHED) {
          scrollState = PageView.ScrollState.SCROLL_FINISHED;
        }
        else {
          int slop = webView.getNavSlop();
          MotionEvent event = e.event;
          if (e.hitType == TouchEvent.HitType.NORMAL && event != null) {
            // Normal taps are shifted by the navigation slop, undoing the slop offset used when
            // scrolling. With x 12.6 and slop 8, x becomes floor(20.6) = 20.
            int x = (int) Math.floor(event.getX() + slop);
            int y = (int) Math.floor(event.getY() + slop);
            e.event.setLocation(x, y);
          }
          touchListener.onEvent(e);

          // Highlight taps also send the highlight id to highlightListener, which must have been
          // set through setViewAction.
          if (e.hitType == TouchEvent.HitType.HIGHLIGHT) {
            highlightListener.onTextReady(e.target);
          }
        }
      }
    };
  }

  @Override
  public void setRequestCallback(
      Request2.RequestCallback requestCallback) {
    scriptBridge.eventHandler = requestCallback;
  }

  @Override
  public void setScrollListener(
      Request2 request) {
    ScriptLoader builder = scriptBridge;
    // The request URL is quoted as a JSON string, so quotes and backslashes inside it do not break
    // the script.
    String message = request.url;
    Futures.addCallback(builder.evaluate(String.format(Locale.US,
        "_ACS.acsmessage.postMessage(%s)", JSONObject.quote(message))),
        ScriptLoader.newTrackClickCallback(), MainThreadExecutor.current());
  }

  @Override
  public void setGestureListener(PageView.ScrollState e) {
    // Read by the tap wrapper in setViewerListener.
    scrollState = e;
  }

  @Override
  public void setEnabled(boolean enabled) {
    scriptBridge.setTouchEnabled(enabled);
  }

  @Override
  public void setTouchListener(PageEventListener player) {
    // The navigator is what enables the externalplayer callbacks and the player scripts.
    scriptBridge.navigator = player;
  }

  @Override
  public void setTextZoom(int playId) {
    ScriptLoader builder = scriptBridge;
    // Without a navigator the media-ended notice is not sent.
    if (builder.navigator != null) {
      builder.evaluate(String.format(Locale.US, "_ACS.Player.postMediaEnded(%d)", playId));
    }
  }

  // constants
  private static final Function<List<WebView.BookmarkData>, WebView.BookmarkData>
      MERGE_BOOKMARK_DATA =
      new Function<List<WebView.BookmarkData>, WebView.BookmarkData>() {
        @Override
        public WebView.BookmarkData apply(List<WebView.BookmarkData> input) {
          // Later non-null items replace nodeIndex and offset, and a caption survives unless a
          // later item has its own. Browser (5, 10, "Ch1") followed by script (7, 2, null) gives
          // (7, 2, "Ch1"); an all-null list gives (0, 0, null).
          int nodeIndex = 0;
          int offset = 0;
          String caption = null;
          for (WebView.BookmarkData item : input) {
            if (item != null) {
              nodeIndex = item.nodeIndex;
              offset = item.offset;
              caption = item.caption != null ? item.caption : caption;
            }
          }
          return new WebView.BookmarkData(nodeIndex, offset, caption);
        }
      };

  /**
   * Built in a field initializer, so the handler exists before the constructor posts message 0.
   */
  final Handler handler = new Handler(new RenderingCallback());

  // constants
  private final WebView.FileScrambleListener fileScrambleListener;
  /**
   * Key passed to the WebView before the chapter loads in message 2.
   */
  private final int jpegScrambleKey;
  /**
   * Consulted by getBookmark and getPointForOffset.
   */
  private final RenderCondition renderCondition;
  private final boolean debugEnabled;
  private final boolean externalPlayerEnabled;

  // pagination applied to the document
  private ReadingDirection paginationMode;

  // data
  final WebView webView;
  private final TapDetector gestureDispatcher =
      new TapDetector();
  /**
   * Filled by onReceivedLoadError and exposed read-only by getFailedUrls.
   */
  Set<String> failedUrls = null;
  /** Web-facing API for requesting scripts and state changes in open document */
  final ScriptLoader scriptBridge;

  // state: search
  private String findQuery;
  private String findContext;
  /**
   * Last query, delimiters and match count, used by performFind to skip repeated findAll calls.
   */
  private int findMatchCount;

  // state: selection
  String selectedText = null;

  // state: results
  private StringConsumer highlightListener;
  private MotionEventListener touchListener;

  // state: session
  private PageView.ScrollState scrollState;

  // touch event being dispatched, read by the selection hit tests
  TapEvent pendingTouchEvent = null;

  public EpubWebRenderer(WebView webview, RenderSpec info,
                         ReadingDirection mode, EpubWebRenderer.RenderCondition condition,
                         int renderKey, WebView.FileScrambleListener scrambleListener,
                         boolean enableDebugDialog) {
    super(info);
    this.webView = webview;
    this.jpegScrambleKey = renderKey;
    this.fileScrambleListener = scrambleListener;
    // A spec that is not zoomable never paginates, whatever mode is passed in.
    paginationMode =
        !info.zoomable ? ReadingDirection.NONE : mode;
    renderCondition = condition;
    debugEnabled = enableDebugDialog;
    ScriptLoader builder = new ScriptLoader(webView.getContext().getAssets(),
        new ScriptLoader.ScriptBridge() {
          @Override
          public void evaluate(final String script, final Message callback) {
            // evaluate waits for the renderer's ready listeners, while dispatch below runs at
            // once. After shutdown both reply with a null result, so waiting futures still
            // complete.
            addReadyListener(new ReadyListener() {
              @Override
              public void onReady(Renderer receiver) {
                  if (shutDown) {
                      if (callback != null) {
                          callback.obj = null;
                          callback.sendToTarget();
                      }
                  }
                  else {
                      webView.runJavaScript(script, callback);
                  }
              }
            });
          }

          @Override
          public void dispatch(String script, Message callback) {
            if (shutDown) {
              callback.obj = null;
              callback.sendToTarget();
            }
            else {
              webView.runJavaScript(script, callback);
            }
          }
        });
    builder.contentListener =
        new StringCallback() {
          @Override
          public void onTextSelected(String statusText) {
            // A finished text selection clears the WebView selection while the renderer is live,
            // and is then forwarded to highlights if set.
            if (!shutDown) {
              clearSelection();
            }
            final StringCallback handler = highlights;
            if (handler != null) {
              handler.onTextSelected(statusText);
            }
          }

          @Override
          public void onTextChanged(String newText) {
            final StringCallback handler = highlights;
            if (handler != null) {
              handler.onTextChanged(newText);
            }
          }
        };
    // Touch is switched on in the bridge only when debugging is on; otherwise the bridge keeps its
    // own default.
    if (debugEnabled) {
      builder.setTouchEnabled(debugEnabled);
    }
    this.scriptBridge = builder;
    // Posting message 0 starts the load chain.
    handler.sendEmptyMessage(0);
    this.externalPlayerEnabled = info.reflow;
  }
}
