/*
 * Reads an EPUB package document from a stream in one SAX pass and keeps its metadata, manifest
 * items and spine entries in this object's fields. The constructor fills a HandlerChain with many
 * small handlers; every SAX event is passed to each of them in the order they were added, and each
 * handler writes straight into the fields of this instance. The itemref handler builds each spine
 * entry's Rendition at the moment the itemref is seen, so it uses only the manifest items and meta
 * defaults read before that point. After construction, findReadableItem and getItem follow
 * manifest fallback chains with FallbackIterator to pick an item that can be displayed.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.talbeza.util.epub.Rendition.AccessOrientation;
import com.talbeza.util.epub.Rendition.AccessScroll;
import com.talbeza.util.epub.Rendition.DeviceOrientation;
import com.talbeza.util.epub.Rendition.LayoutType;
import com.talbeza.util.epub.Rendition.Orientation;
import com.talbeza.util.epub.Rendition.PageSide;

/**
 * EPUBのOPFファイル(パッケージ文書)を読み込み、その所定の情報を抜き出すためのクラス。 */
public final class PackageDocument {

	/**
	 * One manifest item element, kept only when its id, media-type and href attributes are all
	 * present.
	 */
	public static final class ManifestItem {
		
		final String id;			/** 値は null ではない */
		final String mediaType;		/** 値は null ではない */
		final String href;			/** 値は null ではない */
		/**
		 * Id of another manifest item to try when this one cannot be shown, or null when the
		 * attribute is absent; FallbackIterator follows it.
		 */
		final String fallback;
		
		public ManifestItem(String id, String mediaType, String href, String fallback) {
			this.id = id;
			this.mediaType = mediaType;
			this.href = href;
			this.fallback = fallback;
		}
	}

	/**
	 * One itemref of the spine, or the placeholder entry made for the NCX table of contents.
	 */
	public static final class SpineItem {
		
		/**
		 * The itemref element's own id attribute, which may be null; the referenced manifest item
		 * is named by idref.
		 */
		final String itemId;
		final String idref;			/** 値は null ではない */
		/**
		 * True when the linear attribute is absent or exactly "yes"; any other value, including
		 * "no", gives false.
		 */
		private final boolean linear;
		/**
		 * Fixed once, at parse time, by createRendition from the itemref properties and the
		 * document defaults read so far.
		 */
		final Rendition rendition;
		
		public SpineItem(String itemId, String idref, boolean linear, Rendition rendition) {
			this.itemId = itemId;
			this.idref = idref;
			this.linear = linear;
			this.rendition = rendition;
		}
		
		/** NCXの論理TOC用の仮のItemRefを作成する */
		public SpineItem(String tocId) {
			// The placeholder is never added to spineItems, is non-linear, and has no itemref id.
			this(null, tocId, false, Rendition.DEFAULT);
		}
		
	}
	
	/**
	 * Only the first title element found is kept, because the title handler disables itself after
	 * one value.
	 */
	String title;
    /** 発行日 */
    Date date;

    /** 作成者 (メタデータ) */
	String[] creators;
    /** 文書言語 */
    private String[] languages;
    /**
     * Only set from description elements whose id is "ebpaj-guide"; when several match, the last
     * one wins.
     */
    private String description;
    /**
     * Maps a prefix to its namespace URI. The constructor preloads it, and the package element's
     * prefix attribute can add to or replace entries. getNamespace and expandProperty read it.
     */
    private final Map<String, String> prefixes;

    /** ebpaj:guide-version の値 */
	String guideVersion;

    /** マニフェストに含まれるすべてのアイテム (IDで引く) */
	final Map<String, ManifestItem> itemsById;
	/** spine要素のtoc属性で指定されたNCX */
    SpineItem toc;
    /** nav文書のitem */
	ManifestItem navItem;
    /**
     * The manifest item whose properties include the layout#metadata property, unless that item is
     * the nav document.
     */
    private ManifestItem metadataItem;
    /** スパインの構成 */
	final List<SpineItem> spineItems;
	/** ページ送りの方向。0は未定義 */
	int pageProgression;
	
	/** パッケージ文書のメタデータに含まれる情報。デフォルトのrendition:orientation属性 */
    Rendition.Orientation defaultOrientation = Rendition.Orientation.UNDEFINED;
	/** パッケージ文書のメタデータに含まれる情報。デフォルトのrendition:layout属性 */
    Rendition.LayoutType defaultLayout = Rendition.LayoutType.UNDEFINED;
    /** パッケージ文書のメタデータに含まれる情報。デフォルトのrendition:spread属性 */
    Rendition.DeviceOrientation defaultSpread = Rendition.DeviceOrientation.UNDEFINED;
	/** パッケージ文書のメタデータに含まれる情報。デフォルトのaccess:scroll属性 */
	Rendition.AccessScroll defaultScroll = Rendition.AccessScroll.UNDEFINED;
	/** パッケージ文書のメタデータに含まれる情報。デフォルトのaccess:orientation属性 */
	Rendition.AccessOrientation defaultOrientationLock = Rendition.AccessOrientation.UNDEFINED;
	
	/** 向きが指定されていない場合に使う向き。未定義もあり得る */
    private Rendition.Orientation fallbackOrientation = Rendition.Orientation.UNDEFINED;
	/** そのコンテンツで可能とされているスプレッドのパターン */
    private Rendition.ViewportMode spreadMode = Rendition.ViewportMode.AUTO;

	/** デフォルトのlayoutがundefined(未定義)の場合、もしもアイテムに関係なくプリペジネーテッドであるならtrue */
    private boolean prePaginated = false;
    /** プリペジネーテッドが確定しているかどうか */
    private boolean forcePrePaginated = false;

    /** viewport metadata */
    private String viewport;

    /** メタデータ中の独自名前空間のmeta要素の、プロパティ名→値のリスト */
	final Map<String, List<String>> metaValues;

	/**
	 * 指定された ID を持つアイテムから fallback をたどり、閲覧可能なアイテムを探す。
	 * 閲覧可能 とは XHTML などアプリケーション側で解析可能で表示処理を行うことができるものを指す。
	 * @param id アイテムの ID。
	 * @return 閲覧可能なアイテム。見つからなければ null。
	 */
	public final ManifestItem findReadableItem(String id) {
		// The iterator starts at the item with this id and then visits each fallback in turn,
		// stopping at a repeated id or a missing item.
		FallbackIterator i = new FallbackIterator(id);
		while (i.hasNext()) {
			ManifestItem k = i.nextItem();

			// 閲覧可能なものかチェックする。
			String mediaType = k.mediaType;
			// The media types are compared exactly and case-sensitively, so a value with extra
			// parameters such as "; charset=..." is not taken as readable. For example, a video
			// item whose fallback is an image/png item returns the png item.
			if (mediaType.equals("application/xhtml+xml") ||
					mediaType.equals("application/x-dtbook+xml") ||
					mediaType.equals("text/x-oeb1-document") ||
					mediaType.equals("application/pdf") ||
					isImageType(mediaType)) {
				// 閲覧可能なものが見つかった場合は、fallback のチェックを行わずにこの場で終了する。

				return k;
			}
		}

		// Reached when the id is not in the manifest or when no item in the chain has a readable
		// type.
		return null;
	}
    
    /**
     * Also used by the itemref handler, where an image item with no layout setting falls back to
     * pre-paginated.
     */
    private static boolean isImageType(String itemType) {
    	return itemType.equals("image/jpeg")
    			|| itemType.equals("image/png")
    			|| itemType.equals("image/gif")
    			|| itemType.equals("image/svg+xml");
    }
    
    // 日付の形式を精度の高い順に試す
    static private final DateFormat[] dateFormats = {
    		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
    		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
    		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
    		new SimpleDateFormat("yyyy-MM-dd'T'HH"),
    		new SimpleDateFormat("yyyy-MM-dd"),
    		new SimpleDateFormat("yyyy-MM"),
    		new SimpleDateFormat("yyyy"),
    };
    
    /**
     * Tries each pattern from the most precise to the least precise, and the first one that parses
     * wins. For "2012-05", the first five patterns fail and "yyyy-MM" gives 1 May 2012 in the
     * default time zone. Text that no pattern accepts gives null.
     */
    private static Date parseDate(String text) {
    	for (DateFormat format : dateFormats) {
    		try {
    			return format.parse(text);
    		} catch (ParseException e) {
    			// fall through
    		}
    	}
    	return null;
    }

    /**
     * Collects the text content of elements with one local name and passes it, trimmed, to onValue
     * when the element ends. Subclasses override startElement to filter which occurrences start
     * collecting.
     */
    private abstract static class TextElementHandler extends DefaultHandler {
		private StringBuffer text;
    	private final String elementName;
    	/**
    	 * Subclasses set this to false to ignore later elements. An element whose collection has
    	 * already started still finishes and delivers its value.
    	 */
    	boolean enabled;
    	
    	TextElementHandler(String elementName) {
    		this.elementName = elementName;
    		this.enabled = true;
    	}
    	
    	protected abstract void onValue(String text);
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The buffer is created only when none exists, so a nested element with the same name
			// does not discard text already collected.
			if (enabled && localName.equals(elementName)) {
				if (text == null) {
					text = new StringBuffer();
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text inside child elements of the collected element is also appended.
			if (text != null) {
				text.append(ch, start, length);
			}
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals(elementName) && text != null) {
				// Only leading and trailing spaces, LF, CR and tab are removed; inner whitespace
				// stays. For example, "  Foo Bar \n" becomes "Foo Bar".
				String value = text.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
				onValue(value);
				// Clearing the buffer stops characters from appending until the next matching
				// start tag.
				text = null;
			}
		}
    }
    
    /**
     * Sends every SAX callback it overrides to each registered handler in list order, so that one
     * parser pass feeds all of them.
     */
    private static final class HandlerChain extends DefaultHandler {
    	List<DefaultHandler> handlers = new ArrayList<DefaultHandler>();
    	
    	// 外部エンティティは読み込まない
    	@Override
    	public InputSource resolveEntity(String publicId, String systemId) {
    		// Any external entity or DTD resolves to empty input, so nothing outside the stream is
    		// read.
    		return new InputSource(new StringReader(""));
    	}
    	
    	/* (non-Javadoc)
    	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
    	 */
    	@Override
    	public final void startDocument() throws SAXException {
    		for (DefaultHandler i : handlers) {
    			i.startDocument();
    		}
    	}

    	/* (non-Javadoc)
    	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
    	 */
    	@Override
    	public final void endDocument() throws SAXException {
    		for (DefaultHandler i : handlers) {
    			i.endDocument();
    		}
    	}
    	
    	/* (非 Javadoc)
    	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
    	 */
    	@Override
    	public final void characters(char[] ch, int start, int length)
    			throws SAXException {
    		for (DefaultHandler i : handlers) {
    			i.characters(ch, start, length);
    		}
    	}
		
		/* (非 Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public final void endElement(String uri, String localName, String qName)
				throws SAXException {
    		for (DefaultHandler i : handlers) {
    			i.endElement(uri, localName, qName);
    		}
		}

		/* (非 Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public final void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
    		for (DefaultHandler i : handlers) {
    			i.startElement(uri, localName, qName, attributes);
    		}
		}
    }
    
    /**
     * Reads the whole stream during construction and closes it before returning, whether parsing
     * succeeds or fails.
     */
    public PackageDocument(InputStream stream) throws IOException {
    	itemsById = new HashMap<String, ManifestItem>();
    	spineItems = new ArrayList<SpineItem>();
    	
    	metaValues = new HashMap<String, List<String>>();
    	// The zero-length arrays are the results when no such element appears, and they also serve
    	// as the toArray targets at end of document.
    	creators = new String[0];
    	languages = new String[0];

    	prefixes = new HashMap<String, String>();
    	// These built-in prefixes apply even when the package element declares none.
    	prefixes.put("dcterms", "http://purl.org/dc/terms/");
    	prefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
    	prefixes.put("marc", "http://id.loc.gov/vocabulary/");
    	prefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
    	prefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
    	prefixes.put("rendition", "http://www.idpf.org/vocab/rendition/#");
    	prefixes.put("schema", "http://schema.org/");
    	prefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
    	prefixes.put("access", "http://www.vendor.example/2012/layout#");
    	
    	// The check comes after the fields are initialised but before any parsing.
    	if (stream == null) {
    		throw new NullPointerException();
    	}
    	
    	try {
    		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    		// Namespace awareness fills localName. The handlers match on local names only, so for
    		// example any element named title matches, whatever its namespace.
    		parserFactory.setNamespaceAware(true);
    		final SAXParser parser = parserFactory.newSAXParser();
    		final HandlerChain handler = new HandlerChain();
    		
    		// package要素のprefix属性から名前空間プレフィックスを読む
    		handler.handlers.add(new DefaultHandler() {
    			@Override
    			public final void startElement(String uri, String localName,
    					String qName, Attributes attributes)
    					throws SAXException {
    				// The package element is the root, so prefixes declared here are in place
    				// before any metadata or itemref property is expanded.
    				if (localName.equals("package")) {
    					String text = attributes.getValue("prefix");
    					if (text != null) {
    						Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
    						Matcher matcher = pattern.matcher(text);
    						while (matcher.find()) {
    							String prefix = matcher.group(1);
    							String namespace = matcher.group(2);
    							// 末尾の#が欠けたrenditionの定義は無視する
    							boolean invalid = prefix.equals("rendition") &&
    									namespace.equals("http://www.idpf.org/vocab/rendition/");
    							// A declared prefix replaces a preloaded one with the same name,
    							// except for the rejected rendition URI that lacks the trailing #.
    							if (!invalid) {
    								prefixes.put(prefix, namespace);
    							}
    						}
    					}
    				}
    			}
    		});

    		// dc:title要素を読む
    		handler.handlers.add(new TextElementHandler("title") {
    			@Override
    			protected final void onValue(String value) {
    				title = value;
    				// Disabling after the first value keeps the first title and ignores the rest.
    				enabled = false;
    			}
    		});

    		// dc:creator要素を読む
    		handler.handlers.add(new TextElementHandler("creator") {
    			private List<String> values = new ArrayList<String>();
    			
    			@Override
    			protected final void onValue(String value) {
    				values.add(value);
    			}

    			@Override
    			public final void endDocument() throws SAXException {
    				// Runs at end of document. toArray allocates a new array of the right size
    				// because the target array is empty.
    				creators = values.toArray(creators);
    			}
    		});
    		
    		// dc:date要素を読む
    		handler.handlers.add(new TextElementHandler("date") {
    			@Override
    			protected final void onValue(String value) {
    				// Only the first date element is used, even when it cannot be parsed and date
    				// is left null.
    				date = parseDate(value);
    				enabled = false;
    			}
    		});
    		
    		// dc:language要素を読む
    		handler.handlers.add(new TextElementHandler("language") {
    			private List<String> values = new ArrayList<String>();
    			
    			@Override
    			protected final void onValue(String value) {
    				values.add(value);
    			}

    			@Override
    			public final void endDocument() throws SAXException {
    				// Same collection scheme as creators: every language element, in document
    				// order.
    				languages = values.toArray(languages);
    			}
    		});

    		// dc:description要素を読む
    		handler.handlers.add(new TextElementHandler("description") {
    			@Override
    			protected final void onValue(String value) {
    				description = value;
    			}
    			@Override
    			public final void startElement(String uri, String localName,
    					String qName, Attributes attributes) throws SAXException {
    				String id = attributes.getValue("id");
    				// Calling the parent only here means text is collected only for description
    				// elements carrying this id.
    				if (id != null && id.equals("ebpaj-guide")) {
	    				// id が ebpaj-guide のもののみ読む
    					super.startElement(uri, localName, qName, attributes);
    				}
    			}
    		});
    		
    		// meta要素からデフォルトのレンディション設定を読む
    		handler.handlers.add(new DefaultLayoutHandler(this, "http://www.idpf.org/vocab/rendition/#layout"));
    		// Each meta handler below matches one fully expanded property URI. A later meta
    		// element with the same property overwrites the earlier value, because these handlers
    		// never disable themselves.
    		handler.handlers.add(new DefaultSpreadHandler(this, "http://www.idpf.org/vocab/rendition/#spread"));
    		handler.handlers.add(new GuideVersionHandler(this, "http://www.ebpaj.jp/guide-version"));
    		handler.handlers.add(new DefaultScrollHandler(this, "http://www.vendor.example/2012/layout#scroll"));
    		handler.handlers.add(new DefaultOrientationLockHandler(this, "http://www.vendor.example/2012/layout#orientation"));
    		handler.handlers.add(new DefaultOrientationHandler(this, "http://www.idpf.org/vocab/rendition/#orientation"));
    		
    		// meta要素からメタ情報を読む
    		handler.handlers.add(new MetaValueHandler());
    		
    		// すべてのitem要素のid及びtype属性を読み出す
    		handler.handlers.add(new DefaultHandler() {
    			@Override
    			public final void startElement(String uri, String localName,
    					String qName, Attributes attributes) throws SAXException {
    				// An item is skipped unless id, media-type and href are all present. A
    				// repeated id replaces the earlier item in itemsById.
    				if (localName.equals("item")) {
    					String id = attributes.getValue("id");
    					String mediaType = attributes.getValue("media-type");
    					String href = attributes.getValue("href");
    					String fallback = attributes.getValue("fallback");
    					if (id != null && mediaType != null & href != null) {
    						ManifestItem item = new ManifestItem(id, mediaType, href, fallback);
    						itemsById.put(id, item);
    						
    						String properties = attributes.getValue("properties");
    						// When an item has both properties, the nav property is checked first
    						// and wins.
    						if (hasProperty("http://idpf.org/epub/vocab/package/#nav", properties)) {
    							navItem = item;
    						} else if (hasProperty("http://www.vendor.example/2012/layout#metadata", properties)) {
    							metadataItem = item;
    						}
    					}
    				}
    			}
    		});

    		// すべてのitemref要素を読み出す
    		handler.handlers.add(new DefaultHandler() {
    			@Override
    			public final void startElement(String uri, String localName,
    					String qName, Attributes attributes) throws SAXException {
    				// Builds one SpineItem per itemref that has an idref, appended in document
    				// order.
    				if (localName.equals("itemref")) {
    					String id = attributes.getValue("id");
    					String idref = attributes.getValue("idref");
    					String linearValue = attributes.getValue("linear");
    					String properties = attributes.getValue("properties");

    					// viewportをmetaとして読み込む
    					String viewportString = viewport;
    					
    					boolean linear = (linearValue == null || linearValue.equals("yes"));
    					// An itemref without idref is ignored entirely.
    					if (idref != null) {
    						ViewportMeta viewportMeta = null;
    						if (viewportString != null) {
    							viewportMeta = new ViewportMeta();
    							// Splits the viewport text into name/value pairs. Delimiters are
    							// skipped; a list separator met before a value abandons the
    							// current name; reaching the end before a value ends parsing and
    							// drops the incomplete pair.
    							for (int pos = 0; pos < viewportString.length(); ) {
    								// ゼロ以上の区切り記号を読み飛ばす
    								while (pos < viewportString.length() &&
    										ViewportMeta.isDelimiter(viewportString.charAt(pos))) {
    									++pos;
    								}
    								if (pos >= viewportString.length()) {
    									break;
    								}
    								
    								// 次の名前＝値ペアを読む
    								{
    									int nameEnd = pos;
    									int end = viewportString.length();
    									while (nameEnd < end &&
    											!ViewportMeta.isDelimiter(viewportString.charAt(nameEnd))) {
    										++nameEnd;
    									}
    									if (nameEnd >= end) {
    										break;
    									} else if (ViewportMeta.isListSeparator(viewportString.charAt(nameEnd))) {
    										pos = nameEnd;
    										continue;
    									}
    									String name = viewportString.substring(pos, nameEnd);
    									pos = nameEnd;
    	
    									while (pos < end) {
    										char ch = viewportString.charAt(pos);
    										if (ViewportMeta.isListSeparator(ch) || ch == '=') {
    											break;
    										}
    										++pos;
    									}
    									if (pos >= end) {
    										break;
    									} else if (ViewportMeta.isListSeparator(viewportString.charAt(pos))) {
    										continue;
    									}
    		
    		
    									// 値を読む
    									int valueStart = pos;
    									// Spaces and equals signs between the name and the value
    									// are skipped before the value starts.
    									while (valueStart < end &&
    											ViewportMeta.isSpaceOrEquals(viewportString.charAt(valueStart))) {
    										++valueStart;
    									}
    									if (valueStart >= end) {
    										break;
    									} else if (ViewportMeta.isListSeparator(viewportString.charAt(valueStart))) {
    										pos = valueStart;
    										continue;
    									}
    									pos = valueStart;
    									while (pos < end &&
    											!ViewportMeta.isDelimiter(viewportString.charAt(pos))) {
    										++pos;
    									}
    									String value = viewportString.substring(valueStart, pos);
    		
    									// Names are compared without case. A value that parses to
    									// NaN, or to null for user-scalable, leaves the field at
    									// its existing value; unknown names are ignored.
    									if ("width".equalsIgnoreCase(name)) {
    										double d = ViewportMeta.parseSize(value);
    										if (!Double.isNaN(d)) {
    											viewportMeta.width = d;
    										}
    									} else if ("height".equalsIgnoreCase(name)) {
    										double d = ViewportMeta.parseSize(value);
    										if (!Double.isNaN(d)) {
    											viewportMeta.height = d;
    										}
    									} else if ("initial-scale".equalsIgnoreCase(name)) {
    										double d = ViewportMeta.parseScale(value);
    										if (!Double.isNaN(d)) {
    											viewportMeta.initialScale = d;
    										}
    									} else if ("minimum-scale".equalsIgnoreCase(name)) {
    										double d = ViewportMeta.parseScale(value);
    										if (!Double.isNaN(d)) {
    											viewportMeta.minimumScale = d;
    										}
    									} else if ("maximum-scale".equalsIgnoreCase(name)) {
    										double d = ViewportMeta.parseScale(value);
    										if (!Double.isNaN(d)) {
    											viewportMeta.maximumScale = d;
    										}
    									} else if ("user-scalable".equalsIgnoreCase(name)) {
    										Boolean b = ViewportMeta.parseUserScalable(value);
    										if (b != null) {
    											viewportMeta.userScalable = b;
    										}
    									} else if ("target-densityDpi".equalsIgnoreCase(name)) {
    										// 無視する
    									}
    								}
    							}
    						}

    						// 閲覧可能なアイテムを探す
    						ManifestItem item = findReadableItem(idref);
    						
    						// findReadableItem only sees items already stored, so this relies on
    						// the manifest coming before the spine in the stream.
    						Rendition rendition;
    						// When pre-paginated is forced, the fallbacks are fixed, but explicit
    						// itemref properties and meta defaults still take precedence inside
    						// createRendition.
    						if (forcePrePaginated) {
    							// プリペジネーテッドが確定している
    							rendition = createRendition(properties, viewportMeta, LayoutType.PREPAGINATED,
    									DeviceOrientation.NONE, AccessScroll.BOTH, AccessOrientation.BOTH);
    						} else {
    							// These are the fallbacks used when neither the itemref nor a meta
    							// default gives a value.
    							Rendition.LayoutType fallbackLayout = LayoutType.REFLOWABLE;
    							Rendition.DeviceOrientation fallbackDeviceOrientation = DeviceOrientation.AUTO;
    							Rendition.AccessScroll fallbackAccessScroll = AccessScroll.NONE;
    							Rendition.AccessOrientation fallbackAccessOrientation = AccessOrientation.BOTH;
    							
    							// The first matching condition decides the layout. For example, an
    							// itemref pointing to an image/png item with no layout property
    							// and no layout default becomes PREPAGINATED.
    							if (viewportMeta != null && (viewportMeta.width > 0 || viewportMeta.height > 0)) {
    								// viewportMetaに値が指定されている
    								fallbackLayout = LayoutType.PREPAGINATED;
    							} else if (item != null && isImageType(item.mediaType)) {
    								// 画像らしきアイテムである
    								fallbackLayout = LayoutType.PREPAGINATED;
    							} else if (prePaginated) {
    								fallbackLayout = LayoutType.PREPAGINATED;
    							}

    							// グローバル属性 spread-mode の指定に従ってデフォルトのスプレッドを置き換える
    							switch (spreadMode) {
    							// Only FULL and DOUBLE change the spread fallback; any other mode
    							// keeps AUTO.
    							case FULL:
    								fallbackDeviceOrientation = DeviceOrientation.NONE;
    								break;
    							case DOUBLE:
    								fallbackDeviceOrientation = DeviceOrientation.BOTH;
    								break;
    							default:
    								// default値のまま
    								break;
    							}
    							
    							rendition = createRendition(properties, viewportMeta, fallbackLayout,
    									fallbackDeviceOrientation, fallbackAccessScroll, fallbackAccessOrientation);
    						}
    						// The itemref id may be null; idref is the only attribute required.
    						SpineItem spineItem = new SpineItem(id, idref, linear, rendition);
    						spineItems.add(spineItem);
    					}
    				}
    			}
    		});
    		
    		// spine要素のtoc属性及びpage-progression-direction属性を読む
    		handler.handlers.add(new DefaultHandler() {
    			@Override
    			public final void startElement(String uri, String localName,
    					String qName, Attributes attributes) throws SAXException {
    				if (localName.equals("spine")) {
    					String toc = attributes.getValue("toc");
    					if (toc != null) {
    						// The NCX entry is kept apart from spineItems as a placeholder that
    						// carries only the toc id.
    						PackageDocument.this.toc = new SpineItem(toc);
    					}
        				
    					String pageProgression = attributes.getValue("page-progression-direction");
    					if (pageProgression != null) {
        					// Only the exact values "ltr" and "rtl" are recognised; any other
        					// value stores 0, meaning undefined.
        					PackageDocument.this.pageProgression = (pageProgression.equals("ltr") ? PageProgression.LEFT_TO_RIGHT :
    							(pageProgression.equals("rtl") ? PageProgression.RIGHT_TO_LEFT : 0));
    					}
    				}
    			}
    		});
   			// Every handler sees each event in the order it was added to the chain.
   			parser.parse(stream, handler);
    	} catch (ParserConfigurationException e) {
    		// A parser configuration failure is raised as an Error, not as an IOException.
    		throw new Error(e);
		} catch (SAXException e) {
		} finally {
			// On a SAXException parsing stops, and the fields keep whatever was gathered up to
			// that point.
			stream.close();
		}
    }

    /**
     * Resolves each rendition setting in this order: the value named in the itemref properties,
     * then the document-wide meta default, then the fallback argument.
     */
    private Rendition createRendition(String properties, ViewportMeta viewportMeta,
			LayoutType fallbackLayout, DeviceOrientation fallbackDeviceOrientation,
			AccessScroll fallbackAccessScroll, AccessOrientation fallbackAccessOrientation) {
    	
    	// Precedence is left, then right, then center. Left and right use the package vocabulary,
    	// while center uses the rendition vocabulary.
    	PageSide pageSide = hasProperty("http://idpf.org/epub/vocab/package/#page-spread-left", properties) ? PageSide.LEFT :
    		(hasProperty("http://idpf.org/epub/vocab/package/#page-spread-right", properties) ? PageSide.RIGHT :
    			(hasProperty("http://www.idpf.org/vocab/rendition/#page-spread-center", properties) ? PageSide.CENTER : PageSide.DEFAULT));

    	Orientation orientation = Orientation.fromString(getPropertyValue("http://www.idpf.org/vocab/rendition/#orientation", properties));
    	// Orientation has one more tier than the other settings: after the default comes
    	// fallbackOrientation, and BOTH is used when that is also undefined.
    	if (orientation == Orientation.UNDEFINED) {
    		if (defaultOrientation != Orientation.UNDEFINED) {
    			orientation = defaultOrientation;
    		} else if (fallbackOrientation != Orientation.UNDEFINED) {
    			orientation = fallbackOrientation;
    		} else {
    			orientation = Orientation.BOTH;
    		}
    	}

    	Rendition.LayoutType layout = LayoutType.fromString(getPropertyValue("http://www.idpf.org/vocab/rendition/#layout", properties));
    	// For example, "rendition:layout-pre-paginated" in properties gives pre-paginated even
    	// when the meta default is reflowable.
    	if (layout == LayoutType.UNDEFINED) {
    		if (defaultLayout != LayoutType.UNDEFINED) {
    			layout = defaultLayout;
    		} else {
    			layout = fallbackLayout;
    		}
    	}
    	
    	Rendition.DeviceOrientation spread = DeviceOrientation.fromString(getPropertyValue("http://www.idpf.org/vocab/rendition/#spread", properties));
    	if (spread == DeviceOrientation.UNDEFINED) {
    		if (defaultSpread != DeviceOrientation.UNDEFINED) {
    			spread = defaultSpread;
    		} else {
    			spread = fallbackDeviceOrientation;
    		}
    	}
    	
    	Rendition.AccessScroll scroll = AccessScroll.fromString(getPropertyValue("http://www.vendor.example/2012/layout#scroll", properties));
    	if (scroll == AccessScroll.UNDEFINED) {
    		if (defaultScroll != AccessScroll.UNDEFINED) {
    			scroll = defaultScroll;
    		} else {
    			scroll = fallbackAccessScroll;
    		}
    	}
    	
    	Rendition.AccessOrientation orientationLock = AccessOrientation.fromString(getPropertyValue("http://www.vendor.example/2012/layout#orientation", properties));
    	if (orientationLock == AccessOrientation.UNDEFINED) {
    		if (defaultOrientationLock != AccessOrientation.UNDEFINED) {
    			orientationLock = defaultOrientationLock;
    		} else {
    			orientationLock = fallbackAccessOrientation;
    		}
    	}
    	
    	// defaultLayout is also passed on its own, so the Rendition can tell a layout it inherited
    	// from one set on the itemref.
    	return new Rendition(spreadMode, pageSide, orientation, viewportMeta, layout,
    			spread, scroll, orientationLock, defaultLayout);
	}

	/**
     * 要素や属性のQNameからネームスペースを取り出す。
     * 名前空間プレフィックスを持たない場合は http://idpf.org/epub/vocab/package/# が使われる。
     * 名前空間が定義されていない場合は null を返す。
     * @param qname QName
     * @return 名前空間URIまたは null
     */
    private String getNamespace(String qname) {
    	// A name with no prefix maps to the package vocabulary, so "nav" becomes the package
    	// namespace. A prefix that is not in the prefixes map gives null.
    	int colon = qname.indexOf(':');
    	String namespace;
    	if (colon < 0) {
    		namespace = "http://idpf.org/epub/vocab/package/#";
    	} else {
	    	String prefix = qname.substring(0, colon);
	    	namespace = prefixes.get(prefix);
	    	if (namespace == null) {
	    		namespace = null;
	    	}
    	}
    	return namespace;
    }

    /**
     * Returns the part after the first colon, for example "layout" for "rendition:layout", or the
     * whole name when there is no colon.
     */
    private static String getLocalName(String qname) {
    	int colon = qname.indexOf(':');
    	if (colon >= 0) {
    		qname = qname.substring(colon + 1);
    	}
    	return qname;
    }

    /**
     * 要素や属性のQNameをフルネームに置き換える。
     * 未定義の名前空間が用いられている場合は null を返す。
     * @param qname QName
     * @return フルネーム(ネームスペース URI + local name)
     */
    private String expandProperty(String qname) {
    	String namespace = getNamespace(qname);
    	return (namespace == null ? null : namespace + getLocalName(qname));
    }
    
    private boolean hasProperty(String name, String properties) {
    	boolean result = false;
    	if (properties != null) {
        	// Leading whitespace in properties produces an empty first token; it expands to the
        	// bare package namespace and never matches.
        	for (String i : properties.split("\\s+")) {
        		String j = expandProperty(i);
        		if (j != null && j.contentEquals(name)) {
        			return true;
        		}
        	}
    	}
    	return result;
    }

    private String getPropertyValue(String namespace, String properties) {
    	// The hyphen is added so the namespace is treated as a property stem. For example, the
    	// stem "...rendition/#layout" plus "-" matches "rendition:layout-pre-paginated" and
    	// returns "pre-paginated". The first matching token wins, and null is returned when none
    	// match.
    	String result = null;
    	namespace += '-';
    	if (properties != null) {
        	for (String i : properties.split("\\s+")) {
        		String j = expandProperty(i);
        		if (j != null && j.startsWith(namespace)) {
        			return j.substring(namespace.length());
        		}
        	}
    	}
    	return result;
    }
    
	/**
	 * Collects the text of meta elements whose property attribute uses one of the two layout/media
	 * namespaces shown below, and reports it together with the property's local name.
	 */
	private abstract class MetaHandler extends TextElementHandler {
		
		String propertyName = null;
		
		public MetaHandler() {
			super("meta");
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			String property = attributes.getValue("property");
			if (property != null) {
				// The name is recorded from any element that has a property attribute, before the
				// namespace check decides whether text is collected.
				propertyName = getLocalName(property);
				String namespace = getNamespace(property);
				// 独自の名前空間のメタのみ読む
				if (namespace != null && (namespace.contentEquals("http://www.vendor.example/2012/layout#") || namespace.contentEquals("http://www.vendor.example/2014/media#"))) {
					super.startElement(uri, localName, qName, attributes);
				}
			}
		}
		
		@Override
		protected final void onValue(String value) {
			// Clearing the name after use means each collected element is reported once with its
			// own property name.
			if (propertyName != null) {
				onProperty(propertyName, value);
				propertyName = null;
			}
		}
		
		protected abstract void onProperty(String name, String value);

	}
	
	/**
	 * Keys are local names only, so the same local name in both accepted namespaces shares one
	 * list. For example, two scroll metas give "scroll" → [first, second].
	 */
	private final class MetaValueHandler extends MetaHandler {

		@Override
		protected final void onProperty(String name, String value) {
			List<String> list;
			// A new list is created on first use; later values are appended in document order.
			if (metaValues.containsKey(name)) {
				list = metaValues.get(name);
			} else {
				list = new ArrayList<String>();
			}
			list.add(value);
			metaValues.put(name, list);
		}
	}

	/**
	 * Walks a manifest fallback chain starting from one id. Each call to nextItem returns the
	 * current item and then moves to its fallback.
	 */
	final class FallbackIterator implements Iterator {

		private final Set<String> visited;
		private ManifestItem item;
		private boolean cyclic;
		
		FallbackIterator(String id) {
			visited = new HashSet<String>();
			// The starting id is marked visited first, so a fallback pointing back to it ends the
			// walk. For example, a→b→a yields a, then b, then stops.
			visited.add(id);
			item = itemsById.get(id);
			cyclic = false;
		}
		
		public final Object next() {
			return nextItem();
		}
		
		@Override
		public final boolean hasNext() {
			return item != null;
		}
		
		public final ManifestItem nextItem() {
			ManifestItem result = null;
			if (item != null) {
				result = item;
				String fallback = result.fallback;
				// The walk ends at a null fallback, at an id already visited, or, through
				// itemsById.get, at an id that is not in the manifest.
				cyclic = visited.contains(fallback);
				if (fallback != null && !cyclic) {
					item = itemsById.get(fallback);
					visited.add(fallback);
				} else {
					item = null;
				}
			}
			return result;
		}

		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Collects the text of meta elements whose property expands to exactly one full URI, and
	 * leaves the handling of the value to each subclass.
	 */
	private abstract class MetaPropertyHandler extends TextElementHandler {
		private final String property;
		
		public MetaPropertyHandler(String property) {
			super("meta");
			this.property = property;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			String p = attributes.getValue("property");
			if (p != null) {
				// Expansion uses the prefixes in place at this point, so "rendition:layout"
				// matches the rendition layout URI unless the package element redefined that
				// prefix.
				p = expandProperty(p);
				if (p != null && p.contentEquals(property)) {
					super.startElement(uri, localName, qName, attributes);
				}
			}
		}
	}
	
	/**
	 * Stores the default layout in the given document. The constructor passes the same instance
	 * that owns the handler.
	 */
	final class DefaultLayoutHandler extends MetaPropertyHandler {
		final PackageDocument document;
		
		DefaultLayoutHandler(PackageDocument document, String property) {
			super(property);
			this.document = document;
		}
		
		@Override
		protected final void onValue(String text) {
			// The value is stored as LayoutType.fromString returns it; createRendition treats
			// UNDEFINED as "no default".
			document.defaultLayout = LayoutType.fromString(text);
		}
	}
	
	final class DefaultSpreadHandler extends MetaPropertyHandler {
		final PackageDocument document;

		DefaultSpreadHandler(PackageDocument document, String property) {
			super(property);
			this.document = document;
		}
		
		@Override
		protected final void onValue(String text) {
			// Stored as the document-wide spread default that createRendition uses when an itemref
			// names no spread.
			document.defaultSpread = DeviceOrientation.fromString(text);
		}
	}
	
	final class GuideVersionHandler extends MetaPropertyHandler {
		final PackageDocument document;
		
		GuideVersionHandler(PackageDocument document, String property) {
			super(property);
			this.document = document;
		}
		
		@Override
		protected final void onValue(String text) {
			// Keeps the raw trimmed text; the last matching meta wins.
			document.guideVersion = text;
		}
	}
	
	/**
	 * Resolves through the fallback chain, so the result may be a different manifest item from the
	 * one idref names, or null.
	 */
	public final ManifestItem getItem(SpineItem item) {
		return findReadableItem(item.idref);
	}
	
	final class DefaultScrollHandler extends MetaPropertyHandler {

		final PackageDocument document;
		
		DefaultScrollHandler(PackageDocument document, String property) {
			super(property);
			this.document = document;
		}

		@Override
		protected final void onValue(String value) {
			// Read by createRendition when an itemref has no scroll property.
			document.defaultScroll = AccessScroll.fromString(value);
		}
	}
	
	final class DefaultOrientationLockHandler extends MetaPropertyHandler {

		final PackageDocument document;
		
		DefaultOrientationLockHandler(PackageDocument document, String property) {
			super(property);
			this.document = document;
		}

		@Override
		protected final void onValue(String value) {
			// Read by createRendition when an itemref has no orientation-lock property.
			document.defaultOrientationLock = AccessOrientation.fromString(value);
		}
	}
	
	final class DefaultOrientationHandler extends MetaPropertyHandler {

		final PackageDocument document;
		
		DefaultOrientationHandler(PackageDocument document, String property) {
			super(property);
			this.document = document;
		}

		@Override
		protected final void onValue(String value) {
			// Takes precedence over fallbackOrientation when an itemref has no orientation
			// property.
			document.defaultOrientation = Orientation.fromString(value);
		}
	}
}
