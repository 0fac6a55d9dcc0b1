/*
 * Describes what to render: content type, URL and optional fallback URL, page size, density,
 * layout, title and language, path, margin, reflow, a cookie and a mutable payload. Every
 * constructor funnels into one private constructor, which rejects a null type, URL, layout or
 * path. Equality and hashing compare every field except payload, so setting payload after
 * construction changes neither.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.guava.base.Objects;

public final class RenderSpec {

    public enum ContentType2 {
        WEBVIEW, PDF, COMIC, ADVERTISEMENT
    }

    public final ContentType2 type;
    public final String url;
    public final String fallbackUrl;
    public final int width;
    public final int height;
    public final boolean zoomable;
    public final int density;
    public final EpubPages.FontType layout;
    public final String title;
    public final String language;
    public final String path;
    public final int margin;
    public final boolean reflow;
    public final String cookie;

    /**
     * The only non-final field; equals and hashCode leave it out.
     */
    public Object payload;

    private RenderSpec(ContentType2 type, String url, String fallbackUrl, int width,
                      int height, boolean zoomable, int density, EpubPages.FontType layout,
                      String title, String language, String path, int margin,
                      boolean reflow, String cookie) {
        // Only these four are required; the other reference fields may be null, and both sameAs
        // and hashCode allow for that.
        if (type == null || url == null || layout == null || path == null) {
            throw new NullPointerException();
        }
        this.type = type;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.width = width;
        this.height = height;
        this.zoomable = zoomable;
        this.density = density;
        this.layout = layout;
        this.title = title;
        this.language = language;
        this.path = path;
        this.margin = margin;
        this.reflow = reflow;
        this.payload = null;
        this.cookie = cookie;
    }

    private RenderSpec(ContentType2 type, String url, String fallbackUrl, int width, int height,
                      boolean zoomable, int density, EpubPages.FontType layout, String title,
                      String language, String path, int margin, boolean reflow, Object payload,
                      String cookie) {
        this(type, url, fallbackUrl, width, height, zoomable, density, layout, title, language, path,
            margin, reflow, cookie);
        this.payload = payload;
    }

    public RenderSpec(ContentType2 type, String url, String fallbackUrl, int width, int height,
                      boolean zoomable, int density, EpubPages.FontType layout, String title,
                      String language, String path, int margin, boolean reflow) {
        // Public form without payload or cookie: payload stays null and the cookie becomes the
        // empty string.
        this(type, url, fallbackUrl, width, height, zoomable, density, layout, title, language, path,
            margin, reflow, "");
    }

    public RenderSpec(ContentType2 type, String url, String fallbackUrl, IntSize ims, boolean zoomable,
                      int density, EpubPages.FontType layout, String title,
                      String language, String path, int margin, boolean reflow, Object payload,
                      String cookie) {
        // Width and height come from ims, and a null ims throws before the null checks run.
        this(type, url, fallbackUrl, ims.width, ims.height, zoomable, density, layout, title, language, path,
            margin, reflow, payload, cookie);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RenderSpec) ? sameAs((RenderSpec) o) : false;
    }

    public boolean sameAs(RenderSpec other) {
        // url and path are never null here, so contentEquals is called on them directly; the
        // nullable fields go through Objects.equal.
        return other != null && type == other.type && url.contentEquals(other.url)
          && Objects.equal(fallbackUrl, other.fallbackUrl) && width == other.width && height == other.height
          && zoomable == other.zoomable && density == other.density && layout == other.layout
          && Objects.equal(title, other.title) && Objects.equal(language, other.language)
          && path.contentEquals(other.path) && margin == other.margin && reflow == other.reflow
          && Objects.equal(cookie, other.cookie);
    }

    @Override
    public int hashCode() {
        // Folds each field in by multiplying by 7 and XOR-ing, with nulls contributing 0. Because
        // * binds tighter than ^, each step is (7 * result) ^ field.
        int result = type.hashCode();
        result = 7 * result ^ url.hashCode();
        result = 7 * result;
        if (fallbackUrl != null) result = result ^ fallbackUrl.hashCode();
        // Packs both sizes into one int: width 3 and height 5 give (3 << 16) ^ 5 = 196613.
        result = 7 * result ^ (width << 16 ^ height);
        result = 7 * result ^ Boolean.valueOf(zoomable).hashCode();
        result = 7 * result ^ density;
        result = 7 * result ^ layout.hashCode();
        result = 7 * result ^ (title == null ? 0 : title.hashCode());
        result = 7 * result ^ (language == null ? 0 : language.hashCode());
        result = 7 * result ^ path.hashCode();
        result = 7 * result ^ margin;
        result = 7 * result ^ Boolean.valueOf(reflow).hashCode();
        result = 7 * result ^ (cookie == null ? 0 : cookie.hashCode());
        return result;
    }
}
