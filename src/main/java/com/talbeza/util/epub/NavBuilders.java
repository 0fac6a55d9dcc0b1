/*
 * Mutable builders that collect the parts of a navigation list during parsing. LinkBuilder gathers
 * one link's text, target, depth, types and hidden flag. EntryBuilder gathers a list's heading
 * text, its built links and its types. Each builder is reset and reused rather than created anew,
 * so build must be called before the next reset.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class NavBuilders {
	//---------------------------------------------------------------------------
	// Data Types
	//---------------------------------------------------------------------------
	protected static final class LinkBuilder {
	// Used for building link ({a}) nav items
		//------------------------------------------------------------------------
		private int depth;
		URI href;
		final StringBuilder text;
		private List<String> types;
		boolean hidden;

		//------------------------------------------------------------------------
		public LinkBuilder() {
			this.text = new StringBuilder();
			this.reset();
		}

		//------------------------------------------------------------------------
		public final void setDepth(int depth) {
			// A negative depth throws IllegalArgumentException; reset passes zero, which always
			// gets through this check.
			if (depth < 0) {
				throw new IllegalArgumentException();
			}
			this.depth = depth;
		}

		public final void setTypes(String... types) {
			// A null array clears the types. Arrays.asList wraps the array without copying it, so
			// later changes to the passed array show through.
			this.types = (types == null) ? null : Arrays.asList(types);
		}

		public final void append(CharSequence text) {
			this.text.append(text);
		}

		public final void reset() {
			this.text.setLength(0);
			this.href = null;
			this.setDepth(0);
			this.types = null;
			this.hidden = false;
		}

		public final Book.NavItem build() {
			// Link text is kept untrimmed here, unlike the list heading in EntryBuilder.
			String text = this.text.toString();
			return new OpfBook.OpfNavItemImpl(text, this.href, this.depth, this.types, this.hidden);
		}
	}

	protected static final class EntryBuilder {
	// Used for building nav-lists
		//---------------------------------------------------------------------------
		// Variables
		//---------------------------------------------------------------------------
		final StringBuilder text;
		private final List<Book.NavItem> children;
		private List<String> types;

		//---------------------------------------------------------------------------
		// Constructors
		//---------------------------------------------------------------------------
		public EntryBuilder() {
			this.text = new StringBuilder();
			this.children = new ArrayList<Book.NavItem>();
			// reset sets every piece of starting state, so a new builder and a reused one start
			// the same way.
			this.reset();
		}

		//---------------------------------------------------------------------------
		// Methods
		//---------------------------------------------------------------------------
		public final void reset() {
			this.text.setLength(0);
			this.children.clear();
			this.types = null;
		}

		//---------------------------------------------------------------------------
		public final void setTypes(String... types) {
			this.types = (types == null) ? null : Arrays.asList(types);
		}

		//---------------------------------------------------------------------------
		public final void append(CharSequence text) {
			this.text.append(text);
		}

		public final void addChild(Book.NavItem child) {
			this.children.add(child);
		}

		//---------------------------------------------------------------------------
		public final Book.NavList build() {
			// Empty heading text gives null rather than an empty string. Other text is trimmed, so
			// a heading of only whitespace becomes an empty string, not null.
			String text = (this.text.length() == 0) ? null : this.text.toString().trim();
			List<String> types = this.types;
			return new OpfBook.OpfNavListImpl(text, this.children, types);
		}
	}
}
