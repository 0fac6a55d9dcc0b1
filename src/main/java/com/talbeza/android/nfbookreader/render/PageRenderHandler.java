/*
 * Runs the rendering side of a paginated reader on a message handler: it answers UI requests for
 * sheets, thumbnails and link hits, and drives the shared SheetRenderer that draws sheets on its
 * own thread. The constructor wires the SheetRenderer singleton to the UI handler and to this
 * object, and the resume, pause and destroy messages restart, stop or tear it down. Scroll
 * messages store the visible sheets in pageSheets, which the link lookups later search, and queue
 * one neighbouring sheet for prefetch. When pagination yields no pages, one image URI per chapter
 * is queued in downloadList; waitIdle fetches them one per call starting at the current page, and
 * render drops a page's entry once that page is drawn.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageRange;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.epub.ContentReference;
import com.talbeza.android.nfbookreader.epub.download.ResourceDownloader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SheetRenderer.Renderer so the singleton renderer can call back into it; pagination,
 * currentPage, renderState and the drawing settings are inherited fields.
 */
final class PageRenderHandler extends PageRenderer implements SheetRenderer.Renderer {
	private final String tag = getClass().getSimpleName();
	private       SheetRenderer renderer;
	private       Handler handler;
	/**
	 * Sheets last sent for display by a scroll-offset message; the link lookups search only these,
	 * and they stay null until the first such message.
	 */
	private       PageProvider[] pageSheets;

	/**
	 * DL した時の "ダウンロード先インデックス"→"ファイルURL" のマップ
	 */
	private Map<Integer,String> downloadList;
	private Map<Integer,String> pendingRequests;
	/**
	 * Offset along the scroll axis from the previous scroll message; -1 means none yet, so a first
	 * scroll at any offset of zero or more counts as forward.
	 */
	private int lastScrollIndex;

	/**
	 * Both sheet lists are cleared before start(), so the render thread has nothing to draw until
	 * a scroll message supplies sheets.
	 */
	public PageRenderHandler(Handler uiThreadHandler, int preRenderPageSize) {
		super(uiThreadHandler, preRenderPageSize);
		renderState = new PageRange.MutablePageRange();
		lastScrollIndex = -1;

		handler = uiThreadHandler;
		renderer = SheetRenderer.getInstance();
		renderer.handler = handler;
		renderer.setRenderingSheets(null);
		renderer.setSheets(null);
		renderer.renderer = this;
		renderer.start();

		downloadList = new HashMap<Integer,String>();
		pendingRequests = new HashMap<Integer,String>();
	}

	@Override
	public final com.talbeza.android.nfbookreader.PageNoManager getRenderState() {
		return renderState;
	}

	/**
	 * The download queue is rebuilt only when the new pagination has no pages, keyed by chapter
	 * index; for example, three chapters give keys 0, 1 and 2, each mapped to that chapter's URI
	 * plus "/0.jpeg". Otherwise the queue is left as it was.
	 */
	@Override
	protected final void paginate(MessageFuture<Serializable,PageProgressionDirection> paginationFuture) {
		super.paginate(paginationFuture);

		if (pagination != null) {
			List<ContentReference> contents = pagination.getChapters();
			if (!pagination.hasPages()) {
				if (downloadList != null) {
					downloadList.clear();
				}
				int max = contents.size();
				for (int i=0;i<max;i++) {
					downloadList.put(i, contents.get(i).uri.toString() + "/0.jpeg");
				}
			}
		}
	}

	/**
	 * Cases handled only here leave consumed false; the lifecycle messages and unknown codes
	 * return whatever PageRenderer.handleMessage returns after any local work.
	 */
	@Override
	public final boolean handleMessage(Message message) {
		boolean consumed = false;
		new StringBuilder().append(tag).append(":handleMessage(").append(message.what).append(")");
		DebugLog.debugDetail();
		switch (message.what) {
		case 16:
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_RESUME)");
			DebugLog.debugDetail();
			if (renderer != null) {
				renderer.renderer = this;
				renderer.start();
			}
			consumed = super.handleMessage(message);
			break;
		case 15:
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_PAUSE)");
			DebugLog.debugDetail();
			if (renderer != null) {
				SheetRenderer sheetRenderer = renderer;
				new StringBuilder().append(sheetRenderer.tag).append("::abortComicRenderedThread()");
				DebugLog.debugDetail();
				// stop the running render thread before dropping its sheets
				if (sheetRenderer.running != null && sheetRenderer.running.get()) {
					sheetRenderer.running.set(false);
					sheetRenderer.renderThread.wakeUp();
					Thread.yield();
				}
				// Both lists are nulled inside one block on the singleton's monitor, so code
				// synchronizing on the same object sees them change together.
				synchronized (SheetRenderer.INSTANCE) {
					sheetRenderer.sheets = null;
					sheetRenderer.renderingSheets = null;
				}
				new StringBuilder().append(sheetRenderer.tag).append("::abortComicRenderedThread() done");
				DebugLog.debugDetail();
				renderer.setSheets(null);
				renderer.setRenderingSheets(null);
			}
			// Resetting the scroll index makes the first scroll after a resume count as forward.
			lastScrollIndex = -1;
			consumed = super.handleMessage(message);
			break;
		case 17:
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_DESTROY)");
			DebugLog.debugDetail();
			handler = null;
			if (renderer != null) {
				renderer.destroy();
			}
			renderer = null;
			consumed = super.handleMessage(message);
			break;
		case 1:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CURRENT_PAGE_CHANGED)");
			DebugLog.debugDetail();
			int newPage = message.arg1;
			if (pagination != null) {
				int oldPage = currentPage;
				currentPage = newPage;

				PageProvider sheet = pagination.getPageAt(newPage);
				// The sheet at the new page is invalidated only when it does not also hold the old
				// page, so moving between pages of one sheet keeps its drawing.
				if (sheet != null && !sheet.containsPage(oldPage)) {
					sheet.invalidate();
				}
			}
			break;
		}
		case 53:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CURRENT_SCROLL_OFFSET)");
			DebugLog.debugDetail();
			SheetController.PageLayout requestedPageLayout = (SheetController.PageLayout) message.obj;
			if (pagination == null) { break; }

			PageProvider[] sheets    = pagination.getPagesFor(requestedPageLayout);
			// Forward means the offset on the active axis grew past the last one; for example,
			// last 200 and offsetX 350 in a horizontal layout give forward, while equal offsets
			// count as backward.
			boolean forward   = requestedPageLayout.isVertical() ? (lastScrollIndex < requestedPageLayout.offsetY ? true : false) : (lastScrollIndex < requestedPageLayout.offsetX ? true : false);
			PageProvider[] prefech   = new PageProvider[1];
			int index     = -1;
			// Both branches store the active-axis offset, so lastScrollIndex always ends up
			// holding the latest offset.
			lastScrollIndex = forward ? requestedPageLayout.isVertical() ? requestedPageLayout.offsetY : requestedPageLayout.offsetX : requestedPageLayout.isVertical() ? requestedPageLayout.offsetY : requestedPageLayout.offsetX;

			renderer.setSheets(sheets);
			pageSheets = sheets;

			// the page after the visible sheets when scrolling forward, else the one before them
			if (forward) {
				index =  sheets[sheets.length - 1].getFirstPage() + 1;
			} else {
				index =  sheets[0].getFirstPage() - 1;
				// A first page of 0 gives -1 here, which skips the prefetch below.
				if (index < 0) { index = -1; }
			}

			// prefetch the neighbouring sheet
			if (index != -1) {
				// Only this single neighbour is queued for rendering, and the null branches clear
				// any earlier prefetch.
				prefech[0] = pagination.getPageAt(index);
				if (prefech[0] != null) {
					DebugLog.debugDetail();
					renderer.setRenderingSheets(prefech);
				} else {
					renderer.setRenderingSheets(null);
				}
			} else {
				renderer.setRenderingSheets(null);
			}

			// Reply 24 carries the visible sheets back to the UI handler with arg1 set to 0.
			Message msg = handler.obtainMessage();
			msg.what = 24;
			msg.obj  = sheets;
			msg.arg1 = 0;
			msg.sendToTarget();
			break;
		}
		case 57:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_SHEET_SCROLL_OFFSET)");
			DebugLog.debugDetail();
			SheetController.PageLayout requestedPageLayout = (SheetController.PageLayout) message.obj;

			if (pagination != null) {
				// Unlike the scroll case, this looks up one sheet and changes neither the
				// renderer's sheets nor lastScrollIndex; without pagination no reply is sent.
				PageProvider sheets = pagination.getPageFor(requestedPageLayout);
				Message reply = handler.obtainMessage();
				reply.what = 25;
				reply.obj = sheets;
				reply.arg1 = 0;
				reply.sendToTarget();
			}
			break;
		}
		case 54:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_SHEET_PAGE_NO)");
			DebugLog.debugDetail();
			@SuppressWarnings("unchecked") MessageFuture<Integer, PageProvider> pageFuture = (MessageFuture<Integer, PageProvider>) message.obj;
			int type = pageFuture.payload;
			// The caller (SheetController.showPageNo) blocks until this is answered, so it is
			// answered while no pagination is kept too (a new view size discards it until the
			// book is paginated again): with no sheet, null.
			PageProvider sheet = pagination == null ? null : pagination.getPageAt(type);
			pageFuture.setResult(sheet);
			new StringBuilder("sheet:").append(sheet);
			DebugLog.debugDetail();
			break;
		}
		case 55:
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_SCROLL_DIRECTION)");
			DebugLog.debugDetail();
			// Read by mapTouchPoint to decide whether right-to-left x coordinates are mirrored.
			scrollDirection = (PageView.ScrollDirection)message.obj;
			break;
		case 56:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_ANIMATION_TYPE)");
			DebugLog.debugDetail();
			animationType = (PageView.AnimationType)message.obj;
			break;
		}
		case 43:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_PAGE_THUMBNAIL)");
			DebugLog.debugDetail();

			int width  = message.arg1;
			int height = message.arg2;

			// The thumbnail is rendered synchronously on this thread at arg1 by arg2 pixels, and
			// the waiting future gets null when there is no pagination, no page or no acquired
			// renderer.
			@SuppressWarnings("unchecked")
			MessageFuture<Integer, Bitmap> future = (MessageFuture<Integer, Bitmap>) message.obj;
			int thumnailPage = future.payload;
			Bitmap resultBmp = renderThumnail(thumnailPage, new IntSize(width, height));
			future.setResult(resultBmp);
			break;
		}
		case 20:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_LINK_PATH)");
			DebugLog.debugDetail();
			@SuppressWarnings("unchecked")
			MessageFuture<PointF,Path> future = (MessageFuture<PointF,Path>) message.obj;
			PointF tapPoint = future.payload;
			// Both link lookups go through the sheets from the last scroll message, so taps before
			// any scroll find nothing.
			Path path = getLinkPath(tapPoint);
			future.setResult(path);
			break;
		}
		case 21:
		{
			new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_LINK_TARGET)");
			DebugLog.debugDetail();
			@SuppressWarnings({"unchecked", "rawtypes"})
			MessageFuture<PointF,TaggedValue> future = (MessageFuture<PointF,TaggedValue>) message.obj;
			PointF tapPoint = future.payload;
			TaggedValue result = getLinkTarget(tapPoint);
			future.setResult(result);
			break;
		}
		default:
			consumed = super.handleMessage(message);
			break;
		}
		return consumed;
	}

	/**
	 * Borrows the sheet's renderer from SheetRenderer and gives it back in the finally block, even
	 * if renderTile throws.
	 */
	private Bitmap renderThumnail(int thumnailPage, IntSize pageSize) {
		Bitmap bmp = null;
		if (pagination != null) {
			PageProvider pr = pagination.getPageAt(thumnailPage);
			if (pr != null) {
				PageProvider.PageRenderer image = renderer.acquire(pr);
				if (image != null) {
					try {
						bmp = image.renderTile(thumnailPage, pageSize);
					} finally {
						renderer.release(image);
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * Searches pageSheets in order and hit-tests only the first sheet whose bounds contain the
	 * tap; a tap outside every sheet gives null.
	 */
	private TaggedValue getLinkTarget(PointF tapPoint) {
		TaggedValue result = null;
		if (pagination != null) {
			PageProgressionDirection pageProgressionDirection = pagination.getSpreadLayout();
			if (renderer != null && pageSheets != null) {
				for (PageProvider sheet: pageSheets) {
					PointF mappedPoint = mapTouchPoint(pageProgressionDirection, sheet, tapPoint);
					if (mappedPoint != null) {
						result = sheet.hitTest(mappedPoint);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same search as getLinkTarget but returns the selection outline of the first sheet
	 * that contains the tap.
	 */
	private Path getLinkPath(PointF tapPoint) {
		if (pagination == null) { return null; }
		PageProgressionDirection pageProgressionDirection = pagination.getSpreadLayout();
		Path result = null;
		if (renderer != null && pageSheets != null) {
			for (PageProvider sheet: pageSheets) {
				PointF mappedPoint = mapTouchPoint(pageProgressionDirection, sheet, tapPoint);
				if (mappedPoint != null) {
					result = sheet.getSelectionPath(mappedPoint);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Treats pageCount and currentIndex as the sheet's x and y origin in scroll space and checks
	 * the tap against that rectangle, edges included. For example, pageCount 100, bounds width 50
	 * and tap x 120.7 truncate to 120 and map to local x 20; in right-to-left horizontal scrolling
	 * with a page width of 50 this becomes 30.
	 */
	private PointF mapTouchPoint(PageProgressionDirection pageProgressionDirection, PageProvider sheet, PointF touchPoint) {
		int scrollX   = (int)touchPoint.x;
		int scrollY   = (int)touchPoint.y;
		RectF sheetRect = sheet.getBounds();
		if (!(sheet.pageCount <= scrollX && sheet.pageCount + sheetRect.width() >= scrollX && sheet.currentIndex <= scrollY && sheet.currentIndex + sheetRect.height() >= scrollY)) {
			return null;
		}
		// The mapped x comes from the truncated value, while y keeps its fraction.
		PointF mappedPoint = new PointF(scrollX - sheet.pageCount, touchPoint.y - sheet.currentIndex);
		if (pageProgressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
			mappedPoint.x = sheet.getPageSize().width - mappedPoint.x;
		}
		return mappedPoint;
	}

	/** DL 済みのファイルがキャッシュにあれば true */
	private static boolean isDownloaded(String uriString) {
		// A download counts as done only when the cache file exists; a null from getCacheFile
		// counts as not done.
		java.io.File file = ResourceDownloader.getCacheFile(uriString);
		return file != null && file.exists();
	}

	/**
	 * Returns null when there is no pagination, no SheetRenderer (after destroy), no sheet at the
	 * page, or no acquired renderer.
	 */
	@Override
	public final PageInfo render(int targetPage, boolean isPreview) {
		DebugLog.debugDetail();
		if (pagination == null) { return null; }
		// The queue key is the page's offset from renderState's first page; for example, first
		// page 0 and target 5 give key 5, and that page's pending download is dropped once it is
		// drawn.
		int index = targetPage - renderState.firstPage();

		// download イメージがあれば除外する
		if (downloadList.containsKey(index)) {
			new StringBuilder("Remove from DownloadList: ").append(downloadList.get(Integer.valueOf(index)));
			DebugLog.debugDetail();
			downloadList.remove(Integer.valueOf(index));
		}

		PageProvider sheet = pagination.getPageAt(targetPage);
		SheetRenderer sheetRenderer = renderer;
		if (sheetRenderer == null || sheet == null) {
			return null;
		}
		// The sheet is drawn with its own renderer from the SheetRenderer, not the selector that
		// renderSheet takes for the current page (nothing here sets it). With no image nothing can
		// be rendered yet, so the caller gets null, as when pagination or renderer is missing.
		PageProvider.PageRenderer image = sheetRenderer.acquire(sheet);
		if (image == null) {
			return null;
		}
		PageState state = new PageState(sheet, image);
		state.retryCount = maxTileSize;
		state.tileRequest = bitmapCache;
		state.ready = drawGutter;
		PageInfo result = renderRequest(state);
		sheetRenderer.release(image);
		return result;
	}

	/**
	 * Handles at most one queued download per call: it walks page numbers from currentPage upward,
	 * wraps from lastPage to firstPage, and stops at the first queued entry or on returning to the
	 * start. For example, pages 0 to 4 with currentPage 3 are checked in the order 3, 4, 0, 1, 2.
	 */
	@Override
	public final void waitIdle() {
		DebugLog.debugDetail();

		// DL 完了したものは除去される
		new StringBuilder("mDownloadList.size = ").append(downloadList.size());
		DebugLog.debugDetail();

		ResourceDownloader downloader = new ResourceDownloader();
		if (ResourceDownloader.isWorkerAlive()) {
			int ref = currentPage;
			// 現在のページから読込を開始
			int index = ref;
			// The loop ends through the breaks after a queued entry or through the wrap back to
			// the start page.
			while (index != Integer.MIN_VALUE) {
				if (downloadList.containsKey(index)) {
					DebugLog.debugDetail();
					String uriString = downloadList.get(index);

					if (isDownloaded(uriString)) {
						// 画像取得済
						new StringBuilder("skip: Remove from DownloadList: ").append(downloadList.get(Integer.valueOf(index)));
						DebugLog.debugDetail();
						downloadList.remove(Integer.valueOf(index));
						new StringBuilder("mDownloadList.size = ").append(downloadList.size());
						DebugLog.debugDetail();
						break;
					}

					// A fresh abort flag is made for each request, and nothing here sets it.
					AtomicBoolean abortFlag = new AtomicBoolean(false);
					downloader.requestDownload(uriString, abortFlag);
					// 画像取得後はダウンロードリストから消す
					downloadList.remove(Integer.valueOf(index));

					// 画像を取得できなかった場合は以降の取得を中止
					if (!isDownloaded(uriString)) {
						DebugLog.logError("Auto Download Error!");
						break;
					}
					// 次に表示する画像を取得したので、本メソッドからは抜ける
					DebugLog.debugDetail();
					new StringBuilder("mDownloadList.size = ").append(downloadList.size());
					DebugLog.debugDetail();
					break;
				}
				if (++index > renderState.lastPage()) { index = renderState.firstPage(); }
				if (index == ref) {
					break;
				}
			}
		} else {
			// ダウンロードを中止
			DebugLog.logError("Auto Download abort!");
			// With no live download worker the whole queue is discarded, so canWait turns false.
			downloadList.clear();
		}
	}

	/**
	 * True while downloads remain queued; each waitIdle call removes at most one entry, or all of
	 * them when the worker is gone.
	 */
	@Override
	public final boolean canWait() {
		return (downloadList != null && !downloadList.isEmpty());
	}
}
