package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.util.epub.Rendition;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A reference to a piece of content in the book.
 */
public final class ContentReference {
    /**
     * The original uri of this content.
     */
    public final URI uri;
    /**
     * Becomes an empty URI, never null, when uri cannot be parsed or resolved.
     */
    final URI resolvedUri;
    /**
     * The base uri as given; null when none was given.
     */
    private final URI baseUri;
    /**
     * Null only when no base uri was given; otherwise it is resolved the same way as resolvedUri.
     */
    final URI resolvedBaseUri;
    /**
     * Convenient and book-specific object for resolving <code>resolvedUri</code> and <code>resolvedBaseUri</code>.
     */
    final OCFContentProvider.UriResolver uriResolver;
    /**
     * Description of the content, if any available.
     */
    final String title;
    /**
     * Format of the content; never null.
     */
    final String type;
    /**
     * Layout style for the content; never null.
     */
    final Rendition style;
    /**
     * Index of the content.
     */
    final int index;
    /**
     * The pixel bounds of this content.
     */
    final Rect bounds;
    /**
     * An associated programmer defined information.
     */
    final Object tag;

    /**
     * uri, type and style must not be null, or a NullPointerException is thrown. uriResolver must
     * not be null either, as it is always called to resolve uri.
     */
    public ContentReference(String uri, String baseUri, OCFContentProvider.UriResolver uriResolver, String title, String type, Rendition style, int index, Rect bounds, Object tag) {
        if (uri == null) {
            throw new NullPointerException();
        }
        if (type == null) {
            throw new NullPointerException();
        }
        if (style == null) {
            throw new NullPointerException();
        }
        // Convert Strings to URI objects
        URI u = parseUri(uri);
        URI b = parseUri(baseUri);

        this.uriResolver = uriResolver;
        this.resolvedUri = resolveUri(u, uriResolver);
        this.uri = u;
        this.resolvedBaseUri = resolveUri(b, uriResolver);
        this.baseUri = b;
        this.title = title;
        this.type = type;
        this.style = style;
        this.index = index;
        this.bounds = bounds;
        this.tag = tag;
    }

    /**
     * A null source stays null. A malformed one becomes an empty URI instead of throwing, so bad
     * uri text never makes construction fail.
     */
    private static URI parseUri(String source) {
        URI dest;
        try {
            dest = (source == null) ? null : new URI(source);
        } catch (URISyntaxException e) {
            dest = URI.create("");
        }
        return dest;
    }

    /**
     * For a non-null src this never returns null; an unresolvable uri becomes an empty URI.
     */
    private static URI resolveUri(URI src, OCFContentProvider.UriResolver uriResolver) {
        URI dest;
        if (src == null) {
            dest = null;
        } else {
            dest = uriResolver.resolveUri(src);
            if (dest == null) {
                dest = URI.create("");
            }
        }
        return dest;
    }
}
