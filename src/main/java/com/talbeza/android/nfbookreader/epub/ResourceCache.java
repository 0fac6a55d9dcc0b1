/*
 * Keeps render info keyed by RenderSpec, where the first value for a key wins, and a PageSide
 * array for each RenderConfig that grows on demand. setResource makes sure the array is long
 * enough, writes the slot, and retries if the map now holds another array. Both mutating methods
 * are synchronized, and the atomic map operations also handle racing writers.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.render.PageSide;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 描画情報とページ情報をスレッドセーフに保持するキャッシュ。
 */
final class ResourceCache {
  final ConcurrentMap<RenderSpec, Renderer.RenderInfo> entries;

  final ConcurrentMap<RenderConfig, PageSide[]> resourceArrays;

  ResourceCache() {
    entries = new ConcurrentHashMap<RenderSpec, Renderer.RenderInfo>(64, 0.75f, 1);
    resourceArrays = new ConcurrentHashMap<RenderConfig, PageSide[]>(8, 0.75f, 1);
  }

  /**
   * キーに対応する要素が存在しなければ追加する。
   */
  public void addEntry(RenderSpec spec, Renderer.RenderInfo value) {
    // A later value for the same spec is ignored.
    entries.putIfAbsent(spec, value);
  }

  // 書き込み中に他のスレッドが配列を差し替えた場合はやり直す。
  public synchronized void setResource(RenderConfig style, int index, PageSide image) {
    for (;;) {
      // Index 5 needs length 6, so an array of length 4 is first replaced by a copy of length 6.
      PageSide[] array = ensureResourceArray(style, index + 1);
      array[index] = image;
      // If the array was replaced, the write went into a stale copy, so it is repeated.
      if (array == ensureResourceArray(style, index + 1)) {
        break;
      }
    }
  }

  // 必要なら配列を拡張してから返す。
  synchronized PageSide[] ensureResourceArray(RenderConfig style, int minLength) {
    for (;;) {
      PageSide[] current = resourceArrays.get(style);
      if (current == null) {
        current = new PageSide[minLength];
        if (resourceArrays.putIfAbsent(style, current) != null) {
          continue;
        }
      } else {
        if (current.length < minLength) {
          // コピーからの移行先の配列長を指定
          PageSide[] next = new PageSide[minLength];
          // Growth is to exactly minLength, and existing slots are copied.
          System.arraycopy(current, 0, next, 0, current.length);
          // Fails if another writer replaced the array; the loop rereads it.
          if (!resourceArrays.replace(style, current, next)) {
            continue;
          }
          current = next;
        }
      }
      return current;
    }
  }
}
