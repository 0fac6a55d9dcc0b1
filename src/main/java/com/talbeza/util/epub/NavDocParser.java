package com.talbeza.util.epub;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XHTML navigation documents into NavList objects through NavHandler.
 */
class NavDocParser {
	//---------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------
	private static final URI emptyUri = URI.create("");
	/**
	 * For example "toc landmarks" splits into two types. Callers trim first so that leading
	 * whitespace yields no empty first entry.
	 */
	private static final Pattern whitespace = Pattern.compile("\\s+");

	//---------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------
	final SAXParser parser;

	//---------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------
	public NavDocParser() throws SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// Needed to compare against the XHTML namespace and to read epub:type by its namespace
		// URI.
		parserFactory.setNamespaceAware(true);
		disableFeature(parserFactory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(parserFactory, "http://xml.org/sax/features/external-parameter-entities");
		try {
			this.parser = parserFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			// The flags set above shouldn't cause this error
			throw new AssertionError(e);
		}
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

	//---------------------------------------------------------------------------
	// Data Types
	//---------------------------------------------------------------------------
	static final class NavHandler extends DefaultHandler {
	// SAX handler for {nav} element
		//------------------------------------------------------------------------
		private boolean inNav = false;
		private boolean inText = false;  // True if we are the {nav/hx} and probably the nav element's title
		/**
		 * Number of ol elements open inside the current nav, which sets link depth.
		 */
		private int olDepth = 0;
		private int rpDepth = 0;  // Nest depth of {a/ruby/rp} in the nav item content
		private int rtDepth = 0;  // Nest depth of {a/ruby/rt} in the nav item content
		private int anchorDepth = 0;  // Nest depth of {a} in the nav item content

		private final NavBuilders.EntryBuilder entryBuilder = new NavBuilders.EntryBuilder();
		private final NavBuilders.LinkBuilder linkBuilder = new NavBuilders.LinkBuilder();
		private final HiddenElementSkipper hiddenSkipper = new HiddenElementSkipper();

		private final UriResolver resolver;
		private final List<? super Book.NavList> output;

		//------------------------------------------------------------------------
		public NavHandler(UriResolver resolver, List<? super Book.NavList> output) {
			this.resolver = resolver;
			this.output = output;
		}

		//------------------------------------------------------------------------
		@Override
		public final void startElement(String namespace, String localName, String qName, Attributes attrs) throws SAXException {
			// hiddenSkipper must be called even anytime. No return
			this.hiddenSkipper.startElement(namespace, localName, qName, attrs);
			if (namespace.contentEquals("http://www.w3.org/1999/xhtml")) {
				// Matches exactly h1 to h6 by checking both characters of the name.
				if (localName.length() == 2 && localName.charAt(0) == 'h' && '1' <= localName.charAt(1) && localName.charAt(1) <= '6') {
					// {nav/h1}, {nav/h2}, {nav/h3}, {nav/h4}, {nav/h5}, or {nav/h6}
					if (this.inNav) {
						this.inText = true;
						this.entryBuilder.append("\n");  // Insert a line feed not to glue texts of {h1}, {li/a}, and {h2}
					}
				} else if (localName.contentEquals("a")) {
					// {a}
					openLink(attrs);
				} else if (localName.contentEquals("img")) {
					// {img}
					String alt = attrs.getValue("alt");
					if (alt != null) {
						// Alt text inside rp or rt is skipped, just like their character data.
						if (this.rpDepth <= 0 && this.rtDepth <= 0) {
							if (this.inText) {
								this.entryBuilder.append(alt);
							} else if (this.anchorDepth > 0) {
								this.linkBuilder.append(alt);
							}
						}
					}
				} else if (localName.contentEquals("nav")) {
					// {nav}
					this.inNav = true;
					// Each nav starts afresh, because the previous one was already output at its
					// end tag.
					this.inText = false;
					this.olDepth = 0;
					this.anchorDepth = 0;
					this.entryBuilder.reset();
					String s = attrs.getValue("http://www.idpf.org/2007/ops", "type");
					String[] types = (s == null) ? null : whitespace.split(s.trim());
					this.entryBuilder.setTypes(types);
				} else if (localName.contentEquals("ol")) {
					// {ol}
					if (this.inNav) ++this.olDepth;
				} else if (localName.contentEquals("rp")) {
					// {a/ruby/rp} or {li/ruby/rp}
					if (this.inNav) ++this.rpDepth;
				} else if (localName.contentEquals("rt")) {
					// {a/ruby/rt} or {li/ruby/rt}
					if (this.inNav) ++this.rtDepth;
				} else if (localName.contentEquals("span")) {
					// {span}
					openLink(attrs);
				}
			}
		}

		private void openLink(Attributes attrs) {
			if (this.inNav) {
				// The test sees the depth before this element, so only the outermost link or span
				// resets the builder.
				if (this.anchorDepth++ > 0) {
					if (this.linkBuilder.href != null) return;  // href is set already
					// Nested link: take the first href found
					String s = attrs.getValue("href");
					this.linkBuilder.href = resolve(s);
				} else {
					this.linkBuilder.reset();
					String s = attrs.getValue("http://www.idpf.org/2007/ops", "type");
					String[] types = (s == null) ? null : whitespace.split(s.trim());
					this.linkBuilder.setTypes(types);
					s = attrs.getValue("href");
					this.linkBuilder.href = resolve(s);
					// Links inside the first ol get depth 0, and olDepth 2 gives depth 1. Links
					// outside any ol also get 0.
					this.linkBuilder.setDepth(Math.max(this.olDepth - 1, 0));
					// hiddenSkipper has already seen this start tag, so the flag is set when this
					// element or an ancestor carries hidden.
					this.linkBuilder.hidden = this.hiddenSkipper.skipping;
				}
			}
		}

		/**
		 * A null href stays null, while an unresolvable one becomes emptyUri so the two cases can
		 * be told apart.
		 */
		private URI resolve(String uriString) {
			if (uriString == null) {
				return null;
			}
			URI uri = this.resolver.resolve(uriString);
			return (uri != null) ? uri : emptyUri;
		}

		//------------------------------------------------------------------------
		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException {
			// Ruby annotation text in rp and rt is left out of titles and link text.
			if (this.rpDepth <= 0 && this.rtDepth <= 0) {
				// Heading text takes precedence over link text when both apply.
				if (this.inText) {
					this.entryBuilder.append(new String(ch, start, length));
				} else if (this.anchorDepth > 0) {
					this.linkBuilder.append(new String(ch, start, length));
				}
			}
		}

		//------------------------------------------------------------------------
		@Override
		public final void endElement(String namespace, String localName, String qName) throws SAXException {
			// hiddenSkipper must be called even anytime. No return
			this.hiddenSkipper.endElement(namespace, localName, qName);
			if (namespace.contentEquals("http://www.w3.org/1999/xhtml")) {
				if (localName.length() == 2 && localName.charAt(0) == 'h' && '1' <= localName.charAt(1) && localName.charAt(1) <= '6') {
					// {/nav/h1}, {/nav/h2}, {/nav/h3}, {/nav/h4}, {/nav/h5}, or {/nav/h6}
					this.inText = false;
				} else if (localName.contentEquals("a")) {
					// {/a}
					closeLink();
				} else if (localName.contentEquals("nav")) {
					// {/nav}
					if (this.inNav) {
						this.inNav = false;
						Book.NavList list = this.entryBuilder.build();
						this.output.add(list);
					}
				} else if (localName.contentEquals("ol")) {
					// {/ol}
					--this.olDepth;
				} else if (localName.contentEquals("rp")) {
					// {/a/ruby/rp} or {/li/ruby/rp}
					if (this.inNav) --this.rpDepth;
				} else if (localName.contentEquals("rt")) {
					// {/a/ruby/rt} or {/li/ruby/rt}
					if (this.inNav) --this.rtDepth;
				} else if (localName.contentEquals("span")) {
					// {/span}
					closeLink();
				}
			}
		}

		private void closeLink() {
			// Only the end of the outermost link or span adds the item. Unmatched end tags are
			// ignored because anchorDepth stays at 0.
			if (this.anchorDepth > 0 && --this.anchorDepth == 0) {
				Book.NavItem link = this.linkBuilder.build();
				this.entryBuilder.addChild(link);
			}
		}
	}

	//------------------------------------------------------------------------
	private static final class HiddenElementSkipper extends DefaultHandler {
	// Determines if this handler is in inside of a hidden ({[@hidden]}) element
		//------------------------------------------------------------------------
		boolean skipping = false;  // currently within a hidden element
		/**
		 * Counts the hidden element itself plus the elements opened inside it that are still open.
		 */
		private int depth = 0;  // of hidden elements

		//------------------------------------------------------------------------
		@Override
		public final void startElement(String namespace, String localName, String qName, Attributes attrs) throws SAXException {
			// While skipping, every start tag counts, hidden or not. For example, a hidden div
			// holding a span goes 1, 2, 1, 0, and skipping ends at the div's end tag.
			if (this.skipping) {
				++this.depth;
			} else {
				// Any hidden attribute, even an empty one, starts skipping.
				if (attrs.getValue("hidden") != null) {
					this.skipping = true;
					this.depth = 1;
				}
			}
		}

		//------------------------------------------------------------------------
		@Override
		public final void endElement(String namespace, String localName, String qName) throws SAXException {
			if (this.skipping) {
				assert this.depth > 0;
				--this.depth;
				if (this.depth == 0) {
					this.skipping = false;
				}
			}
		}
	}
}
