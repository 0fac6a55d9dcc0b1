/*
 * Reads per-book page metadata from a one-line JSON object and turns it into a map of manifest
 * items and an ordered spine. Each top-level key other than the root path is a file entry; its
 * bookmarks, page links and fixed-layout codes are parsed into a PageData stored under that key.
 * The root entry is then read by parseContents, which needs those entries already stored, to build
 * one ManifestItem and one SpineItem per contents element, each with a Rendition derived from the
 * file's layout codes. The root entry also gives the optional rich-navigation path and the
 * page-progression direction. findFirstContentItem later finds a spine item's manifest entry and
 * follows fallback ids through ItemIterator. Most parse steps put null, zero or an empty
 * collection in place of missing JSON fields instead of failing.
 */
package com.talbeza.util.epub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talbeza.util.epub.Rendition.AccessOrientation;
import com.talbeza.util.epub.Rendition.AccessScroll;
import com.talbeza.util.epub.Rendition.DeviceOrientation;
import com.talbeza.util.epub.Rendition.LayoutType;
import com.talbeza.util.epub.Rendition.Orientation;
import com.talbeza.util.epub.Rendition.PageSide;

public final class EpubPageInfo {
	/**
	 * One reading-order entry; parseContents sets both id and href to the item's index string, and
	 * findFirstContentItem uses href as the manifest id to start from.
	 */
	public final static class SpineItem {
		final String id;
		final String href;
		private final boolean linear;
		/**
		 * Null when the contents element named a file that had no top-level entry.
		 */
		final Rendition rendition;
		
		public SpineItem(final String i, final String h, final Rendition r) {
			id = i;
			href = h;
			linear = false;
			rendition = r;
		}
	}
	
	public final static class IdPageMap {
	}
	
	public final static class PageBookmarks {
		final ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	}
	
	/**
	 * Raw integer codes from a file's FixedLayoutSpec object. A field absent from the JSON reads
	 * as 0, which parseContents maps for some codes (deviceOrientation 0 is LANDSCAPE,
	 * renditionLayout 0 is UNDEFINED) and ignores for others.
	 */
	public final static class FixedLayoutSpec {
		final int pageSide;
		final int renditionLayout;
		final int deviceOrientation;
		final int renditionSpread;
		final int accessOrientation;
		final int accessScroll;
		
		public FixedLayoutSpec(final int p, final int l, final int d, final int sp, final int o, final int sc) {
			pageSide = p;
			renditionLayout = l;
			deviceOrientation = d;
			renditionSpread = sp;
			accessOrientation = o;
			accessScroll = sc;
		}
	}
	
	public final static class BookmarkPositions {
		final ArrayList<BookmarkPosition> bookmarkPositions = new ArrayList<BookmarkPosition>();
	}
	
	public final static class PageLinkList {
		public final ArrayList<PageLinkInfo> pageLinkInfos = new ArrayList<PageLinkInfo>();
	}
	
	public final static class Link {
		public final String href;
		public final Rect2 rect;
		
		public Link(final String href, final Rect2 rect) {
			this.href = href;
			this.rect = rect;
		}
		
		/**
		 * Left and top edges are inside, right and bottom outside: with rect (10, 20, 110, 70) the
		 * point (10, 20) is contained but (110, 20) is not.
		 */
		public final boolean contains(final int x, final int y) {
			return rect.left <= x && x < rect.right && rect.top <= y && y < rect.bottom;
		}
	}
	
	/**
	 * Built by parsePageLinkInfo from one Page object; any rectangle whose JSON object is missing
	 * is null.
	 */
	public final static class PageLinkInfo {
		final Rect2 contentArea;
		public final Link[] links;
		private final int pageNumber;
		private final Rect2 rect;
		private final double shrink;
		private final Rect2 size;

		public PageLinkInfo(final Rect2 ca, final Link[] l, final int pn, final Rect2 r, final double s, final Rect2 sz) {
			contentArea = ca;
			links = l;
			pageNumber = pn;
			rect = r;
			shrink = s;
			size = sz;
		}
	}
	
	/**
	 * Page count and per-page links of one file; pageCount is 0 when PageCount is absent.
	 */
	public static final class FileLinkInfo {
		private final int pageCount;
		public final PageLinkList pageLinks;
		
		public FileLinkInfo(int pageCount, PageLinkList pageLinks) {
			this.pageCount = pageCount;
			this.pageLinks = pageLinks;
		}
	}
	
	/**
	 * One [page, offset, index] triple from BookmarkPositionToPage.
	 */
	public static final class BookmarkPosition {
		private final int page;
		private final int offset;
		private final int index;
		
		public BookmarkPosition(int p, int o, int i) {
			page = p;
			offset = o;
			index = i;
		}
	}
	
	/**
	 * One [page, offset, title] triple from PageToBookmark.
	 */
	public static final class Bookmark {
		private final int page;
		private final  int offset;
		private final  String title;
		
		public Bookmark(final int p, final int o, final String t) {
			page = p;
			offset = o;
			title = t;
		}
	}
	
	/**
	 * Everything parsed for one top-level file key, kept in itemInfoByFile and read by
	 * parseContents; fileInfo and fixedLayout are null when their JSON objects are missing.
	 */
	private final class PageData {
		public BookmarkPositions bookmarks;
		public FileLinkInfo fileInfo;
		public IdPageMap idPages;
		public PageBookmarks pageBookmarks;
		public FixedLayoutSpec fixedLayout;
		
		public PageData(BookmarkPositions bms, FileLinkInfo fi, PageBookmarks pbm, final FixedLayoutSpec ls) {
			bookmarks = bms;
			fileInfo = fi;
			idPages = null;
			pageBookmarks = pbm;
			fixedLayout = ls;
		}
	}
	
	/**
	 * parseContents creates these with the index string as id, an empty fallbackId, and the
	 * content area of the file's first page as rect.
	 */
	public static final class ManifestItem {
		final String id;
		final String mediaType;
		final String path;
		final String fallbackId;
		final Rect2 rect;
		FileLinkInfo fileInfo;
		
		public ManifestItem(final String i, final String mt, final String p, final String fb, final Rect2 r, final FileLinkInfo fli) {
			id = i;
			mediaType = mt;
			path = p;
			fallbackId = fb;
			rect = r;
			fileInfo = fli;
		}
	}

	// Walks a manifest item and its fallback chain, stopping when an id repeats.
	final class ItemIterator implements Iterator<ManifestItem> {
		/**
		 * Ids already returned or queued; keeping them stops a fallback cycle such as A to B to A
		 * after yielding A and B.
		 */
		private final Set<String> visited = new HashSet<String>();
		private boolean done;
		private ManifestItem current;
		
		ItemIterator(final String startingId) {
			visited.add(startingId);
			done = false;
			current = itemsById.get(startingId);
		}
		
		@Override
		public final ManifestItem next() {
			return nextItem();
		}
		
		@Override
		public final boolean hasNext() {
			// current is the item the next call will return, so null means the chain is used up.
			return current != null;
		}
		
		/**
		 * Returns current and moves to its fallback item unless the fallback id is null or already
		 * visited. An id missing from itemsById also ends the walk, because the lookup gives null.
		 */
		public final ManifestItem nextItem() {
			final ManifestItem result = current;
			if(result != null) {
				final String fallbackId = current.fallbackId;
				done = visited.contains(fallbackId);
				if(fallbackId != null && done == false) {
					current = itemsById.get(fallbackId);
					visited.add(fallbackId);
				}
				else {
					current = null;
				}
			}
			return result;
		}

		@Override
		public final void remove() {
			// The walk is read-only; removal is not offered.
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Ordered from the most specific pattern, with time zone, down to year only.
	 */
	private static final DateFormat[] dateFormats = new DateFormat[] {
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
			new SimpleDateFormat("yyyy-MM-dd'T'HH"),
			new SimpleDateFormat("yyyy-MM-dd"),
			new SimpleDateFormat("yyyy-MM"),
			new SimpleDateFormat("yyyy"),
	};
	
	String packageId;
	Date modifiedDate;
	final private Map<String, String> attributes = new HashMap<String, String>();
	String[] manifestIds = new String[0];
	private String[] pageLinkPaths = new String[0];
	private String startPath = null;
	private String endPath = null;
	/**
	 * Keyed by the decimal index string of each contents element; a repeated index replaces the
	 * earlier item.
	 */
	final private Map<String, ManifestItem> itemsById = new HashMap<String, ManifestItem>();
	/**
	 * Keyed by the top-level JSON key; the constructor fills it before parseContents reads it.
	 */
	final private Map<String, PageData> itemInfoByFile = new HashMap<String, PageData>();
	private SpineItem currentSpineItem = null;
	private ManifestItem rootItem = null;
	private ManifestItem richNavigation = null;
	/**
	 * One entry per contents element in array order, repeats of an index included.
	 */
	final List<SpineItem> spine = new ArrayList<SpineItem>();
	/**
	 * Stays 0 unless the root entry gives page-progression-direction ltr or rtl.
	 */
	int pageProgression = 0;
	private Orientation orientation = Rendition.Orientation.UNDEFINED;
	/**
	 * Overwritten by parseContents for each item with per-file data, so it ends up holding the
	 * last such item's layout.
	 */
	private LayoutType layoutType = Rendition.LayoutType.UNDEFINED;
	private DeviceOrientation deviceOrientation = Rendition.DeviceOrientation.UNDEFINED;
	private AccessScroll accessScroll = Rendition.AccessScroll.UNDEFINED;
	private AccessOrientation accessOrientation = Rendition.AccessOrientation.UNDEFINED;
	private Orientation renditionOrientation = Rendition.Orientation.UNDEFINED;
	/**
	 * Passed as the viewport of every Rendition that parseContents builds.
	 */
	private Rendition.ViewportMode spread = Rendition.ViewportMode.AUTO;
	private boolean hasFixedLayout = false;
	private boolean isReflowable = false;
	private String cover = null;
	final Map<String, List<String>> referencesByFile = new HashMap<String, List<String>>();
	
	/**
	 * The whole JSON object must sit on the first line of the stream, because only that line is
	 * read. The stream is closed once that line is read.
	 */
	public EpubPageInfo(final InputStream pagesStream, final String rootPath) throws IOException
	{
		// A null stream is rejected before any reader is built.
		if(pagesStream == null) {
			throw new NullPointerException();
		}
		// A read or JSON error anywhere below ends construction without an exception, keeping
		// whatever was parsed before it.
		try
		{
			// Decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(pagesStream));
			String text;
			try {
				text = br.readLine();
			}
			finally {
				// The stream is closed even when readLine fails; that IOException then reaches the
				// outer catch and construction ends with no data.
				pagesStream.close();
				br.close();
			}
			JSONObject json = new JSONObject(text);
			JSONArray keys = json.names();
			final int c = keys.length();
			// Every top-level key is a file entry except the root path, matched ignoring case.
			for(int i = 0; i < c; ++i) {
				String key = keys.getString(i);
				if(rootPath.compareToIgnoreCase(key) == 0) {
					continue;
				}
				JSONObject jsonFileInfo = optJsonObject(json, key);
				BookmarkPositions bookmarks =  parseBookmarkPositions(jsonFileInfo);
				FileLinkInfo fileInfo = parseFileLinkInfo(jsonFileInfo, key);
				IdPageMap idPages = parseIdPages(jsonFileInfo);
				PageBookmarks pageBookmarks = parsePageBookmarks(jsonFileInfo);
				FixedLayoutSpec fixedLayout = parseFixedLayoutSpec(jsonFileInfo);
				itemInfoByFile.put(key, new PageData(bookmarks, fileInfo, pageBookmarks, fixedLayout));
			}
			// Must come after the loop, because parseContents looks up each contents element's
			// file in itemInfoByFile.
			parseContents(json, rootPath);

			try {
				final JSONObject contentJSON = json.getJSONObject(rootPath);
				// A missing root entry or direction, or a direction other than ltr and rtl, leaves
				// pageProgression unchanged.
				String direction = contentJSON.getString("page-progression-direction");
				if(direction.equals("ltr")) {
					pageProgression = PageProgression.LEFT_TO_RIGHT;
				}
				else if(direction.equals("rtl")) {
					pageProgression = PageProgression.RIGHT_TO_LEFT;
				}
			}
			catch(JSONException e) {};
		}
		catch(IOException e) {}
		catch(JSONException e) {}
	}

	/**
	 * Reads BookmarkPositionToPage, an array of [page, offset, index] integer arrays. A missing
	 * array or malformed entry prints a stack trace and returns the entries read before it, so
	 * [[1,0,5],[2]] yields one position.
	 */
	private static BookmarkPositions parseBookmarkPositions(JSONObject json) {
		final BookmarkPositions result = new BookmarkPositions();
		try {
			final JSONArray arr = json.getJSONArray("BookmarkPositionToPage");
			final int c = arr.length();
			for(int i = 0; i < c; ++i) {
				final JSONArray entry = arr.getJSONArray(i);
				final int p = entry.getInt(0);
				final int o = entry.getInt(1);
				final int id = entry.getInt(2);
				final BookmarkPosition bp = new BookmarkPosition(p, o, id);
				result.bookmarkPositions.add(bp);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static IdPageMap parseIdPages(JSONObject json) {
		IdPageMap result = null;
		try {
			final JSONObject idToPage = json.getJSONObject("IdToPage");
		}
		catch(JSONException e) {}
		return result;
	}

	/**
	 * Reads PageToBookmark, an array of [page, offset, title] arrays. An entry that parseBookmark
	 * cannot read is added as null, and a missing array gives an empty list.
	 */
	private static PageBookmarks parsePageBookmarks(JSONObject json) {
		PageBookmarks result = new PageBookmarks();
		try {
			final JSONArray pageToBookmark = json.getJSONArray("PageToBookmark");
			final int c = pageToBookmark.length();
			for(int i = 0; i < c; ++i) {
				final JSONArray bmJSON = pageToBookmark.getJSONArray(i);
				Bookmark bm = parseBookmark(bmJSON);
				result.bookmarks.add(bm);
			}
		}
		catch(JSONException e) {}
		return result;
	}

	private static Bookmark parseBookmark(JSONArray json) {
		Bookmark result = null;
		try {
			final int page = json.getInt(0);
			final int offset = json.getInt(1);
			final String title = json.getString(2);
			result = new Bookmark(page, offset, title);
		}
		catch(JSONException e) {}
		return result;
	}

	/**
	 * Returns null when FixedLayoutSpec is missing; each absent code inside it reads as 0.
	 */
	private static FixedLayoutSpec parseFixedLayoutSpec(JSONObject json) {
		FixedLayoutSpec result = null;
		try {
			final JSONObject layoutSpecJSON = json.getJSONObject("FixedLayoutSpec");
			final int pageSide = optInt(layoutSpecJSON, "PageSide");
			final int renditionLayout = optInt(layoutSpecJSON, "RenditionLayout");
			final int deviceOrientation = optInt(layoutSpecJSON, "DeviceOrientation");
			final int renditionSpread = optInt(layoutSpecJSON, "RenditionSpread");
			final int accessOrientation = optInt(layoutSpecJSON, "AccessOrientation");
			final int accessScroll = optInt(layoutSpecJSON, "AccessScroll");
			result = new FixedLayoutSpec(pageSide, renditionLayout, deviceOrientation, renditionSpread, accessOrientation, accessScroll);
		}
		catch(JSONException e) {}
		return result;
	}

	/**
	 * The rootPath parameter receives the file's own key, which parseLink uses to resolve relative
	 * hrefs against that file's directory. A missing FileLinkInfo prints a stack trace and yields
	 * null.
	 */
	private FileLinkInfo parseFileLinkInfo(JSONObject json, final String rootPath) {
		FileLinkInfo result;
		try {
			final JSONObject fileInfo = json.getJSONObject("FileLinkInfo");
			final int pageCount = optInt(fileInfo, "PageCount");
			final PageLinkList pageLinks = parsePageLinkInfoList(fileInfo, rootPath);
			result = new FileLinkInfo(pageCount, pageLinks);
		}
		catch(JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * These three helpers turn a missing or unconvertible field into null, 0 or 0.0 instead of
	 * throwing.
	 */
	private static String optString(JSONObject json, final String name) {
		String result;
		try {
			result = json.getString(name);
		}
		catch(JSONException e) {
			result = null;
		}
		return result;
	}
	
	private static int optInt(JSONObject json, final String name) {
		int result;
		try {
			result = json.getInt(name);
		}
		catch(JSONException e) {
			result = 0;
		}
		return result;
	}

	private static double optDouble(JSONObject json, final String name) {
		double result;
		try {
			result = json.getDouble(name);
		}
		catch(JSONException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Builds itemsById and spine from the root entry's contents array, in order. A missing root
	 * entry or contents array leaves both empty; a JSON error partway through keeps the items
	 * already added.
	 */
	private void parseContents(JSONObject json, final String rootPath) {
		String richNavigationPath;
		try
		{
			final JSONObject root = json.getJSONObject(rootPath);
			try {
				// rich-navigation-path is optional; without it richNavigation stays null.
				richNavigationPath = root.getString("rich-navigation-path");
				richNavigation = new ManifestItem("", "", richNavigationPath, "", null, null);
			}
			catch(JSONException e) {}

			final JSONArray contents = root.getJSONArray("contents");
			final int c = contents.length();
				
			for(int i = 0; i < c; ++i) {
				final JSONObject item = contents.getJSONObject(i);
				String filePath = optString(item, "file");
				// A missing index reads as 0, so such elements share the id 0 and the later one
				// replaces the earlier in itemsById.
				int index = optInt(item, "index");
				String originalPath = optString(item, "original-file-path");
				String type = optString(item, "type");
				final String name = Integer.toString(index);
				// The manifest path prefers original-file-path, while the per-file lookup below
				// always uses the file value.
				if(originalPath == null) {
					originalPath = filePath;
				}
				String mediaType = "";
				// Only jpeg and bmp types, in any letter case, get a media type; every other
				// element keeps an empty one, which findFirstContentItem does not accept.
				if("jpeg".equalsIgnoreCase(type) || "bmp".equalsIgnoreCase(type)) {
					mediaType = "application/comic";
				}
				// Null when the contents element names a file with no top-level entry.
				final PageData pageData = itemInfoByFile.get(filePath);
				Rect2 contentArea = null;
				FileLinkInfo fileInfo = null;
				if(pageData != null) {
					// The first page's content area, if there is one, stands for the item.
					final PageLinkInfo pageLinkInfo = pageData.fileInfo == null || pageData.fileInfo.pageLinks.pageLinkInfos.isEmpty() ? null : pageData.fileInfo.pageLinks.pageLinkInfos.get(0);
					contentArea = pageLinkInfo == null ? null : pageLinkInfo.contentArea;
					fileInfo = pageData.fileInfo;
				}
				ManifestItem manifestItem = new ManifestItem(name, mediaType, originalPath, "", contentArea, fileInfo);
				itemsById.put(name, manifestItem);

				Rendition rendition = null;
				if(pageData != null) {
					// Without a FixedLayoutSpec no code below matches a case, so every default stays.
					final FixedLayoutSpec spec = pageData.fixedLayout != null ? pageData.fixedLayout
							: new FixedLayoutSpec(-1, -1, -1, -1, -1, -1);
					LayoutType layout = Rendition.LayoutType.REFLOWABLE;
					DeviceOrientation deviceOrientation = Rendition.DeviceOrientation.AUTO;
					AccessScroll accessScroll = Rendition.AccessScroll.NONE;
					AccessOrientation accessOrientation = Rendition.AccessOrientation.BOTH;

					// This overwrites the REFLOWABLE set above, so the layout starts as
					// PREPAGINATED; only renditionLayout 0, 1 or 2 changes it.
					layout = Rendition.LayoutType.PREPAGINATED;
					PageSide pageSide = Rendition.PageSide.DEFAULT;
					switch(spec.pageSide)
					{
					case 1: pageSide = Rendition.PageSide.LEFT; break;
					case 2: pageSide = Rendition.PageSide.RIGHT; break;
					case 3: pageSide = Rendition.PageSide.CENTER; break;
					}

					Rendition.Orientation renditionOrientation = Rendition.Orientation.UNDEFINED;
					// spec.deviceOrientation feeds the rendition orientation with 0 meaning
					// LANDSCAPE, so a spec whose DeviceOrientation field is absent gets LANDSCAPE,
					// not UNDEFINED.
					switch(spec.deviceOrientation)
					{
					case 0: renditionOrientation = Rendition.Orientation.LANDSCAPE; break;
					case 1: renditionOrientation = Rendition.Orientation.PORTRAIT; break;
					case 2: renditionOrientation = Rendition.Orientation.BOTH; break;
					case 3: renditionOrientation = Rendition.Orientation.UNDEFINED; break;
					}

					// Example: a FixedLayoutSpec holding only PageSide 2 gives pageSide RIGHT,
					// orientation LANDSCAPE and layout UNDEFINED, because the absent codes read as
					// 0.
					switch(spec.renditionLayout)
					{
					case 0: layout = Rendition.LayoutType.UNDEFINED; break;
					case 1: layout = Rendition.LayoutType.REFLOWABLE; break;
					case 2: layout = Rendition.LayoutType.PREPAGINATED; break;
					}
					layoutType = layout;

					// The spread code, not the device orientation code, sets the DeviceOrientation
					// value; 0 and unknown codes keep AUTO.
					switch(spec.renditionSpread)
					{
					case 1: deviceOrientation = Rendition.DeviceOrientation.NONE; break;
					case 2: deviceOrientation = Rendition.DeviceOrientation.PORTRAIT; break;
					case 3: deviceOrientation = Rendition.DeviceOrientation.LANDSCAPE; break;
					case 4: deviceOrientation = Rendition.DeviceOrientation.BOTH; break;
					case 5: deviceOrientation = Rendition.DeviceOrientation.AUTO; break;
					}

					// Absent codes (0) keep the NONE default here and BOTH in the next switch, as
					// neither switch has a case 0.
					switch(spec.accessScroll)
					{
					case 1: accessScroll = Rendition.AccessScroll.NONE; break;
					case 2: accessScroll = Rendition.AccessScroll.HORIZONTAL; break;
					case 3: accessScroll = Rendition.AccessScroll.VERTICAL; break;
					case 4: accessScroll = Rendition.AccessScroll.BOTH; break;
					}

					switch(spec.accessOrientation)
					{
					case 1: accessOrientation = Rendition.AccessOrientation.BOTH; break;
					case 2: accessOrientation = Rendition.AccessOrientation.LANDSCAPE; break;
					case 3: accessOrientation = Rendition.AccessOrientation.PORTRAIT; break;
					}

					// layoutType was just set to layout, so in every Rendition built here
					// fallbackLayout equals layoutType.
					rendition = new Rendition(spread, pageSide, renditionOrientation, null, layout, deviceOrientation, accessScroll, accessOrientation, layoutType);
				}
				// Items with no per-file entry get a null rendition.
				final SpineItem spineItem = new SpineItem(name, name, rendition);
				spine.add(spineItem);
			}
		}
		catch(JSONException e) {}
	}

	/**
	 * Example: X 10, Y 20, Width 100, Height 50 give the rectangle (10, 20, 110, 70). Absent
	 * numbers read as 0; a missing object gives null.
	 */
	private static Rect2 parseRect(JSONObject json, final String path) {
		Rect2 result = null;
		try {
			final JSONObject sizeJSON = json.getJSONObject(path);
			final int height = optInt(sizeJSON, "Height");
			final int width = optInt(sizeJSON, "Width");
			final int x = optInt(sizeJSON, "X");
			final int y = optInt(sizeJSON, "Y");
			result = new Rect2(x, y, x + width, y + height);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Places a Width by Height box at the origin; null when the object is missing.
	 */
	private static Rect2 parseSize(JSONObject json, final String path) {
		Rect2 result = null;
		try {
			final JSONObject sizeJSON = json.getJSONObject(path);
			final int height = optInt(sizeJSON, "Height");
			final int width = optInt(sizeJSON, "Width");
			result = new Rect2(width, height);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Each list element wraps its fields in a Page object, and without one the entry is null.
	 * Absent rectangles are null and absent numbers 0.
	 */
	private static PageLinkInfo parsePageLinkInfo(JSONObject json, final String rootPath) {
		PageLinkInfo result = null;
		try {
			final JSONObject pageJSON = json.getJSONObject("Page");
			final Rect2 contentArea = parseRect(pageJSON, "ContentArea");
			final Link[] links = parseLinkList(pageJSON, rootPath);
			final int no = optInt(pageJSON, "No");
			final Rect2 rect = parseRect(pageJSON, "Rect");
			final double shrink = optDouble(pageJSON, "Shrink");
			final Rect2 size = parseSize(pageJSON, "Size");
			result = new PageLinkInfo(contentArea, links, no, rect, shrink, size);
		}
		catch(JSONException e) {}
		return result;
	}

	// An href that cannot be parsed as a URI counts as relative.
	private static boolean isAbsoluteUri(final String href) {
		try {
			// An href with a scheme is absolute; a path such as img/p1.png has none and is
			// relative.
			return URI.create(href).isAbsolute();
		}
		catch(IllegalArgumentException e) {
			return false;
		}
	}

	// Prefixes relative link hrefs with the directory part of rootPath.
	private static Link parseLink(JSONObject json, final String rootPath) {
		// Example: rootPath OEBPS/text/ch1.html gives base OEBPS/text, so href img.png becomes
		// OEBPS/text/img.png. A rootPath without a slash, or one like /a.html whose only part
		// before the last is empty, gives no prefix.
		String rootBasePath = "";
		if(rootPath != null && rootPath.contains("/")) {
			String[] rootPathElems = rootPath.split("/");
			rootBasePath = rootPathElems[0];
			final int spc = rootPathElems.length - 1;
			for(int i = 1; i < spc; ++i) {
				rootBasePath += "/" + rootPathElems[i];
			}
		}
		Link result = null;
		try {
			final JSONObject linkJSON = json.getJSONObject("Link");
			String href = optString(linkJSON, "Href");
			if(href != null && rootBasePath.length() != 0 && !isAbsoluteUri(href)) {
				href = rootBasePath + "/" + href;
			}
			final Rect2 rect = parseRect(linkJSON, "Rect");
			result = new Link(href, rect);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Returns an empty array when LinkList is missing. A link that fails to parse is stored as
	 * null, and a non-object element prints a stack trace and ends the list there.
	 */
	private static Link[] parseLinkList(JSONObject json, final String rootPath) {
		final ArrayList<Link> links = new ArrayList<Link>();
		try {
			final JSONArray list = json.getJSONArray("LinkList");
			final int c = list.length();
			for(int i = 0; i < c; ++i) {
				final JSONObject linkJSON = list.getJSONObject(i);
				final Link link = 	parseLink(linkJSON, rootPath);
				links.add(link);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return links.toArray(new Link[0]);
	}

	/**
	 * A missing PageLinkInfoList gives an empty list; entries without a Page object are added as
	 * null.
	 */
	private PageLinkList parsePageLinkInfoList(JSONObject json, final String rootPath) {
		final PageLinkList result = new PageLinkList();
		try {
			final JSONArray arr = json.getJSONArray("PageLinkInfoList");
			final int c = arr.length();
			for(int i = 0; i < c; ++i) {
				JSONObject pageLinkJSON = arr.getJSONObject(i);
				final PageLinkInfo pageLink = parsePageLinkInfo(pageLinkJSON, rootPath);
				result.pageLinkInfos.add(pageLink);
			}
		}
		catch(JSONException e) {}
		return result;
	}

	/**
	 * Null when the key is absent or its value is not an object.
	 */
	private static JSONObject optJsonObject(JSONObject json, final String name) {
		JSONObject result = null;
		try {
			result = json.getJSONObject(name);
		}
		catch(JSONException e) {}
		return result;
	}
	
	/**
	 * Starts at the manifest id given by the spine item's href and returns the first item along
	 * its fallback chain with one of the listed media types, or null. Items from parseContents
	 * have an empty fallbackId that matches no id, so each chain is one item long, and since their
	 * media type is empty or application/comic, only comic items are found.
	 */
	public final ManifestItem findFirstContentItem(final SpineItem spineItem) {
		final String itemId = spineItem.href;
		ManifestItem result = null;
		for(ItemIterator i = new ItemIterator(itemId); i.hasNext(); ) {
			final ManifestItem cur = i.nextItem();
			final String m = cur.mediaType;
			if(m.equals("application/xhtml+xml") || m.equals("application/x-dtbook+xml") || m.equals("text/x-oeb1-document") ||
					m.equals("application/comic") || m.equals("application/advertisement") ||
					m.equals("image/jpeg") || m.equals("image/png") || m.equals("image/gif") || m.equals("image/svg+xml"))
			{
				result = cur;
				break;
			}
		}
		return result;
	}
}
