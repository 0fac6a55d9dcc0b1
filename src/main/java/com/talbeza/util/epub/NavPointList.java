/*
 * Holds the entries of an NCX table of contents. Each entry is a nav item built from its first
 * label's text, and it keeps its play order so the entries can be sorted with the comparator
 * below.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.Comparator;
import java.util.List;

final class NavPointList {
	//---------------------------------------------------------------------------
	// Data Types
	//---------------------------------------------------------------------------
	public static final class NavPoint extends OpfBook.OpfNavItemImpl implements Book.TopNavItem {
		//------------------------------------------------------------------------
		final int playOrder;

		//------------------------------------------------------------------------
		public NavPoint(int navDepth, int playOrder, List<NavLabel> navLabels, URI href) {
			// Only the first label's text becomes the item text. An entry with no labels gets an
			// empty string, and labels after the first are not kept.
			super((navLabels.isEmpty() ? "" : navLabels.get(0).text), href, navDepth, null, false);
			this.playOrder = playOrder;
		}
	}

	public static final class NavLabel {
		//------------------------------------------------------------------------
		public final String lang;
		public final String text;

		//------------------------------------------------------------------------
		public NavLabel(String lang, String text) {
			this.lang = lang;
			this.text = text;
		}
	}

	//---------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------
	public final List<NavPoint> points;

	//---------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------
	public NavPointList(List<NavPoint> points) {
		this.points = points;
	}

	//---------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------
	public static final Comparator<NavPoint> playOrderComparator = new Comparator<NavPoint>() {
	// Compares a NavPoint's playOrder
		@Override
		public int compare(NavPoint o1, NavPoint o2) {
			// Subtraction gives the ordering directly. With play orders of at least 1, as
			// NcxParser produces, the difference cannot overflow; for example, 3 and 7 give -4.
			return o1.playOrder - o2.playOrder;
		}
	};
}
