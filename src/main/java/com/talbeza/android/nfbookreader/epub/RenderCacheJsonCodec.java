/*
 * Converts a ResourceCache's render cache and page-type cache into one JSON string, and reads such
 * JSON back into a ResourceCache. serialize turns each map entry into a compact JSON object with
 * short keys, leaving out any optional field that holds the value the decoder assumes when the key
 * is missing. loadCaches parses the two arrays with decodeRenderCache and decodePageTypeCache and
 * adds whatever passes validation. Content URIs are stored in the path form given by the shared
 * uriResolver and turned back into resolved URIs on load, so both directions depend on the same
 * resolver. Entries whose path cannot be resolved are left out when writing, and malformed entries
 * are dropped one at a time when reading.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.android.nfbookreader.render.PageSide;
import com.talbeza.util.epub.Rendition;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal codec for converting render caches to and from JSON
 */
final class RenderCacheJsonCodec {
    /**
     * Font family used when the "ff" field is missing in the JSON object; it is not written when it has this value. <br/>
     * @see EpubPages.FontType
     */
    private static final EpubPages.FontType defaultFontFamily = EpubPages.FontType.AUTHOR;
    /**
     * Layout mode used when the "lm" field is missing in the JSON object; it is not written when it has this value. <br/>
     * @see EpubPages.BookLayoutType
     */
    private static final EpubPages.BookLayoutType defaultLayoutMode = EpubPages.BookLayoutType.REFLOWABLE;
    /**
     * Page facing used when the "omf" field is missing in the JSON object. <br/>
     * @see EpubPages.PageLayout
     */
    private static final EpubPages.PageLayout defaultPageFacing = null;
    /**
     * Default spread mode. <br/>
     * @see EpubPages.SpreadMode
     */
    private static final EpubPages.SpreadMode defaultViewerSetting = null;
    /**
     * Alignment used when the "dps" field is missing in the JSON object; it is not written when it has this value. <br/>
     * @see Rendition.PageSide
     */
    private static final Rendition.PageSide defaultAlignment = Rendition.PageSide.DEFAULT;
    /**
     * Page direction used when the "pt" field is missing in the JSON object; it is not written when it has this value
     */
    private static final ReadingDirection defaultPageDirection = ReadingDirection.NONE;
    /**
     * Render type used when the "rt" field is missing in the JSON object; it is not written when it has this value
     */
    private static final RenderSpec.ContentType2 defaultRenderType = RenderSpec.ContentType2.WEBVIEW;

    /**
     * Maps content URIs to stored paths when writing and maps stored paths back to resolved URIs
     * when reading; every content location passes through it.
     */
    private final OCFContentProvider.UriResolver uriResolver;

    /**
     * resolvePath and toStoredUri call the resolver for each entry that has a URL, so a null
     * resolver fails on the first such entry.
     */
    public RenderCacheJsonCodec(OCFContentProvider.UriResolver uriResolver) {
        this.uriResolver = uriResolver;
    }

    /**
     * Unloads RenderCaches object to JSON string.
     * @return The JSON string of car.
     */
    public final String serialize(ResourceCache car) {
        // The result is one object holding two arrays, "rendercache" and "pagetypecache", which
        // are exactly the keys loadCaches looks up.
        try {
            JSONObject jo = new JSONObject();
            jo.put("rendercache", encodeRenderCache(car.entries.entrySet()));
            jo.put("pagetypecache", encodePageTypeCache(car.resourceArrays.entrySet()));
            return jo.toString();
        } catch (JSONException e) {
            // A JSONException is wrapped in an Error, so callers of serialize never have to handle
            // a checked exception.
            throw new Error(e);
        }
    }

    /**
     * Writes one JSON object per RenderSpec/RenderInfo pair: the spec fields go at the top level
     * and the info fields go in a nested "info" object. Each optional field is written only when
     * it differs from the fallback that decodeRenderCache uses for a missing key, which keeps the
     * string small.
     */
    private JSONArray encodeRenderCache(Iterable<Map.Entry<RenderSpec, Renderer.RenderInfo>> entries) throws JSONException {
        JSONArray dest = new JSONArray();
        for (Map.Entry<RenderSpec, Renderer.RenderInfo> entry: entries) {
            RenderSpec renderSpec = entry.getKey();
            Renderer.RenderInfo renderInfo = entry.getValue();
            JSONObject jo = null;

            // If the URL has no path form under the resolver, jo stays null and nothing is added
            // for this entry.
            String encodedPath = resolvePath(renderSpec.url);
            if (encodedPath != null) {
                jo = new JSONObject();

                // The render type is written only when it is not WEBVIEW, because a missing "rt"
                // decodes as WEBVIEW. A constant with no case here throws Error, so each new
                // ContentType2 value needs a case both here and in decodeRenderCache.
                if (renderSpec.type != defaultRenderType) {
                    final String rendererType;
                    switch (renderSpec.type) {
                        case WEBVIEW:      rendererType = "webview";     break;
                        case PDF:          rendererType = "pdf";         break;
                        case COMIC:        rendererType = "comic";       break;
                        case ADVERTISEMENT:rendererType = "advertisement";break;
                        default:           throw new Error();
                    }
                    jo.put("rt", rendererType);
                }
                jo.put("path", encodedPath);
                // The fallback is optional. A null fallback, or one the resolver cannot turn into
                // a path, leaves "fbpath" out, and the decoder then passes a null fallback.
                if (renderSpec.fallbackUrl != null) {
                    String fallbackUrl = resolvePath(renderSpec.fallbackUrl);
                    if (fallbackUrl != null) {
                        jo.put("fbpath", fallbackUrl);
                    }
                }
                // Width and height are always written, because decodeRenderCache drops any entry
                // whose "w" or "h" is missing or not positive.
                jo.put("w", renderSpec.width);
                jo.put("h", renderSpec.height);
                // Density is stored as "fs" only when it is not 100, the value read back for a
                // missing key; for example, 120 is written as "fs":120 and 100 is left out.
                if (renderSpec.density != 100) {
                    jo.put("fs", renderSpec.density);
                }
                // fontFamilyName maps AUTHOR, SERIF and SANS_SERIF to "author", "serif" and
                // "sans". The AUTHOR default is left out, and parseFontFamily restores it from the
                // empty string.
                if (renderSpec.layout != defaultFontFamily) {
                    jo.put("ff", fontFamilyName(renderSpec.layout));
                }
                // renderSpec.title goes into "fset" unless it equals "ja", which is also the
                // fallback the decoder uses for a missing "fset".
                if (!renderSpec.title.equals("ja")) {
                    jo.put("fset", renderSpec.title);
                }
                // renderSpec.language goes into "stdff" unless it equals "sans-serif", which is
                // the decoder's fallback for that key.
                if (!renderSpec.language.equals("sans-serif")) {
                    jo.put("stdff", renderSpec.language);
                }

                // The direction is stored as "none", "ttb" or "rtl" and left out when it is NONE.
                // The decoder reads a missing "pt" as NONE and rejects any other string.
                if (renderInfo.mode != defaultPageDirection) {
                    final String pageDirection;
                    switch (renderInfo.mode) {
                        case NONE:           pageDirection = "none"; break;
                        case TOP_TO_BOTTOM:  pageDirection = "ttb";  break;
                        case RIGHT_TO_LEFT:  pageDirection = "rtl";  break;
                        default:             throw new Error();
                    }
                    jo.put("pt", pageDirection);
                }

                // jo2 collects the RenderInfo part. It is always written as "info", because the
                // decoder drops entries that lack it.
                JSONObject jo2 = new JSONObject();
                {
                    // This branch runs only when fixed is false, so the value written is always
                    // "vert-rl". When fixed is true, "wm" is left out, and the decoder reads that
                    // as horizontal.
                    if (!renderInfo.fixed) {
                        String value = renderInfo.fixed ? "horiz" : "vert-rl";
                        jo2.put("wm", value);
                    }
                    // -1 means there is no page number, and it is also the decoder's fallback for
                    // "bg", so it is left out.
                    if (renderInfo.pageNumber != -1) {
                        jo2.put("bg", renderInfo.pageNumber);
                    }
                    // The bounds are always written as "dr", even when all four edges are zero and
                    // the object is empty, because the decoder requires the "dr" object. Each zero
                    // edge is left out and read back as 0.
                    Rect r = renderInfo.bounds;
                    {
                        JSONObject jo3 = new JSONObject();
                        {
                            if (r.left != 0) {
                                jo3.put("l", r.left);
                            }
                            if (r.top != 0) {
                                jo3.put("t", r.top);
                            }
                            if (r.right != 0) {
                                jo3.put("r", r.right);
                            }
                            if (r.bottom != 0) {
                                jo3.put("b", r.bottom);
                            }
                        }
                        jo2.put("dr", jo3);
                    }
                    // A null viewport writes no "vp". The decoder still builds a ViewportData from
                    // its fallbacks, so a null viewport comes back as one holding -1, 0 and true.
                    if (renderInfo.viewport != null) {
                        {
                            WebView.ViewportData vp = renderInfo.viewport;
                            JSONObject jo3 = new JSONObject();
                            {
                                // Each viewport field is left out at its sentinel: -1 for the
                                // sizes and densityDpi, 0 for the scales and true for
                                // userScalable. These match the fallbacks in decodeRenderCache.
                                // The key spellings "mininumScale" and "maxinumScale" must stay
                                // identical to the ones read there.
                                if (vp.width != -1) {
                                    jo3.put("w", vp.width);
                                }
                                if (vp.height != -1) {
                                    jo3.put("h", vp.height);
                                }
                                if (vp.initialScale != 0) {
                                    jo3.put("initialScale", vp.initialScale);
                                }
                                if (vp.minimumScale != 0) {
                                    jo3.put("mininumScale", vp.minimumScale);
                                }
                                if (vp.maximumScale != 0) {
                                    jo3.put("maxinumScale", vp.maximumScale);
                                }
                                if (!vp.userScalable) {
                                    jo3.put("userScalable", vp.userScalable);
                                }
                                if (vp.densityDpi != -1) {
                                    jo3.put("densityDpi", vp.densityDpi);
                                }
                            }
                            jo2.put("vp", jo3);
                        }
                    }
                }
                jo.put("info", jo2);

                // renderSpec.path is written as "css" only when it is non-empty, because the
                // decoder's fallback for "css" is the empty string.
                if (!renderSpec.path.contentEquals("")) {
                    jo.put("css", renderSpec.path);
                }
                // -1 marks an unset value and is the decoder's fallback for "hts", so it is left
                // out.
                if (renderSpec.margin != -1) {
                    jo.put("hts", renderSpec.margin);
                }
            }
            if (jo != null) {
                dest.put(jo);
            }
        }
        return dest;
    }

    /**
     * Turns a URI string into the resolver's path form, or returns null when the resolver has
     * none. URI.create throws IllegalArgumentException for malformed input, so a bad string here
     * ends serialization instead of being skipped.
     */
    private String resolvePath(String uriString) {
        URI uri = URI.create(uriString);
        URI path = uriResolver.toPath(uri);
        return path == null ? null : path.toString();
    }

    /**
     * Both caches use this mapping, and parseFontFamily is its inverse, so a name changed here
     * must be changed there too.
     */
    private static String fontFamilyName(EpubPages.FontType fontFamily) {
        final String fontFamilyName;
        switch (fontFamily) {
            case AUTHOR: fontFamilyName = "author"; break;
            case SERIF: fontFamilyName = "serif"; break;
            case SANS_SERIF: fontFamilyName = "sans"; break;
            default: throw new Error();
        }
        return fontFamilyName;
    }

    /**
     * Writes one object per landscape RenderConfig, with its PageSide array under "pts". Portrait
     * keys are skipped entirely, so only landscape page-type entries are saved.
     */
    private static JSONArray encodePageTypeCache(Iterable<Map.Entry<RenderConfig, PageSide[]>> entries) throws JSONException {
        JSONArray dest = new JSONArray();
        for (Map.Entry<RenderConfig, PageSide[]> entry: entries) {
            RenderConfig key = entry.getKey();
            JSONObject jo = null;
            if (!key.portrait) { // portrait entries are not stored
                PageSide[] value = entry.getValue();
                {
                    jo = new JSONObject();
                    // The key's marginLeft and marginTop go into "w" and "h". The decoder reads
                    // them back as marginLeftValue and marginTopValue and requires both to be
                    // positive.
                    jo.put("w", key.marginLeft);
                    jo.put("h", key.marginTop);
                    // Only non-portrait keys reach this point, so "do" is always "land" here; the
                    // decoder still accepts "port".
                    jo.put("do", key.portrait ? "port" : "land");
                    // The font scale, font face, language and standard font family follow the same
                    // rule as in the render cache: they are left out at 100, AUTHOR, "ja" and
                    // "sans-serif".
                    if (key.fontScalePercent != 100) {
                        jo.put("fs", key.fontScalePercent);
                    }
                    if (key.fontFace != defaultFontFamily) {
                        jo.put("ff", fontFamilyName(key.fontFace));
                    }
                    if (!key.language.equals("ja")) {
                        jo.put("fset", key.language);
                    }
                    if (!key.standardFontFamily.equals("sans-serif")) {
                        jo.put("stdff", key.standardFontFamily);
                    }
                    // Layout modes are stored as "reflow", "prep-adj" and "prep-sep", and
                    // REFLOWABLE is left out. An unknown code makes the decoder drop the entry.
                    if (key.layoutMode != defaultLayoutMode) {
                        final String layoutMode;
                        switch (key.layoutMode) {
                            case REFLOWABLE:           layoutMode = "reflow"; break;
                            case PREPAGINATED_ADJOINED:layoutMode = "prep-adj";  break;
                            case PREPAGINATED_SEPARATE:layoutMode = "prep-sep";  break;
                            default:                   throw new Error();
                        }
                        jo.put("lm", layoutMode);
                    }
                    // fixedHeight is written as "dlss" only when it is true. The decoder reads it
                    // into prepaginatedValue, with false as the fallback.
                    if (key.fixedHeight) {
                        jo.put("dlss", key.fixedHeight);
                    }
                    // fitToWidth and autoOpen are written as "md" and "hd" only when false,
                    // because the decoder falls back to true for both.
                    if (!key.fitToWidth) {
                        jo.put("md", key.fitToWidth);
                    }
                    if (!key.autoOpen) {
                        jo.put("hd", key.autoOpen);
                    }
                    // Alignments are stored as "d", "l", "r" and "c", and DEFAULT is left out. The
                    // decoder drops entries with any other code.
                    if (key.pageSide != defaultAlignment) {
                        final String alignment;
                        switch (key.pageSide) {
                            case DEFAULT: alignment = "d";  break;
                            case LEFT:    alignment = "l";  break;
                            case RIGHT:   alignment = "r";  break;
                            case CENTER:  alignment = "c";  break;
                            default:      throw new Error();
                        }
                        jo.put("dps", alignment);
                    }
                    // The default facing is null, so this runs only for a non-null spread. It
                    // stores "d" for a double page and "s" for a single one; the decoder rebuilds
                    // the layout from that flag and the entry's orientation.
                    if (key.pageSpread != defaultPageFacing) {
                        final String pageFacing;
                        if (key.pageSpread == null) {
                            pageFacing = null;
                            jo.put("omf", JSONObject.NULL);
                        } else {
                            pageFacing = key.pageSpread.doublePage ? "d" : "s";
                            jo.put("omf", pageFacing);
                        }
                    }
                    // The page sides are always written, because the decoder discards any entry
                    // without "pts".
                    jo.put("pts", encodePageSides(value));
                    // The two style sheets are stored separately as "css-refl" and "css-prep",
                    // each left out when empty. The decoder also accepts a single "css" that sets
                    // both.
                    if (!key.reflowableStyleSheet.contentEquals("")) {
                        jo.put("css-refl", key.reflowableStyleSheet);
                    }
                    if (!key.prepaginatedStyleSheet.contentEquals("")) {
                        jo.put("css-prep", key.prepaginatedStyleSheet);
                    }
                    // The pixel margins are stored under "mt", "mb", "mo" and "mi" only when they
                    // differ from 30, 30, 10 and 10, which are the decoder's fallbacks.
                    if (key.marginLeftPx != 30) {
                        jo.put("mt", key.marginLeftPx);
                    }
                    if (key.marginTopPx != 30) {
                        jo.put("mb", key.marginTopPx);
                    }
                    if (key.marginBottomPx != 10) {
                        jo.put("mo", key.marginBottomPx);
                    }
                    if (key.marginRightPx != 10) {
                        jo.put("mi", key.marginRightPx);
                    }
                    // -1 for "hts" and false for "emp" are the decoder's fallbacks, so they are
                    // left out.
                    if (key.dropShadowWidth != -1) {
                        jo.put("hts", key.dropShadowWidth);
                    }
                    if (key.dropShadowEnabled) {
                        jo.put("emp", key.dropShadowEnabled);
                    }
                }
            }
            if (jo != null) {
                dest.put(jo);
            }
        }
        return dest;
    }

    /**
     * Keeps the array's length and order. RECTO, VERSO and SPREAD become "f", "b" and "s", and
     * null or any other constant becomes JSON null; for example, [RECTO, null, SPREAD] is written
     * as ["f",null,"s"].
     */
    private static JSONArray encodePageSides(PageSide[] pageSides) {
        final JSONArray destArray = new JSONArray();
        for (int i = 0; i < pageSides.length; ++i) {
            PageSide srcPageSide = pageSides[i];
            Object dest;
            if (srcPageSide != null) {
                switch (srcPageSide) {
                    case RECTO:     dest = "f";              break;
                    case VERSO:     dest = "b";              break;
                    case SPREAD:    dest = "s";              break;
                    default:        dest = JSONObject.NULL; break;
                }
            } else {
                dest = JSONObject.NULL;
            }
            destArray.put(dest);
        }
        return destArray;
    }

    /**
     * Merges a parsed JSON object, such as one produced by serialize, into car. A missing
     * "rendercache" or "pagetypecache" array gives an empty map, so a partial object loads only
     * what it contains.
     */
    final void loadCaches(JSONObject jo, ResourceCache car) {
        Map<RenderSpec, Renderer.RenderInfo> decodedTable = decodeRenderCache(jo.optJSONArray("rendercache"));
        for (Map.Entry<RenderSpec, Renderer.RenderInfo> entry: decodedTable.entrySet()) {
            // Render entries are added one at a time through car.addEntry, while page-type entries
            // are put straight into car.resourceArrays below.
            car.addEntry(entry.getKey(), entry.getValue());
        }

        Map<RenderConfig, PageSide[]> decodedCache = decodePageTypeCache(jo.optJSONArray("pagetypecache"));
        for (Map.Entry<RenderConfig, PageSide[]> entry: decodedCache.entrySet()) {
            // putIfAbsent keeps any array already cached under an equal RenderConfig, so loaded
            // data never replaces an entry that is already present.
            car.resourceArrays.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Rebuilds RenderSpec/RenderInfo pairs from the array. Each element is skipped at the first
     * check it fails: it is not an object, the path is empty, a size is not positive, the path
     * cannot be resolved, "rt", "ff", "pt" or "wm" is unknown, "fs" is not positive, "fset" or
     * "stdff" is empty, or the "info" or "dr" object is missing.
     */
    private Map<RenderSpec, Renderer.RenderInfo> decodeRenderCache(JSONArray jsonResourceCache) {
        Map<RenderSpec, Renderer.RenderInfo> rendercache;
        if (jsonResourceCache == null) {
            rendercache = Collections.emptyMap();
        } else {
            rendercache = new HashMap<>();
            int size = jsonResourceCache.length();
            for (int i = 0; i < size; ++i) {
                JSONObject jo = jsonResourceCache.optJSONObject(i);
                if (jo != null) {
                    // A missing "path", "w" or "h" falls back to "" or 0, which fails the check
                    // below, so these three keys are required.
                    String path = jo.optString("path", "");
                    int width = jo.optInt("w", 0);
                    int height = jo.optInt("h", 0);
                    if (path.length() != 0 && width > 0 && height > 0) {
                        // The stored path is turned back into a full resolved URI string. If the
                        // resolver cannot map it, path becomes null and the entry is dropped.
                        path = toStoredUri(path);
                        if (path != null) {
                            // A missing, unparsable or unresolvable "fbpath" comes out of
                            // toStoredUri as null; the entry is kept, just without a fallback.
                            String fallbackUrl = jo.optString("fbpath", null);
                            fallbackUrl = toStoredUri(fallbackUrl);
                            RenderSpec.ContentType2 renderType = null;
                            {
                                // a missing value means the default render type; other unknown values are dropped
                                String renderTypeValue = jo.optString("rt");
                                if (renderTypeValue.length() != 0) {
                                    if (renderTypeValue.contentEquals("webview")) {
                                        renderType = RenderSpec.ContentType2.WEBVIEW;
                                    } else if (renderTypeValue.contentEquals("pdf")) {
                                        renderType = RenderSpec.ContentType2.PDF;
                                    } else if (renderTypeValue.contentEquals("comic")) {
                                        renderType = RenderSpec.ContentType2.COMIC;
                                    } else if (renderTypeValue.contentEquals("advertisement")) {
                                        renderType = RenderSpec.ContentType2.ADVERTISEMENT;
                                    }
                                } else {
                                    renderType = defaultRenderType;
                                }
                            }
                            // A null renderType here means "rt" held an unrecognised string, so
                            // the entry is skipped.
                            if (renderType != null) {
                                // The density must be positive; a missing "fs" means 100.
                                int density = jo.optInt("fs", 100);
                                if (density > 0) {
                                    // parseFontFamily returns AUTHOR for a missing "ff" and null
                                    // for an unknown name, which drops the entry.
                                    EpubPages.FontType fontType = parseFontFamily(jo.optString("ff"));
                                    if (fontType != null) {
                                        String language = jo.optString("fset", "ja");
                                        if (language != null && language.length() > 0) {
                                            String standardFontFamily = jo.optString("stdff", "sans-serif");
                                            if (standardFontFamily != null && standardFontFamily.length() > 0) {
                                                ReadingDirection pageDirection;
                                                {
                                                    // A missing "pt" means the default direction NONE;
                                                    // any unknown value leaves pageDirection null and
                                                    // skips the entry.
                                                    String pageTypeFlag = jo.optString("pt");
                                                    if (pageTypeFlag.length() == 0) {
                                                        pageDirection = defaultPageDirection;
                                                    } else if (pageTypeFlag.contentEquals("none")) {
                                                        pageDirection = ReadingDirection.NONE;
                                                    } else if (pageTypeFlag.contentEquals("ttb")) {
                                                        pageDirection = ReadingDirection.TOP_TO_BOTTOM;
                                                    } else if (pageTypeFlag.contentEquals("rtl")) {
                                                        pageDirection = ReadingDirection.RIGHT_TO_LEFT;
                                                    } else {
                                                        pageDirection = null;
                                                    }
                                                }
                                                if (pageDirection != null) {
                                                    // Only whether the direction is NONE is used from
                                                    // here on, both in the RenderSpec and in fromFlags
                                                    // below; for example, "ttb" and "rtl" both give
                                                    // true.
                                                    boolean pageTypeFlagState = pageDirection != ReadingDirection.NONE;
                                                    // The style sheet falls back to the empty string,
                                                    // which is the value the encoder leaves out.
                                                    String styleSheet = jo.optString("css", "");
                                                    if (styleSheet != null) {
                                                        int margin = jo.optInt("hts", -1);
                                                        boolean emp = jo.optBoolean("emp", false);
                                                        // The key is built before "info" is checked, but it
                                                        // is stored only together with a RenderInfo, so an
                                                        // entry with a bad info part leaves nothing behind.
                                                        RenderSpec renderSpec = new RenderSpec(renderType, path, fallbackUrl,
                                                            width, height, pageTypeFlagState, density, fontType, language, standardFontFamily, styleSheet, margin, emp
                                                        );
                                                        JSONObject jo2 = jo.optJSONObject("info");
                                                        if (jo2 != null) {
                                                            Boolean horizontal;
                                                            {
                                                                // A missing "wm" is read as horizontal, matching the
                                                                // encoder, which leaves the key out when fixed is
                                                                // true. An unknown value leaves horizontal null and
                                                                // drops the entry.
                                                                String writingMode = jo2.optString("wm");
                                                                if (writingMode.length() == 0) {
                                                                    horizontal = true;
                                                                } else if (writingMode.contentEquals("horiz")) {
                                                                    horizontal = true;
                                                                } else if (writingMode.contentEquals("vert-rl")) {
                                                                    horizontal = false;
                                                                } else {
                                                                    horizontal = null;
                                                                }
                                                            }
                                                            Renderer.RenderInfo renderInfo = null;
                                                            if (horizontal != null) {
                                                                // The RenderInfo direction is derived from the two
                                                                // flags, not read directly from "pt".
                                                                ReadingDirection pageDirection2 = ReadingDirection.fromFlags(pageTypeFlagState, horizontal);
                                                                // A missing "bg" gives -1, the value the encoder
                                                                // leaves out.
                                                                int backgroundColor = jo2.optInt("bg", -1);
                                                                JSONObject jo3 = jo2.optJSONObject("dr");
                                                                if (jo3 != null) {
                                                                    // Each missing edge reads as 0; for example,
                                                                    // {"r":600,"b":800} gives Rect(0, 0, 600, 800).
                                                                    int left = jo3.optInt("l", 0);
                                                                    int top = jo3.optInt("t", 0);
                                                                    int right = jo3.optInt("r", 0);
                                                                    int bottom = jo3.optInt("b", 0);
                                                                    Rect bounds = new Rect(left, top, right, bottom);

                                                                    float maximumScale = 0;
                                                                    {
                                                                        // Without a "vp" object the sentinels stay in place
                                                                        // and a ViewportData is still built from them, so
                                                                        // the decoded RenderInfo always carries a viewport.
                                                                        JSONObject jo4 = jo2.optJSONObject("vp");
                                                                        int vpWidth = -1, vpHeight = -1;
                                                                        float initialScale = 0;
                                                                        float minimumScale = 0;
                                                                        boolean userScalable = true;
                                                                        float densityDpi = -1;
                                                                        if (jo4 != null) {
                                                                            vpWidth = jo4.optInt("w", -1);
                                                                            vpHeight = jo4.optInt("h", -1);
                                                                            // The scales and densityDpi are read as doubles and
                                                                            // cut down to int for ViewportData; for example, an
                                                                            // initialScale of 1.5 becomes 1 and a densityDpi of
                                                                            // 160.9 becomes 160.
                                                                            initialScale = (float)jo4.optDouble("initialScale", 0);
                                                                            minimumScale = (float)jo4.optDouble("mininumScale", 0);
                                                                            maximumScale = (float)jo4.optDouble("maxinumScale", 0);
                                                                            userScalable = jo4.optBoolean("userScalable", true);
                                                                            densityDpi = (float)jo4.optDouble("densityDpi", -1);
                                                                        }
                                                                        WebView.ViewportData viewport = new WebView.ViewportData(vpWidth, vpHeight, (int)initialScale,
                                                                            (int)minimumScale, (int)maximumScale, userScalable, (int)densityDpi);
                                                                        renderInfo = new Renderer.RenderInfo(horizontal, pageDirection2, backgroundColor, bounds, viewport);
                                                                    }
                                                                }
                                                            }
                                                            // renderInfo stays null when the writing mode or the
                                                            // "dr" object is invalid, and in that case the entry
                                                            // is not stored.
                                                            if (renderInfo != null) {
                                                                rendercache.put(renderSpec, renderInfo);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return rendercache;
    }

    /**
     * The inverse of resolvePath: it parses a stored path and resolves it back into the URI form
     * used in RenderSpec. A null argument also gives null, so optional values can be passed
     * straight through.
     */
    private String toStoredUri(String absoluteUrl){
        URI preUri = null;
        if (absoluteUrl != null) {
            // unparsable strings and unresolvable uris yield null
            try {
                preUri = new URI(absoluteUrl);
            } catch (URISyntaxException e) {
                return null;
            }
            URI resolve = uriResolver.resolveUri(preUri);
            return resolve != null ? resolve.toString() : null;
        } else {
            return null;
        }
    }

    /**
     * The inverse of fontFamilyName. The empty string, which optString returns for a missing key,
     * maps to the AUTHOR default; any unknown name gives null, and callers drop the entry.
     */
    private static EpubPages.FontType parseFontFamily(String value) {
        EpubPages.FontType result;
        if (value.length() == 0) {
            result = defaultFontFamily;
        } else if (value.contentEquals("author")) {
            result = EpubPages.FontType.AUTHOR;
        } else if (value.contentEquals("serif")) {
            result = EpubPages.FontType.SERIF;
        } else if (value.contentEquals("sans")) {
            result = EpubPages.FontType.SANS_SERIF;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Rebuilds RenderConfig keys and their PageSide arrays with a RenderConfig.Builder. Each
     * element is dropped at the first failure: "w" or "h" is not positive, "do" is unknown, "fs"
     * is not positive, "ff", "lm" or "dps" is unknown, "fset" or "stdff" is empty, a separately
     * read pixel margin is negative, or the "pts" array is missing.
     */
    private static Map<RenderConfig, PageSide[]> decodePageTypeCache(JSONArray entryArray) {
        Map<RenderConfig, PageSide[]> cacheEntries;
        if(entryArray == null) {
            cacheEntries = Collections.emptyMap();
        } else {
            cacheEntries = new HashMap<>();
            int numberOfEntries = entryArray.length();
            for (int i = 0; i < numberOfEntries; ++i) {
                JSONObject jo = entryArray.optJSONObject(i);
                if (jo != null) {
                    // A new builder is made for each element, so values from a rejected element
                    // cannot carry over into the next one.
                    RenderConfig.Builder builder = new RenderConfig.Builder();
                    {
                        builder.marginLeftValue = jo.optInt("w", 0);
                        builder.marginTopValue = jo.optInt("h", 0);
                        if (builder.marginLeftValue > 0 && builder.marginTopValue > 0) {
                            Boolean compressed;
                            {
                                String d = jo.optString("do");
                                // "port" gives a portrait key and "land" a landscape one, although
                                // the encoder itself only ever writes "land".
                                if (d.contentEquals("port")) {
                                    compressed = true;
                                } else if (d.contentEquals("land")) {
                                    compressed = false;
                                } else {
                                    compressed = null;
                                }
                            }
                            if (compressed != null) { // entries without a valid orientation are discarded
                                builder.portraitValue = compressed;
                                builder.fontScalePercentValue = jo.optInt("fs", 100);
                                if (builder.fontScalePercentValue > 0) {
                                    builder.fontFaceValue = parseFontFamily(jo.optString("ff"));
                                    if (builder.fontFaceValue != null) {
                                        builder.languageValue = jo.optString("fset", "ja");
                                        if (builder.languageValue != null && builder.languageValue.length() > 0) {
                                            builder.fontFamilyValue = jo.optString("stdff", "sans-serif");
                                            if (builder.fontFamilyValue != null && builder.fontFamilyValue.length() > 0) {
                                                // layoutModeValue is cleared first, so an unknown
                                                // "lm" leaves it null and the check below drops the
                                                // entry.
                                                builder.layoutModeValue = null;
                                                {
                                                    String lm = jo.optString("lm");
                                                    if (lm.length() == 0) {
                                                        builder.layoutModeValue = defaultLayoutMode;
                                                    } else if (lm.contentEquals("reflow")) {
                                                        builder.layoutModeValue = EpubPages.BookLayoutType.REFLOWABLE;
                                                    } else if (lm.contentEquals("prep-adj")) {
                                                        builder.layoutModeValue = EpubPages.BookLayoutType.PREPAGINATED_ADJOINED;
                                                    } else if (lm.contentEquals("prep-sep")) {
                                                        builder.layoutModeValue = EpubPages.BookLayoutType.PREPAGINATED_SEPARATE;
                                                    }
                                                }
                                                if (builder.layoutModeValue != null) {
                                                    // "dlss" fills prepaginatedValue, and a missing key
                                                    // means false.
                                                    builder.prepaginatedValue = jo.optBoolean("dlss", false);
                                                    {
                                                        // As with "lm", a missing "dps" means the DEFAULT
                                                        // alignment, and an unknown code drops the entry.
                                                        String dps = jo.optString("dps");
                                                        if (dps.length() == 0) {
                                                            builder.pageSideValue = defaultAlignment;
                                                        } else if (dps.contentEquals("d")) {
                                                            builder.pageSideValue = Rendition.PageSide.DEFAULT;
                                                        } else if (dps.contentEquals("l")) {
                                                            builder.pageSideValue = Rendition.PageSide.LEFT;
                                                        } else if (dps.contentEquals("r")) {
                                                            builder.pageSideValue = Rendition.PageSide.RIGHT;
                                                        } else if (dps.contentEquals("c")) {
                                                            builder.pageSideValue = Rendition.PageSide.CENTER;
                                                        } else {
                                                            builder.pageSideValue = null;
                                                        }
                                                    }
                                                    if (builder.pageSideValue != null) {
                                                        // Both flags fall back to true, so they appear in
                                                        // the JSON only when false.
                                                        builder.fitToWidthValue = jo.optBoolean("md", true);
                                                        builder.autoOpenValue = jo.optBoolean("hd", true);
                                                        {
                                                            // Unlike the other fields, an unknown "omf" does not
                                                            // drop the entry; it leaves the spread null, just as
                                                            // a missing key does. The orientation read earlier
                                                            // is passed to PageLayout.of, so portraitValue must
                                                            // be set before this block.
                                                            String pageFacing = jo.optString("omf");
                                                            boolean compressed1 = builder.portraitValue;
                                                            if (pageFacing.length() == 0) {
                                                                builder.pageSpreadValue = defaultPageFacing;
                                                            } else if (pageFacing.equals("s")) {
                                                                builder.pageSpreadValue = EpubPages.PageLayout.of(compressed1, false);
                                                            } else if (pageFacing.equals("d")) {
                                                                builder.pageSpreadValue = EpubPages.PageLayout.of(compressed1, true);
                                                            } else {
                                                                builder.pageSpreadValue = null;
                                                            }
                                                        }
                                                        {
                                                            String value = jo.optString("css", "");
                                                            // A non-empty "css" sets both style sheets to the
                                                            // same text, and "css-refl" and "css-prep" are then
                                                            // not read.
                                                            if (value == null || value == "") {
                                                                // no shared style sheet: read the separate ones
                                                                builder.reflowableStyleSheetValue = jo.optString("css-refl", "");
                                                                builder.prepaginatedStyleSheetValue = jo.optString("css-prep", "");
                                                            } else {
                                                                builder.reflowableStyleSheetValue = value;
                                                                builder.prepaginatedStyleSheetValue = value;
                                                            }
                                                        }
                                                        // "mh" is a combined value for the first two pixel
                                                        // margins: a non-negative value other than 30 sets
                                                        // both. Otherwise "mt" and "mb" are read separately,
                                                        // and a negative one skips the whole element through
                                                        // continue. For example, {"mh":20} gives 20 and 20,
                                                        // while {"mt":12} gives 12 and 30.
                                                        builder.marginLeftPxValue = jo.optInt("mh", 30);
                                                        if (builder.marginLeftPxValue < 0 || builder.marginLeftPxValue == 30) {
                                                            builder.marginLeftPxValue = jo.optInt("mt", 30);
                                                            if (builder.marginLeftPxValue < 0) {
                                                                continue;
                                                            }
                                                            builder.marginTopPxValue = jo.optInt("mb", 30);
                                                            if (builder.marginTopPxValue < 0) {
                                                                continue;
                                                            }
                                                        } else {
                                                            builder.marginTopPxValue = builder.marginLeftPxValue;
                                                        }
                                                        // "mw" does the same for the last two margins, with
                                                        // 10 as the default. For example, {"mw":4} gives 4
                                                        // and 4, {"mo":6,"mi":8} gives 6 and 8, and a
                                                        // negative "mo" or "mi" skips the element.
                                                        builder.marginBottomPxValue = jo.optInt("mw", 10);
                                                        if (builder.marginBottomPxValue < 0 || builder.marginBottomPxValue == 10) {
                                                            builder.marginBottomPxValue = jo.optInt("mo", 10);
                                                            if (builder.marginBottomPxValue < 0) {
                                                                continue;
                                                            }
                                                            builder.marginRightPxValue = jo.optInt("mi", 10);
                                                            if (builder.marginRightPxValue < 0) {
                                                                continue;
                                                            }
                                                        } else {
                                                            builder.marginRightPxValue = builder.marginBottomPxValue;
                                                        }

                                                        // "hts" and "emp" fall back to -1 and false, the
                                                        // values the encoder leaves out.
                                                        builder.dropShadowWidthValue = jo.optInt("hts", -1);
                                                        builder.dropShadowEnabledValue = jo.optBoolean("emp", false);
                                                        // The key is built before the page sides are
                                                        // checked, and a missing "pts" array then discards
                                                        // it.
                                                        RenderConfig key = builder.build();
                                                        PageSide[] value = decodePageSides(jo.optJSONArray("pts"));
                                                        if (value != null) {
                                                            // A later element with an equal key replaces an
                                                            // earlier one in this map.
                                                            cacheEntries.put(key, value);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return cacheEntries;
    }

    /**
     * The inverse of encodePageSides. It returns null when "pts" is missing, and otherwise an
     * array of the same length in which "f", "b" and "s" become RECTO, VERSO and SPREAD and every
     * other element, JSON null included, becomes null.
     */
    private static PageSide[] decodePageSides(JSONArray pts) {
        PageSide[] result = null;
        if (pts != null) {
            int length = pts.length();
            result = new PageSide[length];
            for (int i = 0; i < length; ++i) {
                String pt = pts.optString(i);
                PageSide pageMode;
                if (pt.contentEquals("f")) {
                    pageMode = PageSide.RECTO;
                } else if (pt.contentEquals("b")) {
                    pageMode = PageSide.VERSO;
                } else if (pt.contentEquals("s")) {
                    pageMode = PageSide.SPREAD;
                } else {
                    pageMode = null;
                }
                result[i] = pageMode;
            }
        }
        return result;
    }
}
