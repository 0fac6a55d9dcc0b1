/*
 * Parses an NCX table of contents with SAX into a flat list of NavPoint entries, each with its
 * nesting depth, play order, labels and resolved target. The parser is built once, with external
 * entities turned off where the factory supports that. NcxHandler receives the events and tracks
 * depth by counting open navPoint elements, reusing one NavPointBuilder and one LabelBuilder
 * throughout. An entry is written out when its navPoint ends or when a child navPoint starts, so
 * parents come before their children, in the order of their start tags.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class NcxParser {
	//---------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------
	private static final URI emptyUri = URI.create("");

	//---------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------
	final SAXParser parser;
	final UriResolver resolver;

	//----------------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------------
	public NcxParser(UriResolver resolver) throws SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Namespace awareness is needed because the handler matches elements by namespace URI and
		// local name.
		parserFactory.setNamespaceAware(true);
		disableFeature(parserFactory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(parserFactory, "http://xml.org/sax/features/external-parameter-entities");
		try {
			this.parser = parserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// The flags set above shouldn't cause this
			throw new AssertionError(e);
		}
		this.resolver = resolver;
	}

	// Turns off a parser feature where supported, so that external entities are not loaded
	private static void disableFeature(SAXParserFactory parserFactory, String feature) {
		try {
			parserFactory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// Unsupported; the parser keeps its default
		} catch (SAXException e) {
			// Unsupported; the parser keeps its default
		}
	}

	//----------------------------------------------------------------------------
	// Data Types
	//----------------------------------------------------------------------------
	private static final class NavPointBuilder {
		int depth;
		int playOrder;
		final List<NavPointList.NavLabel> labels;
		URI src;

		public NavPointBuilder() {
			this.labels = new ArrayList<NavPointList.NavLabel>(1);
			reset();
		}

		public final void reset() {
			this.depth = 0;
			// The defaults are play order 1 and an empty URI, the same fallbacks used for
			// playOrder and content src, so an entry missing either one still builds.
			this.playOrder = 1;
			this.labels.clear();
			this.src = emptyUri;
		}
	}

	private static final class LabelBuilder {
		String lang;
		final StringBuilder text;

		private LabelBuilder() {
			this.text = new StringBuilder();
		}
	}

	//----------------------------------------------------------------------------
	static final class NcxHandler extends DefaultHandler {
		//------------------------------------------------------------------------
		// Constants
		//------------------------------------------------------------------------
		private static final String NS_NCX = "http://www.daisy.org/z3986/2005/ncx/";

		//------------------------------------------------------------------------
		// Variables
		//------------------------------------------------------------------------
		private int depth;  // Current navigation depth

		/**
		 * One builder is reused for every navPoint; inNavPoint tells whether it holds an entry
		 * that has not yet been written out.
		 */
		private final NavPointBuilder current;  // {navPoint} element under handling
		private boolean inNavPoint;

		private final LabelBuilder labelBuilder;
		private boolean inNavLabel;  // True if we are in {navPoint/navLabel} element

		final List<NavPointList.NavPoint> navPoints;
		private final UriResolver resolver;

		//------------------------------------------------------------------------
		// Constructors
		//------------------------------------------------------------------------
		public NcxHandler(UriResolver resolver) {
			this.depth = 0;

			// Note that inNavPoint is initially false
			this.current = new NavPointBuilder();

			// Note that inNavLabel is initially false
			this.labelBuilder = new LabelBuilder();

			this.navPoints = new ArrayList<NavPointList.NavPoint>();
			this.resolver = resolver;
		}

		//------------------------------------------------------------------------
		// Overridden ContentHandler Methods
		//------------------------------------------------------------------------
		@Override
		public final void startElement(String namespace, String localName, String qName, Attributes attrs) throws SAXException {
			if (namespace.contentEquals(NS_NCX)) {
				if (localName.contentEquals("navPoint")) {
					// When a nested navPoint starts, the parent's labels and content read so far
					// are written out now, before current is reset for the child.
					flushNavPoint();
					inNavPoint = true;
					current.reset();
					if (this.depth < 0) {
						throw new IllegalArgumentException();
					}
					current.depth = this.depth;
					{
						int playOrder = parsePlayOrder(attrs);
						if (playOrder <= 0) {
							throw new IllegalArgumentException();
						}
						current.playOrder = playOrder;
					}
					// Depth is incremented after it is recorded, so a top-level navPoint gets 0,
					// its children get 1, and so on.
					++this.depth;
				} else if (localName.contentEquals("navLabel")) {
					inNavLabel = true;
					labelBuilder.lang = null;
					labelBuilder.text.setLength(0);
					// The attribute is looked up by qualified name, so it must carry the xml
					// prefix.
					labelBuilder.lang = attrs.getValue("xml:lang");
				} else if (localName.contentEquals("content")) {
					String s = attrs.getValue("src");
					// A missing src, or one the resolver cannot resolve, leaves an empty URI, so
					// the target is never null.
					URI value = (s != null) ? this.resolver.resolve(s) : null;
					current.src = (value != null) ? value : emptyUri;
				}
			}
		}

		@Override
		public final void endElement(String namespace, String localName, String qName) throws SAXException {
			if (namespace.contentEquals(NS_NCX)) {
				if (localName.contentEquals("navPoint")) {
					// This writes out a leaf entry. A parent was already written out when its
					// first child started, so inNavPoint is false here and nothing is added twice.
					flushNavPoint();
					// The guard keeps unmatched end tags from driving depth below zero.
					if (this.depth > 0) --this.depth;
				} else if (localName.contentEquals("navLabel")) {
					if (this.inNavLabel) {
						// Each navLabel adds one trimmed label, so several labels can collect for
						// one entry, and whitespace around the markup is dropped.
						current.labels.add(new NavPointList.NavLabel(labelBuilder.lang, labelBuilder.text.toString().trim()));
						this.inNavLabel = false;
					}
				}
			}
		}

		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			if (inNavLabel) {
				// SAX may split text across several calls, so the pieces are appended until
				// navLabel ends.
				labelBuilder.text.append(ch, start, length);
			}
		}

		//------------------------------------------------------------------------
		// Internal Methods
		//------------------------------------------------------------------------
		private void flushNavPoint() {
			if (inNavPoint) {
				// The labels are copied and wrapped read-only because current.labels is cleared
				// and reused for the next entry.
				List<NavPointList.NavLabel> labels = Collections.unmodifiableList(new ArrayList<NavPointList.NavLabel>(current.labels));
				this.navPoints.add(new NavPointList.NavPoint(current.depth, current.playOrder, labels, current.src));
				inNavPoint = false;
			}
		}

		//------------------------------------------------------------------------
		private static int parsePlayOrder(Attributes attrs) {
			// Any absent, unparsable, zero or negative playOrder becomes 1. For example, "0", "-3"
			// and "x" all give 1, while "12" gives 12.
			int playOrder;
			String s = attrs.getValue("playOrder");
			if (s != null) {
				try {
					playOrder = Integer.parseInt(s);
				} catch (NumberFormatException ex) {
					playOrder = 1;  // Invalid value falls back to 1
				}
			} else {
				playOrder = 1;  // Missing value falls back to 1
			}
			if (playOrder <= 0) {
				playOrder = 1;  // Non-positive value falls back to 1
			}
			return playOrder;
		}
	}
}
