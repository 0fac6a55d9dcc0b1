/*
 * Keeps a bounded set of page tiles for the current viewport, zoom and page index, and loads them
 * one at a time. refreshTiles grids the viewport into cells, picks the pending cell nearest its
 * center at the current zoom, evicts the least useful ready tile once 12 are held, and asks the
 * TileLoader for it. The callback runs on the calling thread's MainThreadExecutor; it stores the
 * result, notifies the loader and refreshes again.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.util.RethrowingCallback;
import com.talbeza.guava.base.Function;
import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.collect.ComparisonChain;
import com.talbeza.guava.collect.Iterators;
import com.talbeza.guava.collect.Ordering;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 表示領域に応じてタイル画像を非同期に読み込み、保持し、
 * 不要になったタイルのビットマップを解放するクラスです。
 */
public final class TileManager implements Iterable<PageInfo> {
    /**
     * タイル生成の API 部分
     */
    public interface TileLoader {
        ListenableFuture<PageInfo> loadTile(float zoom, Rect bounds);

        void onTilesChanged();
    }

    /**
     * A grid cell at the zoom held in priority, plus its loaded tile. Equality, hash and natural
     * order use only priority, top and left, so a cell re-added on each refresh merges with the
     * existing slot.
     */
    static final class TileSlot implements Comparable<TileSlot> {
        public final float priority;
        public final Rect bounds;
        public PageInfo tile;
        public boolean loaded;

        public TileSlot(float priority, Rect bounds) {
            this.priority = priority;
            this.bounds = bounds;
        }

        @Override
        public final boolean equals(Object thiz) {
            return thiz instanceof TileSlot && compareWith((TileSlot) thiz) == 0;
        }

        @Override
        public final int hashCode() {
            return Float.floatToRawIntBits(priority) ^ bounds.top ^ (bounds.left << 16);
        }

        private int compareWith(TileSlot that) {
            return ComparisonChain.start().compare(priority, that.priority)
                    .compare(bounds.top, that.bounds.top).compare(bounds.left, that.bounds.left).result();
        }

        @Override
        public final int compareTo(TileSlot thiz) {
            return compareWith(thiz);
        }

        /**
         * True only when a tile is present, flagged loaded and covering pageIndex.
         */
        public final boolean isLoadedFor(int pageIndex) {
            return loaded && tile != null && tile.contains(pageIndex);
        }

        /**
         * A slot without a tile never needs loading by this test; a slot with a tile needs it when
         * flagged stale or when the tile does not cover pageIndex.
         */
        public final boolean needsLoad(int pageIndex) {
            return tile != null && (!loaded || !tile.contains(pageIndex));
        }

        public final void recycle() {
            if (tile != null) {
                tile.page.takeBitmap().recycle();
                tile = null;
                loaded = false;
            }
        }
    }

    // タイルの優先順位を決める比較
    private final Ordering<TileSlot> comparator = new Ordering<TileSlot>() {
        // Smaller means more worth keeping: slots not needing load come first, then the zoom ratio
        // nearest 1, then the squared distance from the viewport center, then reversed natural
        // order so distinct slots never tie.
        @Override
        public final int compare(TileSlot lhs, TileSlot rhs) {
            boolean lhsLoaded = lhs.needsLoad(pageIndex);
            boolean rhsLoaded = rhs.needsLoad(pageIndex);
            // The ratio is never below 1, on either side of zoom: at zoom 2, slots made at 4 and
            // at 1 both score 2.
            float lhsZoom = lhs.priority >= zoom ? lhs.priority / zoom : zoom / lhs.priority;
            float rhsZoom = rhs.priority >= zoom ? rhs.priority / zoom : zoom / rhs.priority;
            float centerX = viewport.centerX(), centerY = viewport.centerY();
            float lhsDx = lhs.bounds.exactCenterX() - centerX;
            float lhsDy = lhs.bounds.exactCenterY() - centerY;
            float rhsDx = rhs.bounds.exactCenterX() - centerX;
            float rhsDy = rhs.bounds.exactCenterY() - centerY;
            return ComparisonChain.start().compare(lhsLoaded, rhsLoaded)
                    .compare(lhsZoom, rhsZoom).compare(lhsDx * lhsDx + lhsDy * lhsDy, rhsDx * rhsDx + rhsDy * rhsDy)
                    .compare(rhs, lhs).result();
        }
    };

    /**
     * Loaded slots keep their tile, so they stay here as well as in readyTiles; currentTile is
     * non-null while a load is in flight.
     */
    final Set<TileSlot> pendingTiles = new HashSet<TileSlot>();
    TileSlot currentTile = null;
    final SortedSet<TileSlot> readyTiles = new TreeSet<TileSlot>();
    private boolean active = false;
    private int pageIndex = Integer.MIN_VALUE;

    public float zoom = 1.0f;
    public RectF viewport = null;

    private final TileLoader tileLoader;

    /**
     * Constructs this instance with the specified loader
     * @param tileLoader タイルの生成に関する処理
     */
    public TileManager(TileLoader tileLoader) {
        this.tileLoader = Preconditions.checkNotNull(tileLoader);
    }

    public final void setActive(boolean active) {
        this.active = active;
        refreshTiles();
    }

    public final void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        refreshTiles();
    }

    /**
     * Frees up graphical resources of the ready tiles; with Integer.MIN_VALUE every tile is
     * affected, otherwise only tiles loaded for the given page.
     */
    public final void recycleTiles(int onlyForPageIndex) {
        for (Iterator<TileSlot> i = readyTiles.iterator(); i.hasNext(); ) {
            TileSlot slot = i.next();
            // Tiles at the current zoom stay but are flagged stale for reloading; the others are
            // recycled and removed through the iterator, which is what allows removal during the
            // loop.
            if (onlyForPageIndex == Integer.MIN_VALUE || slot.isLoadedFor(onlyForPageIndex)) {
                // the zoom factor has not been changed; reuse the tile
                if (slot.priority == zoom) {
                    slot.loaded = false;
                } else {
                    // just discard irrelevant tiles
                    slot.recycle();
                    i.remove();
                }
            }
        }
        refreshTiles();
    }

    private void discardTile(TileSlot slot) {
        slot.recycle();
        readyTiles.remove(slot);
    }

    public final void refreshTiles() {
        // While a load is in flight, the refresh in its callback continues the chain.
        if (!active || currentTile != null || viewport == null)
            return;

        // Remove empty slots from the pending set
        for (Iterator<TileSlot> i = pendingTiles.iterator(); i.hasNext(); ) {
            TileSlot tile = i.next();
            if (tile.tile == null) {
                i.remove();
            }
        }

        // Prepare a set of tiles covering the viewport
        int w = Math.max(1, Math.round(viewport.width() / 2));
        int h = Math.max(1, Math.round(viewport.height() / 2));
        for (int i = (int) Math.floor(viewport.left / w) * w; i < viewport.right; i += w) {
            for (int j = (int) Math.floor(viewport.top / h) * h; j < viewport.bottom; j += h) {
                pendingTiles.add(new TileSlot(zoom, new Rect(i, j, i + w, j + h)));
            }
        }

        // Pick up the next tile and start asynchronous loading
        TileSlot nextTile = pickNextTile();
        if (nextTile == null) {
            return ;
        }

        // Release the next tile and, when the ready set is full, the least useful ready tile
        discardTile(nextTile);
        TileSlot toDiscard;
        if (readyTiles.size() < 12) {
            toDiscard = null;
        } else {
            toDiscard = comparator.max(readyTiles);
        }
        if (toDiscard != null) {
            // If the chosen slot ranks after the least useful ready tile, nothing is loaded and
            // the ready tiles are kept.
            if (comparator.compare(nextTile, toDiscard) > 0) {
                return; // nextTile is less useful than any of readyTiles so suspend
            }
            discardTile(toDiscard);
        }

        ListenableFuture<PageInfo> future = tileLoader.loadTile(nextTile.priority, nextTile.bounds);
        if (future != null) {
            currentTile = nextTile;
            Futures.addCallback(future, new RethrowingCallback<PageInfo>() {
                @Override
                public final void onSuccess(PageInfo result) {
                    // When the manager is inactive or no load is recorded as in flight, the result
                    // is not stored and its bitmap is freed.
                    if (!active || currentTile == null) { // not interested in resulting image
                        if (result != null) {
                            result.page.takeBitmap().recycle();
                        }
                        currentTile = null;
                        return;
                    }

                    // Add the loaded tile to the ready set
                    TileSlot target = currentTile;
                    if (result != null) {
                        target.tile = result;
                        target.loaded = true;
                        readyTiles.add(target);
                        tileLoader.onTilesChanged();
                        // Once the tile's source future succeeds, TileRecycleTask flags the slot
                        // stale and refreshes, which makes the slot eligible for picking again.
                        result.page.runWhenLoaded(new TileRecycleTask(TileManager.this, target),
                                MainThreadExecutor.current());
                    }
                    currentTile = null;

                    // Load additional tiles
                    if (result == null || result.page.source.quality == Quality.GOOD) {
                        refreshTiles();
                    }
                }
            }, MainThreadExecutor.current());
        }
    }

    /**
     * Returns the pending cell at the current zoom nearest the viewport center, skipping cells
     * already loaded for pageIndex in GOOD quality; returns null when none qualifies.
     */
    private TileSlot pickNextTile() {
        float viewCenterX = viewport.centerX(), viewCenterY = viewport.centerY();
        TileSlot target = null;
        double dist = Double.POSITIVE_INFINITY;
        // Choose the pending tile nearest to the viewport center
        for (TileSlot tile : pendingTiles) {
            // Skip if the tile has already been loaded in good quality
            if (!tile.isLoadedFor(pageIndex) || tile.tile.page.source.quality != Quality.GOOD) {
                if (tile.priority == zoom) {
                    double rawDist = Math.hypot(tile.bounds.exactCenterX() - viewCenterX,
                            tile.bounds.exactCenterY() - viewCenterY);
                    if (rawDist < dist) {
                        dist = rawDist;
                        target = tile;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Yields the tile of each ready slot in natural order, including slots flagged stale.
     */
    @Override
    public final Iterator<PageInfo> iterator() {
        return Iterators.transform(readyTiles.iterator(), new Function<TileSlot, PageInfo>() {
            @Override
            public final PageInfo apply(TileSlot f) {
                return f.tile;
            }
        });
    }
}
