/*
 * Joins two page views into one two-page sheet. Verso and recto are fixed by page number, while
 * versoOnLeft decides which of them is on the left. In spread coordinates the left page starts at
 * x 0 and the right page at the left page's width. Point queries go through localizePoint: points
 * left of that edge go to the left page unchanged, and the rest go to the right page shifted back.
 * createRenderer wraps a handle from each page in SpreadSheetHandle, which draws the pair with an
 * optional gutter, renders single-page tiles, and routes input to the page under the point.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.BitmapImage;
import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.EmptyMarker;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.android.nfbookreader.epub.EpubPages;
import com.talbeza.util.epub.Rendition.LayoutType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SpreadSheet extends PageProvider {
	private final AbstractPageView verso;
	private final AbstractPageView recto;
	/**
	 * The same two objects as verso and recto, arranged by screen side for drawing and hit
	 * routing.
	 */
	private final AbstractPageView leftSheet;
	private final AbstractPageView rightSheet;

	/**
	 * Both pages are required, and the recto's page count must equal the verso's or exceed it by
	 * one. For example, 6 and 7 or 6 and 6 pass, while 6 and 8 throw IllegalArgumentException.
	 */
	public SpreadSheet(final AbstractPageView verso, final AbstractPageView recto, final boolean versoOnLeft) {
		super();
		if (verso == null) {
			throw new NullPointerException("verso");
		}
		if (recto == null) {
			throw new NullPointerException("recto");
		}
		final int n = recto.getPageCount() - verso.getPageCount();
		if (n < 0 || 1 < n) {
			throw new IllegalArgumentException("verso page # = " + verso.getPageCount() + ", recto page # = " + recto.getPageCount());
		}
		this.verso = verso;
		this.recto = recto;
		// When versoOnLeft is true, verso is on the left. Otherwise recto is on the left.
		if (versoOnLeft) {
			this.leftSheet = verso;
			this.rightSheet = recto;
			return;
		}
		this.leftSheet = recto;
		this.rightSheet = verso;
	}

	/**
	 * Returns null when either page yields no handle, releasing the other handle first. On an
	 * exception, the handles acquired so far are released before it is rethrown, so only the
	 * returned renderer holds page handles.
	 */
	@Override
	protected final PageProvider.ReleasableRenderer createRenderer() {
		AbstractPageView.PageEventListener leftHandle = null;
		AbstractPageView.PageEventListener rightHandle = null;
		SpreadSheetHandle spreadSheetHandle;
		try {
			leftHandle = this.leftSheet.acquirePage();
			rightHandle = this.rightSheet.acquirePage();
			if (leftHandle != null && rightHandle != null) {
				spreadSheetHandle = this.new SpreadSheetHandle(leftHandle, rightHandle);
			} else {
				spreadSheetHandle = null;
			}
		} catch (Throwable error) {
			if (leftHandle != null) {
				leftHandle.release();
			}
			if (rightHandle != null) {
				rightHandle.release();
			}
			throw error;
		}

		if (spreadSheetHandle == null) {
			if (leftHandle != null) {
				leftHandle.release();
			}
			if (rightHandle != null) {
				rightHandle.release();
			}
		}
		return spreadSheetHandle;
	}



	@Override
	public final int getFirstPage() {
		return this.verso.getPageCount();
	}

	@Override
	public final int getLastPage() {
		return this.recto.getPageCount();
	}

	@Override
	public final IntSize getPageSize() {
		final IntSize leftSize = this.leftSheet.getPage();
		final IntSize rightSize = this.rightSheet.getPage();
		// Widths add up and the taller height wins, e.g. 600x900 beside 600x1000 gives 1200x1000.
		return new IntSize(leftSize.width + rightSize.width, Math.max(leftSize.height, rightSize.height));
	}

	@Override
	public final RectF getBounds() {
		final RectF leftBounds = this.leftSheet.getBounds();
		final RectF rightBounds = this.rightSheet.getBounds();
		// The right page's bounds are shifted by the left page's width into spread coordinates
		// before the union with the left bounds.
		final RectF rectF = new RectF(rightBounds);
		rectF.offset((float)this.leftSheet.getPage().width, 0.0f);

		rectF.union(leftBounds);
		return rectF;
	}

	@Override
	public final Rect[] getTileBounds() {
		// Returns the verso tile then the recto tile; whichever is on the right is moved to start
		// at the other's right edge and top.
		final Rect rect = this.verso.getPage().toRect();
		final Rect rect2 = this.recto.getPage().toRect();
		if (this.rightSheet == this.verso) {
			rect.offsetTo(rect2.right, rect2.top);
		} else {
			assert (this.rightSheet == this.recto);
			rect2.offsetTo(rect.right, rect.top);
		}
		return new Rect[] { rect, rect2 };
	}

	@Override
	public final void invalidate() {
		this.verso.refresh();
	}

	@Override
	public final int countPages(final boolean left) {
		if (left) {
			return this.leftSheet.getFirstPageIndex();
		}
		return this.rightSheet.getFirstPageIndex();
	}

	@Override
	public final CaptionedPageReference findLinkAt(final PointF pointF) {
		// A null point means no side is chosen, so the verso's info is returned.
		if (pointF == null) {
			return this.verso.getCurrentPageInfo();
		}
		if (this.localizePoint(pointF) == null) {
			return this.leftSheet.getCurrentPageInfo();
		}
		return this.rightSheet.getCurrentPageInfo();
	}

	@Override
	public final List<CaptionedPageReference> getLinks() {
		// When both pages carry the same page number, the sheet counts as one page and only the
		// verso's info is listed. That list is immutable, while the two-element list is
		// fixed-size.
		if (this.getLastPage() - this.getFirstPage() + 1 == 1) {
			return Collections.singletonList(this.findLinkAt(null));
		}
		return Arrays.asList(this.verso.getCurrentPageInfo(), this.recto.getCurrentPageInfo());
	}

	@Override
	public final int getPageDirection() {
		return this.verso.getLastPageIndex();
	}

	@Override
	public final Object getContent() {
		return this.verso.getTag();
	}

	@Override
	public final PageLayoutInfo getPageMetrics() {
		return this.verso.getLayout();
	}

	@Override
	public final Path getSelectionPath(final PointF pointF) {
		// Left-page paths are already in spread coordinates. Right-page paths are computed in
		// local coordinates and copied into a new Path shifted by the left width; a null from the
		// right page is passed through.
		final PointF localizePoint = this.localizePoint(pointF);
		Path path;
		if (localizePoint == null) {
			return this.leftSheet.getHighlightPath(pointF);
		}

		final Path highlightPath = this.rightSheet.getHighlightPath(localizePoint);
		if (highlightPath == null) {
			return null;
		}
		path = new Path();
		highlightPath.offset((float)this.leftSheet.getPage().width, 0.0f, path);
		return path;
	}

	@Override
	public final TaggedValue hitTest(final PointF pointF) {
		// Sends the untouched point to the left page and the shifted point to the right page.
		// findImageAt and getTextAt route the same way, and their results are returned without
		// shifting back.
		final PointF localizePoint = this.localizePoint(pointF);
		if (localizePoint == null) {
			return this.leftSheet.getTargetAt(pointF);
		}
		return this.rightSheet.getTargetAt(localizePoint);
	}

	@Override
	public final TaggedValue findImageAt(final PointF pointF) {
		final PointF localizePoint = this.localizePoint(pointF);
		if (localizePoint == null) {
			return this.leftSheet.getHitAt(pointF);
		}
		return this.rightSheet.getHitAt(localizePoint);
	}

	@Override
	public final String getTextAt(final PointF pointF) {
		final PointF localizePoint = this.localizePoint(pointF);
		if (localizePoint == null) {
			return this.leftSheet.getTextAt(pointF);
		}
		return this.rightSheet.getTextAt(localizePoint);
	}

	@Override
	public final String getPageName(final int n) {
		// Joins the titles of whichever pages carry page number n: both titles when verso and
		// recto share it, an empty string when neither does.
		return ((this.verso.getPageCount() == n) ? this.verso.getTitle() : "") + ((this.recto.getPageCount() == n) ? this.recto.getTitle() : "");
	}

	@Override
	public final EmptyMarker findSelectionAt(final PointF pointF) {
		if (this.localizePoint(pointF) == null) {}
		return null;
	}

	@Override
	public final int[] getCharIndexesAt(final PointF pointF) {
		// The point only chooses the page; its coordinates are not passed on.
		if (this.localizePoint(pointF) == null) {
			return this.leftSheet.getPageIndices();
		}
		return this.rightSheet.getPageIndices();
	}

	// Returns the point relative to the right page, or null if it lies on the left page.
	private PointF localizePoint(final PointF pointF) {
		// The edge itself belongs to the right page. With a left width of 600, x 600 maps to 0 and
		// x 599.5 gives null.
		final float n = pointF.x - this.leftSheet.getPage().width;
		if (n < 0.0f) {
			return null;
		}
		return new PointF(n, pointF.y);
	}

	/**
	 * Holds one acquired handle per page for the life of the renderer. release frees the base
	 * state and then both handles. The drawing, tile, press, lifecycle, gesture, tap and highlight
	 * methods first check that the renderer has not been released.
	 */
	private final class SpreadSheetHandle extends PageProvider.ReleasableRenderer {
		private final AbstractPageView.PageEventListener leftHandle;
		private final AbstractPageView.PageEventListener rightHandle;
		/**
		 * The handle last chosen by onPress, cleared by start; highlight goes only to it.
		 */
		private AbstractPageView.PageEventListener activeHandle;
		/**
		 * Set during draw by the callback given to the right page when that page is drawn first,
		 * then passed to the left page drawn after it.
		 */
		boolean overlapped;

		public SpreadSheetHandle(final AbstractPageView.PageEventListener leftHandle, final AbstractPageView.PageEventListener rightHandle) {
			super();
			this.overlapped = false;
			this.leftHandle = leftHandle;
			this.rightHandle = rightHandle;
		}

		@Override
		public final void release() {
			super.release();
			this.leftHandle.release();
			this.rightHandle.release();
		}

		/**
		 * Each page is drawn in its own saved canvas state, translated to its x offset and clipped
		 * to its bounds. Each gets the viewport moved into page-local coordinates, and a page
		 * whose clip is empty contributes an empty RenderParams. The two results are then merged,
		 * and a gutter is drawn over the join when b survives the layout checks.
		 */
		@Override
		public final RenderParams draw(final Canvas canvas, boolean b, final PageViewport pageViewport) {
			this.checkNotReleased();
			final int width = SpreadSheet.this.leftSheet.getPage().width;
			this.overlapped = false;
			final RenderCallback renderCallback = new RenderCallback() {
				@Override
				public final void run() {
					SpreadSheetHandle.this.overlapped = true;
				}
			};
			RenderParams renderParams;
			RenderParams renderParams2;
			// The left page is drawn first unless its page count is greater than the right's. In
			// that case the right page goes first with the callback, so overlapped is known before
			// the left page draws.
			if (SpreadSheet.this.leftSheet.getPageCount() <= SpreadSheet.this.rightSheet.getPageCount()) {
				final int save = canvas.save();
				canvas.translate(0.0f, 0.0f);
				IntSize intSize;
				PageViewport pageViewport2;
				RectF rectF;
				float n;
				// clipRect returns false when the clip becomes empty, which skips the page.
				if (canvas.clipRect(SpreadSheet.this.leftSheet.getBounds())) {
					intSize = SpreadSheet.this.leftSheet.getPage();
					pageViewport2 = pageViewport;
					// Viewport bounds are in scaled spread pixels. Shifting them by offset times
					// scale and intersecting with the page's scaled size makes them page-local.
					// Example: width 600, scale 2 and bounds 1000..1600 give 1000..1200 for the
					// left page and 0..400 for the right. RectF.intersect leaves the rectangle
					// unchanged when there is no overlap.
					if (pageViewport.bounds != null) {
						rectF = new RectF(pageViewport.bounds);
						n = pageViewport.scale;
						rectF.offset(-0.0f * n, 0.0f);
						rectF.intersect(0.0f, 0.0f, intSize.width * n, intSize.height * n);
						pageViewport2 = new PageViewport(pageViewport.side, n, rectF, pageViewport.detail);
					}
					renderParams2 = this.leftHandle.drawPage(canvas, pageViewport2, null, false);
				} else {
					renderParams2 = new RenderParams();
				}
				// Restoring to the saved count undoes this page's translation and clip before the
				// other page is drawn.
				canvas.restoreToCount(save);
				int save2 = canvas.save();
				canvas.translate((float)width, 0.0f);
				IntSize intSize2;
				PageViewport pageViewport3;
				RectF rectF2;
				float n2;
				if (canvas.clipRect(SpreadSheet.this.rightSheet.getBounds())) {
					intSize2 = SpreadSheet.this.rightSheet.getPage();
					pageViewport3 = pageViewport;
					if (pageViewport.bounds != null) {
						rectF2 = new RectF(pageViewport.bounds);
						n2 = pageViewport.scale;
						rectF2.offset(-width * n2, 0.0f);
						rectF2.intersect(0.0f, 0.0f, intSize2.width * n2, intSize2.height * n2);
						pageViewport3 = new PageViewport(pageViewport.side, n2, rectF2, pageViewport.detail);
					}
					renderParams = this.rightHandle.drawPage(canvas, pageViewport3, null, false);
				} else {
					renderParams = new RenderParams();
				}
				canvas.restoreToCount(save2);
			} else {
				int save3 = canvas.save();
				canvas.translate((float)width, 0.0f);
				IntSize intSize3;
				PageViewport pageViewport4;
				RectF rectF3;
				float n3;
				if (canvas.clipRect(SpreadSheet.this.rightSheet.getBounds())) {
					intSize3 = SpreadSheet.this.rightSheet.getPage();
					pageViewport4 = pageViewport;
					if (pageViewport.bounds != null) {
						rectF3 = new RectF(pageViewport.bounds);
						n3 = pageViewport.scale;
						rectF3.offset(-width * n3, 0.0f);
						rectF3.intersect(0.0f, 0.0f, intSize3.width * n3, intSize3.height * n3);
						pageViewport4 = new PageViewport(pageViewport.side, n3, rectF3, pageViewport.detail);
					}
					// Only this right-first path passes the callback, so overlapped can become
					// true only here and then reaches the left page's draw below.
					renderParams = this.rightHandle.drawPage(canvas, pageViewport4, renderCallback, false);
				} else {
					renderParams = new RenderParams();
				}
				canvas.restoreToCount(save3);
				int save4 = canvas.save();
				canvas.translate(0.0f, 0.0f);
				IntSize intSize4;
				PageViewport pageViewport5;
				RectF rectF4;
				float n4;
				if (canvas.clipRect(SpreadSheet.this.leftSheet.getBounds())) {
					intSize4 = SpreadSheet.this.leftSheet.getPage();
					pageViewport5 = pageViewport;
					if (pageViewport.bounds != null) {
						rectF4 = new RectF(pageViewport.bounds);
						n4 = pageViewport.scale;
						rectF4.offset(-0.0f * n4, 0.0f);
						rectF4.intersect(0.0f, 0.0f, intSize4.width * n4, intSize4.height * n4);
						pageViewport5 = new PageViewport(pageViewport.side, n4, rectF4, pageViewport.detail);
					}
					renderParams2 = this.leftHandle.drawPage(canvas, pageViewport5, null, this.overlapped);
				} else {
					renderParams2 = new RenderParams();
				}
				canvas.restoreToCount(save4);
			}
			final LayoutType resource = SpreadSheet.this.rightSheet.getResource();
			final LayoutType resource2 = SpreadSheet.this.leftSheet.getResource();
			// True only when both resource layout types are known and form one of three pairs:
			// both PREPAGINATED, right PREPAGINATED with left UNDEFINED, or right UNDEFINED with
			// left PREPAGINATED.
			final boolean b2 = resource != null && resource2 != null && ((resource == LayoutType.PREPAGINATED && (resource2 == LayoutType.PREPAGINATED || resource2 == LayoutType.UNDEFINED)) || (resource == LayoutType.UNDEFINED && resource2 == LayoutType.PREPAGINATED));
			final EpubPages.BookLayoutType documentInfo = SpreadSheet.this.leftSheet.getDocumentInfo();
			final EpubPages.BookLayoutType documentInfo2 = SpreadSheet.this.rightSheet.getDocumentInfo();
			// For two PREPAGINATED_ADJOINED documents with such a pair, the requested gutter is
			// suppressed unless both pages' own layout types are PREPAGINATED.
			if (documentInfo == EpubPages.BookLayoutType.PREPAGINATED_ADJOINED && documentInfo2 == EpubPages.BookLayoutType.PREPAGINATED_ADJOINED && b2) {
				final LayoutType navigation = SpreadSheet.this.leftSheet.getLayoutType();
				final LayoutType navigation2 = SpreadSheet.this.rightSheet.getLayoutType();
				if (!(navigation == LayoutType.PREPAGINATED && navigation2 == LayoutType.PREPAGINATED)) {
					b = false;
				}
			}
			if (b) {
				// Gutter line with a shadow fading out on both sides.
				final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL);
				// The solid line spans x from width-1 to width+1. Each shadow strip is 5 pixels
				// wide, with its gradient running from alpha 0 at the outer edge to alpha 127 next
				// to the line.
				final Rect rect = new Rect(width - 1, 0, width + 1, 65536);
				canvas.drawRect(rect, paint);
				final int argb = Color.argb(127, 0, 0, 0);
				final int argb2 = Color.argb(0, 0, 0, 0);
				rect.set(width - 6, 0, width - 1, 65536);
				paint.setShader(new LinearGradient((float)rect.left, (float)rect.top, (float)rect.right, (float)rect.top, argb2, argb, Shader.TileMode.CLAMP));
				canvas.drawRect(rect, paint);
				rect.set(width + 1, 0, width + 6, 65536);
				paint.setShader(new LinearGradient((float)rect.left, (float)rect.top, (float)rect.right, (float)rect.top, argb, argb2, Shader.TileMode.CLAMP));
				canvas.drawRect(rect, paint);
			}

			// Both pages' source futures are bound to one SettableFuture, and the result takes the
			// lower of the two qualities and the higher of the two options by natural ordering.
			com.talbeza.guava.util.concurrent.ListenableFuture[] futList = {renderParams2.source, renderParams.source };
			final com.talbeza.guava.util.concurrent.SettableFuture loopers = com.talbeza.guava.util.concurrent.SettableFuture.create();
			for ( int i = 0; i < 2; i++) {
				Loopers.bindFuture(futList[i],loopers,true);
			}
			return new RenderParams(loopers, com.talbeza.guava.collect.Ordering.natural().min(renderParams2.quality,renderParams.quality),
					com.talbeza.guava.collect.Ordering.natural().max(renderParams2.options,renderParams.options));

		}

		/**
		 * Renders only the page whose display page count equals n, or else the right page, into a
		 * bitmap from createBitmapFor. The canvas is scaled uniformly by bitmap height over page
		 * height, e.g. a 1000-high page in a 500-high bitmap is drawn at 0.5.
		 */
		@Override
		public final Bitmap renderTile(final int n, final IntSize intSize) {
			this.checkNotReleased();
			AbstractPageView.PageEventListener pageEventListener;
			IntSize intSize2;
			if (SpreadSheet.this.leftSheet.getDisplayPageCount() == n) {
				pageEventListener = this.leftHandle;
				intSize2 = SpreadSheet.this.leftSheet.getPage();
			} else {
				pageEventListener = this.rightHandle;
				intSize2 = SpreadSheet.this.rightSheet.getPage();
			}
			final Bitmap bitmapFor = SpreadSheet.createBitmapFor(intSize, intSize2);
			final Canvas canvas = new Canvas(bitmapFor);
			final float n2 = (float) bitmapFor.getHeight() / intSize2.height;
			canvas.scale(n2, n2);
			final BitmapImage bitmapSource = new BitmapImage(bitmapFor, bitmapFor.getWidth(), bitmapFor.getHeight(), 1.0f);
			final int save = canvas.save();
			pageEventListener.drawPage(canvas, new PageViewport(bitmapSource, n2, new RectF(0.0f, 0.0f, (float)bitmapFor.getWidth(), (float)bitmapFor.getHeight())), null, false);
			canvas.restoreToCount(save);
			return bitmapFor;
		}

		/**
		 * Before forwarding, the before and after bounds of right-page events are shifted in place
		 * by the left width, so the listener sees spread coordinates.
		 */
		@Override
		public final void setListener(final PageListener pageListener) {
			this.leftHandle.onTap(pageListener);
			this.rightHandle.onTap(new PageListener.ForwardingPageListener(pageListener) {
				@Override
				public final void onEvent(final PagePair pagePair) {
					final int width = SpreadSheet.this.leftSheet.getPage().width;
					pagePair.before.bounds.offset((float)width, 0.0f);
					pagePair.after.bounds.offset((float)width, 0.0f);
					super.onEvent(pagePair);
				}
			});
		}

		/**
		 * Remembers which page was pressed, so a later highlight call reaches the same page.
		 */
		@Override
		public final boolean onPress(final PointF pointF) {
			this.checkNotReleased();
			final PointF localizePoint = SpreadSheet.this.localizePoint(pointF);
			if (localizePoint == null) {
				this.activeHandle = this.leftHandle;
				return this.leftHandle.onHit(pointF);
			}
			this.activeHandle = this.rightHandle;
			return this.rightHandle.onHit(localizePoint);
		}

		/**
		 * Resumes both pages and forgets the pressed page, so highlight does nothing until the
		 * next onPress.
		 */
		@Override
		public final void start() {
			this.checkNotReleased();
			this.leftHandle.onResume();
			this.rightHandle.onResume();
			this.activeHandle = null;
		}

		@Override
		public final void stop() {
			this.checkNotReleased();
			this.leftHandle.onPause();
			this.rightHandle.onPause();
		}

		/**
		 * For the right page, the event's point is overwritten in place with local coordinates, so
		 * the caller's event object is changed by this call.
		 */
		@Override
		public final void onGesture(final TouchEvent touchEvent) {
			this.checkNotReleased();
			final PointF localizePoint = SpreadSheet.this.localizePoint(touchEvent.point);
			if (localizePoint == null) {
				this.leftHandle.onTouchEvent(touchEvent);
				return;
			}
			touchEvent.point.set(localizePoint);
			this.rightHandle.onTouchEvent(touchEvent);
		}

		/**
		 * Routes like onGesture, with the point rewritten in place for the right page, and
		 * delivers the event to the page handle's onLongPress.
		 */
		@Override
		public final void onTap(final TapEvent tapEvent) {
			this.checkNotReleased();
			final PointF localizePoint = SpreadSheet.this.localizePoint(tapEvent.point);
			if (localizePoint == null) {
				this.leftHandle.onLongPress(tapEvent);
			} else {
				tapEvent.point.set(localizePoint);
				this.rightHandle.onLongPress(tapEvent);
			}
		}

		@Override
		public final void highlight(final String s, final int n) {
			this.checkNotReleased();
			if (this.activeHandle != null) {
				this.activeHandle.onLinkClicked(s, n);
			}
		}

		/**
		 * Before forwarding, right-page marker events have their MotionEvent location moved right
		 * by the left width; events without a MotionEvent pass through unchanged.
		 */
		@Override
		public final void onSelect(final MotionEventListener motionEventListener) {
			this.leftHandle.onMarkerSelected(motionEventListener);
			this.rightHandle.onMarkerSelected(new MotionEventListener.ForwardingMotionListener(motionEventListener) {
				@Override
				public final void onEvent(final com.talbeza.android.nfbookreader.TouchEvent tapEvent) {
					final MotionEvent event = tapEvent.event;
					if (event != null) {
						final PointF pointF = new PointF(SpreadSheet.this.leftSheet.getPage().width + tapEvent.event.getX(), tapEvent.event.getY());
						event.setLocation(pointF.x, pointF.y);
					}
					super.onEvent(tapEvent);
				}
			});
		}

		/**
		 * Both pages receive the same scroll state unchanged.
		 */
		@Override
		public final void setPageListener(final PageView.ScrollState scrollEvent) {
			this.leftHandle.onViewportChanged(scrollEvent);
			this.rightHandle.onViewportChanged(scrollEvent);
		}
	}
}
