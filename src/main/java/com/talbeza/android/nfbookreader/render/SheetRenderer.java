/*
 * Keeps one shared instance that renders page sheets on a background thread. setSheets supplies
 * the visible sheets and setRenderingSheets the sheets to prepare ahead. Each of these calls
 * reuses slots with the same first page and wakes the thread. The thread renders unrendered sheets
 * first, then redraws visible sheets below GOOD, and posts listener.onChanged through handler
 * after each one. Separately, acquire and release keep a reference count of PageRenderer objects
 * per PageProvider. INSTANCE's monitor guards the shared lists; rendering begins only after start,
 * and destroy stops the thread.
 */
package com.talbeza.android.nfbookreader.render;

import android.os.Handler;

import com.talbeza.android.nfbookreader.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

final public class SheetRenderer {
  public static interface Renderer {
    public PageInfo render(int page, boolean same);
    public boolean canWait();
    public void waitIdle();
  }

  public static interface Listener {
    public void onChanged();
  }

  /**
   * State of one sheet: its provider, whether its last result is missing or below GOOD, and the
   * result written by the render thread.
   */
  public final class SheetSlot {
    public PageProvider page;
    public boolean poor;
    PageInfo renderedSheet = null;
  }

  /**
   * Reference-counted renderer for one PageProvider. The count starts at 1 because a holder is
   * only created by the first acquire.
   */
  private final class SheetHolder {
    PageProvider page;
    PageProvider.PageRenderer renderInfo;
    int refCount;

    public SheetHolder(PageProvider page) {
      this.page = page;
      this.renderInfo = page.acquireRenderer();
      this.refCount = 1;
    }
  }

  /**
   * The single instance. Its monitor is the lock for the sheet lists, entries and the thread
   * reference.
   */
  static SheetRenderer INSTANCE = new SheetRenderer();
  final String tag = getClass().getSimpleName();
  Renderer renderer;
  public Listener listener;

  Handler handler;
  RenderThread renderThread;
  AtomicBoolean running = new AtomicBoolean(false);
  SheetSlot [] sheets;
  SheetSlot [] renderingSheets;
  ArrayList<SheetHolder> entries = new ArrayList<SheetHolder>();

  private SheetRenderer() {
  }

  /**
   * Linear search by first page. A null array, null slots and slots without a page are skipped;
   * null means no match.
   */
  private static SheetSlot findSheet(SheetSlot[] array, int index) {

    if (array != null) {
      for (SheetSlot iter : array) {
        if (iter != null && iter.page != null && iter.page.getFirstPage() == index) {
          return iter;
        }
      }
    }
    return null;
  }

  public static SheetRenderer getInstance() { return INSTANCE; }

  /**
   * レンダリングスレッドを起動する。
   * もし既にスレッドが動いている場合、何もしない。
   */
  public final void start() {

    // Starting and then waking at once makes the thread's first pause return immediately, so it
    // renders whatever sheets are already set.
    if (!running.get()) {
      running.set(true);
      synchronized (INSTANCE) {
        renderThread = new RenderThread();
      }
      renderThread.start();
      renderThread.wakeUp();
    }
  }

  /**
   * レンダリングスレッドを止め、シートと描画元を手放す。start で再び起動できる。
   */
  public final void destroy() {
    // Clearing running and waking the thread lets its loop end; the thread then clears its own
    // reference as it exits.
    running.set(false);
    if (renderThread != null) {
      renderThread.wakeUp();
    }
    synchronized (INSTANCE) {
      sheets = null;
      renderingSheets = null;
    }
    renderer = null;
  }

  /**
   * Providers are matched by identity. Each call must be balanced by one release of the returned
   * renderer.
   */
  public final PageProvider.PageRenderer acquire(PageProvider page) {
    synchronized (INSTANCE) {

      for (SheetHolder holder : entries) {
        if (holder.page == page) {
          holder.refCount += 1;
          return holder.renderInfo;
        }
      }
      SheetHolder holder = new SheetHolder(page);
      entries.add(holder);
      return holder.renderInfo;
    }
  }

  public final void release(PageProvider.PageRenderer info) {
    synchronized (INSTANCE) {

      // A renderer not found in entries is ignored. After a removal at zero the loop breaks,
      // because advancing the for-each over the changed list could throw
      // ConcurrentModificationException.
      for (SheetHolder holder : entries) {
        if (holder.renderInfo != info) {
          continue;
        }

        holder.refCount -= 1;
        boolean terminate = false;
        if (holder.refCount == 0) {
          holder.renderInfo.release();
          terminate = true;
        }
        if (terminate) {
          entries.remove(holder);
        }
        break;
      }
    }
  }

  /*****
   *  @param sheets PageProviderの配列
   */
  public final boolean setSheets(PageProvider [] sheets){

    new StringBuilder().append(tag).append("::setSheets()");
    DebugLog.debugDetail();
    synchronized (INSTANCE) {

      // A null array clears both the visible list and the ahead list.
      if (sheets == null) {
        this.sheets = null;
        this.renderingSheets = null;
      }

      // Change detection compares only the first page and the length. Null input gives -1,0 and an
      // unset list gives 0,0, so clearing an empty renderer still reports a change. An array with
      // the same first page and length returns false even if later pages differ. A non-null array
      // must not be empty, because element 0 is read.
      int index = -1;
      int count = 0;
      if (sheets != null) {
        index = sheets[0].getFirstPage();
        count = sheets.length;
      }

      int currentIndex = 0;
      int currentCount = 0;
      if (this.sheets != null) {
        currentIndex = this.sheets[0].page.getFirstPage();
        currentCount = this.sheets.length;
      }

      if (index == currentIndex && count == currentCount) {
        return false;
      }

      if (sheets != null) {

        // Each new slot is taken from the old visible list, then from the ahead list, matched by
        // first page, so a rendered result moves with its page instead of being redrawn. Moving
        // from pages 4,5 to 5,6 keeps the slot for page 5.
        SheetSlot [] oldSheets = this.sheets;
        this.sheets = new SheetSlot[sheets.length];

        int dstIndex = 0;
        for (PageProvider iter : sheets) {
          this.sheets[dstIndex] = findSheet(oldSheets, iter.getFirstPage());
          if (this.sheets[dstIndex] == null) {
            this.sheets[dstIndex] = findSheet(renderingSheets, iter.getFirstPage());
          }
          if (this.sheets[dstIndex] == null) {
            this.sheets[dstIndex] = new SheetSlot();
            this.sheets[dstIndex].page = iter;
          }
          // Marked poor when there is no result yet or the result's recorded quality is not GOOD.
          this.sheets[dstIndex].poor
              = this.sheets[dstIndex].renderedSheet == null ||
            !this.sheets[dstIndex].renderedSheet.page.source.quality.equals(Quality.GOOD);
          dstIndex += 1;
        }
      }
    }

    // renderThread exists only after start, hence the running check.
    if (running.get()) {
      renderThread.wakeUp();
    }
    return true;
  }

  /**
   * Returns null when no sheets are set. Otherwise it returns one entry per slot, with null where
   * nothing has been rendered yet.
   */
  public final PageInfo [] getRenderedSheets(){
    PageInfo [] infos = null;
    ArrayList<PageInfo> work = new ArrayList<PageInfo>();
    if (sheets != null) {
      for (SheetSlot iter : sheets) {
        if (iter == null) {
          work.add(null);
        } else {
          work.add(iter.renderedSheet);
        }
      }
      infos = work.toArray(new PageInfo[0]);
    }
    return infos;
  }

  /**
   * 次にレンダリングすべきsheetを取り出す。
   * trueなら未描画のsheetを、falseなら品質がGOODでないsheetを探す。
   */
  private SheetSlot pickSheet(boolean ignorePoorSheets) {

    synchronized (INSTANCE) {
      if (sheets == null) {
        return null;
      }

      // With true, the first visible slot without a result is picked, then the first ahead slot
      // without one. With false, only visible slots with a non-GOOD result qualify, so ahead
      // sheets are never redrawn for quality.
      for (SheetSlot iter : sheets) {
        if (ignorePoorSheets) {
          if (iter.renderedSheet == null) {
            return iter;
          }
        } else {
          // Reached only after the unrendered pass found nothing. A slot added since then without a
          // result is left for the next unrendered pass.
          if (iter.renderedSheet != null && !iter.renderedSheet.page.source.quality.equals(Quality.GOOD)) {
            return iter;
          }
        }
      }

      if (!ignorePoorSheets) {
        return null;
      }

      if (renderingSheets == null) {
        return null;
      }
      for (SheetSlot iter : renderingSheets) {
        if (iter.renderedSheet == null) {
          return iter;
        }
      }
      return null;
    }
  }

  /*****
   *  @param sheets 描画するPageProviderの配列
   */
  public final boolean setRenderingSheets(PageProvider [] sheets){

    new StringBuilder().append(tag).append("::setRenderingSheet()");
    DebugLog.debugDetail();
    synchronized (INSTANCE) {

      // Here null input gives 0,0, the same as an unset list, so passing null when nothing is set
      // returns false without a wake-up. As in setSheets, only the first page and the length are
      // compared.
      int index = 0, count = 0;
      if (sheets != null) {
        index = sheets[0].getFirstPage();
        count = sheets.length;
      }

      int currentIndex = 0, currentCount = 0;
      if (renderingSheets != null) {
        currentIndex = renderingSheets[0].page.getFirstPage();
        currentCount = renderingSheets.length;
      }

      if (index == currentIndex && count == currentCount) {
        return false;
      }

      if (sheets == null) {
        this.renderingSheets = null;
      }
      if (sheets != null) {
        SheetSlot [] oldSheets = this.renderingSheets;
        this.renderingSheets = new SheetSlot[sheets.length];

        int dstIndex = 0;
        for (PageProvider iter : sheets) {
          // Slots are reused only from the previous ahead list, never from the visible list.
          this.renderingSheets[dstIndex] = findSheet(oldSheets, iter.getFirstPage());
          if (this.renderingSheets[dstIndex] == null) {
            // コピー対象がなかったので、作る
            this.renderingSheets[dstIndex] = findSheet(this.renderingSheets, iter.getFirstPage());
            if (this.renderingSheets[dstIndex] == null) {
              this.renderingSheets[dstIndex] = new SheetSlot();
              this.renderingSheets[dstIndex].page = iter;
            }
          }
          this.renderingSheets[dstIndex].poor
              = this.renderingSheets[dstIndex].renderedSheet == null ||
                  !this.renderingSheets[dstIndex].renderedSheet.page.source.quality.equals(Quality.GOOD);

          dstIndex += 1;
        }
      }
    }

    if (running.get()) {
      renderThread.wakeUp();
    }

    return true;
  }

  /**
   * ここから描画メインフロー
   */
  public final class RenderThread extends Thread {

    /**
     * Calls the renderer's waitIdle on a separate thread and sets done when it returns.
     */
    private final class WaitThread extends Thread {
      private AtomicBoolean done;

      public WaitThread(AtomicBoolean done) {
        this.done = done;
      }

      @Override
      public final void run() {
        renderer.waitIdle();
        done.set(true);
      }
    }

    @Override
    public final void run() {
      new StringBuilder().append(tag).append("::ComicRendererThread:start()");
      DebugLog.debugDetail();
      // Each round waits for a wake-up, then renders until nothing is pending.
      while (running.get()) {
        pause();
        renderPending();
      }

      // Runs only after running is false. Unless a newer thread has been started, the singleton
      // then holds no sheets or renderer.
      synchronized (INSTANCE) {
        // Stops an exiting old thread from clearing state that a thread started later is now
        // using.
        if (renderThread == this) {
          sheets = null;
          renderingSheets = null;
          renderer = null;
          renderThread = null;
        }
      }

      new StringBuilder().append(tag).append("::ComicRendererThread:done()");
      DebugLog.debugDetail();
    }

    /** Set by wakeUp, so a wakeUp made before pause waits is not lost. */
    private boolean wakeRequested = false;

    /**
     * Requests a garbage collection before idling. A wake-up that arrived while rendering skips
     * the wait through the flag, and an interrupt ends the wait the same way.
     */
    private synchronized void pause() {
      try {
        System.gc();
        if (!wakeRequested) {
          wait();
        }
      } catch (InterruptedException e) {
      }
      wakeRequested = false;
    }

    final synchronized void wakeUp() {
      wakeRequested = true;
      notify();
    }

    private final void renderPending() {

      for (;;) {
        if (!running.get()) {
          return;
        }

        // まず未描画のシートを、なければ品質の低いシートを探す
        boolean ignoreRendered = true;
        // Example: visible sheets 4 and 5, with 4 drawn POOR and 5 not drawn. Page 5 is rendered
        // first with same true, then page 4 with same false.
        SheetSlot targetSheet = pickSheet(ignoreRendered);
        if (targetSheet == null) {
          ignoreRendered = false;
          targetSheet = pickSheet(ignoreRendered);
        }
        if (targetSheet != null) {
          // The second argument is true on the unrendered pass and false on the quality pass.
          targetSheet.renderedSheet = renderer.render(targetSheet.page.getFirstPage(), ignoreRendered);
          new StringBuilder().append(tag).append("::doRenderer():mRenderedSheet = ").append(targetSheet.renderedSheet);
          DebugLog.debugDetail();
          // Posts only when both handler and listener are set. The listener is checked again when
          // the task runs because it may have been cleared in between.
          if (handler != null && listener != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                if (listener != null) {
                  listener.onChanged();
                }
              }
            });
          }
          continue;
        }

        // With nothing left to render, the loop ends unless the renderer can wait for idleness; if
        // it can, the thread blocks on waitIdle and then looks for work again.
        if (renderer == null || !renderer.canWait()) {
          break;
        }

        // The join is repeated after an interrupt as long as running stays set and waitIdle has
        // not returned.
        AtomicBoolean done = new AtomicBoolean(false);
        WaitThread waitThread = new WaitThread(done);
        waitThread.start();

        while (running.get() && !done.get()) {
          try{
            waitThread.join();
          }catch(InterruptedException e1){
            // ignore
          }
        }
      }

    }
  }

  /**
   * Blocks the caller, polling every 500 ms, until every acquired renderer has been released.
   * Interrupts do not end the wait.
   */
  public final void awaitEmpty() {

    while (hasEntries()) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }
    }

    DebugLog.debugDetail();
  }

  private boolean hasEntries() {
    synchronized (INSTANCE) {
      return !entries.isEmpty();
    }
  }
}
