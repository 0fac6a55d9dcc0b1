/*
 * Static helpers for EPUB layout: they convert and trim URIs, find a chapter reference by URI,
 * pick a list item by index without bounds errors, walk a list backwards and format colours for
 * CSS.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Color;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public final class EpubUtils {
    /**
     * Returns a URI unchanged or parses a String. A string that fails to parse, or any other type
     * including null, gives null.
     */
    public static URI toUri(Serializable serializable) {
        if (serializable instanceof URI) {
            return (URI) serializable;
        }
        if (serializable instanceof String) {
            try {
                return new URI((String) serializable);
            } catch (URISyntaxException ex) {
                return null;
            }
        }
        return null;
    }
    /**
     * Drops the fragment; for example, ch1.xhtml#p3 becomes ch1.xhtml. A URI without a fragment is
     * returned as the same instance.
     */
    public static URI stripFragment(URI anchor) {
        if (anchor == null) {
            return null;
        }
        if (anchor.getRawFragment() == null) {
            return anchor;
        }
        final String raw = anchor.toString();
        final int pos = raw.indexOf('#');
        if (pos < 0) {
            return anchor;
        }
        return URI.create(raw.substring(0, pos));
    }
    /**
     * Linear search that compares each reference's uri with equals; it returns the first matching
     * index, or -1 when none matches.
     */
    public static int indexOfPage(URI path, List<ContentReference> viewList) {
        for (int i = 0; i < viewList.size(); i++) {
            if (viewList.get(i).uri.equals(path)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * An index outside the source list is ignored rather than throwing, and the target is left
     * unchanged.
     */
    public static <E> void addItemAt(List<E> source, int idx, List<? super E> target) {
        if (idx >= 0 && idx < source.size()) {
            target.add(source.get(idx));
        }
    }
    // リストを末尾から先頭へ辿るイテレータを返す
    /** Adds the list's item at the index to the targets; an index outside the list adds nothing. */
    static <E> void addChapterAt(List<E> list, int index, List<E> targets) {
        if (index >= 0 && index < list.size()) {
            targets.add(list.get(index));
        }
    }

    /**
     * The list iterator starts past the last element, so next walks from the end to the front.
     * remove deletes the element last returned from the backing list.
     */
    static <E> Iterator<E> reverseIterator(final List<E> list) {
        return new Iterator<E>() {
            private final ListIterator<E> iterator = list.listIterator(list.size());

            @Override
            public boolean hasNext() {
                return iterator.hasPrevious();
            }

            @Override
            public E next() {
                return iterator.previous();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }
    /*
     * ARGBの色をCSSのrgba()表記の文字列に変換する
     */
    public static String toRgbaString(int argb) {
        // For example, 0x80FF0000 gives rgba(255,0,0,0.501961): alpha is scaled into 0..1, and %f
        // prints six decimals. Locale.US keeps the decimal separator a dot whatever the device
        // locale.
        return String.format(
            Locale.US,
            "rgba(%d,%d,%d,%f)",
            Color.red(argb),
            Color.green(argb),
            Color.blue(argb),
            Float.valueOf(Color.alpha(argb) / 255f)
        );
    }
};
