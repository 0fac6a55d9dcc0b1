/*
 * Marks one slot stale and asks its manager to refresh, making the slot eligible for reloading;
 * TileManager runs it after a tile's source finishes.
 */
package com.talbeza.android.nfbookreader.render;

final class TileRecycleTask implements Runnable {
    final TileManager manager;
    final TileManager.TileSlot slot;

    TileRecycleTask(TileManager manager, TileManager.TileSlot slot) {
        this.manager = manager;
        this.slot = slot;
    }

    @Override
    public final void run() {
        slot.loaded = false;
        manager.refreshTiles();
    }
}
