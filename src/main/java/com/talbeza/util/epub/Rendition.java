/*
 * Describes how one spine item is laid out and viewed, as an immutable value built from enum
 * settings. Orientation, LayoutType, DeviceOrientation, AccessScroll and AccessOrientation offer
 * fromString, which matches exact lowercase keywords and maps null or any other text to UNDEFINED.
 * equals and hashCode use every field except fallbackLayout, so two renditions that differ only
 * there count as equal.
 */
package com.talbeza.util.epub;

import java.io.Serializable;

public final class Rendition implements Serializable {
	public static enum PageSide {
		DEFAULT,
		LEFT,
		RIGHT,
		CENTER;
	}
	
	public static enum Orientation {
		LANDSCAPE,
		PORTRAIT,
		BOTH,
		UNDEFINED;
		
		public static Rendition.Orientation fromString(String value) {
			if(value != null) {
				// Matching is case-sensitive, so Portrait gives UNDEFINED.
				if("portrait".contentEquals(value)) {
					return PORTRAIT;
				}
				if("landscape".contentEquals(value)) {
					return LANDSCAPE;
				}
				if("both".contentEquals(value)) {
					return BOTH;
				}
			}
			return UNDEFINED;
		}
	}
	
	public static enum LayoutType {
		UNDEFINED,
		REFLOWABLE,
		PREPAGINATED;
		
		public static LayoutType fromString(String value) {
			if(value != null) {
				// Only pre-paginated and reflowable are recognized; auto or any other value gives
				// UNDEFINED.
				if("pre-paginated".contentEquals(value)) {
					return PREPAGINATED;
				}
				if("reflowable".contentEquals(value)) {
					return REFLOWABLE;
				}
			}
			return UNDEFINED;
		}
	}

	public static enum DeviceOrientation {
		UNDEFINED,
		NONE,
		PORTRAIT,
		LANDSCAPE,
		BOTH,
		AUTO;

		public static DeviceOrientation fromString(String value) {
			if(value != null) {
				if("none".contentEquals(value)) {
					return NONE;
				}
				if("portrait".contentEquals(value)) {
					return PORTRAIT;
				}
				if("landscape".contentEquals(value)) {
					return LANDSCAPE;
				}
				if("both".contentEquals(value)) {
					return BOTH;
				}
				if("auto".contentEquals(value)) {
					return AUTO;
				}
			}
			return UNDEFINED;
		}
	}

	public static enum AccessScroll {
		UNDEFINED,
		NONE,
		HORIZONTAL,
		VERTICAL,
		BOTH;

		public static AccessScroll fromString(String value) {
			if(value != null) {
				if("horizontal".contentEquals(value)) {
					return HORIZONTAL;
				}
				if("vertical".contentEquals(value)) {
					return VERTICAL;
				}
				if("both".contentEquals(value)) {
					return BOTH;
				}
				if("none".contentEquals(value)) {
					return NONE;
				}
			}
			return UNDEFINED;
		}
	}

	public static enum AccessOrientation {
		UNDEFINED,
		BOTH,
		LANDSCAPE,
		PORTRAIT;

		public static AccessOrientation fromString(String value) {
			if(value != null) {
				if("landscape".contentEquals(value)) {
					return LANDSCAPE;
				}
				if("portrait".contentEquals(value)) {
					return PORTRAIT;
				}
				if("both".contentEquals(value)) {
					return BOTH;
				}
			}
			return UNDEFINED;
		}
	}

	public static enum ViewportMode
	{
		AUTO,
		FULL,
		DOUBLE;
	}
	
	/**
	 * Reflowable, auto viewport, both orientations, no scrolling; its fallbackLayout is UNDEFINED,
	 * unlike the renditions EpubPageInfo builds, where it equals layoutType.
	 */
	public static final Rendition DEFAULT = new Rendition(Rendition.ViewportMode.AUTO, Rendition.PageSide.DEFAULT, Rendition.Orientation.BOTH, null, Rendition.LayoutType.REFLOWABLE, 
		Rendition.DeviceOrientation.AUTO, Rendition.AccessScroll.NONE, Rendition.AccessOrientation.BOTH, Rendition.LayoutType.UNDEFINED);
	
	public final Rendition.ViewportMode viewport;
	public final Rendition.PageSide pageSide;
	public final Rendition.Orientation orientation;
	public final ViewportMeta extra;
	public final LayoutType layoutType;
	public final DeviceOrientation deviceOrientation;
	public final AccessScroll accessScroll;
	public final AccessOrientation accessOrientation;
	public final LayoutType fallbackLayout;
	
	/**
	 * The last argument becomes fallbackLayout, kept apart from lt, which becomes layoutType.
	 */
	public Rendition(final Rendition.ViewportMode vm, final Rendition.PageSide ps, final Rendition.Orientation o, 
			final ViewportMeta ex, final LayoutType lt, final DeviceOrientation dop, final AccessScroll as, final AccessOrientation aop, final LayoutType layout) {
		viewport = vm;
		pageSide = ps;
		orientation = o;
		extra = ex;
		layoutType = lt;
		deviceOrientation = dop;
		accessScroll = as;
		accessOrientation = aop;
		fallbackLayout = layout;
	}
	
	@Override
	public final boolean equals(final Object other) {
		boolean result = this == other;
		if(!result) {
			if(!(other instanceof Rendition)) {
				result = false;
			}
			else {
				final Rendition otherRendition = (Rendition)other;
				result = this.viewport == otherRendition.viewport && this.pageSide == otherRendition.pageSide && this.orientation == otherRendition.orientation &&
					this.layoutType == otherRendition.layoutType && this.deviceOrientation == otherRendition.deviceOrientation &&
					this.accessScroll == otherRendition.accessScroll && accessOrientation == otherRendition.accessOrientation;
				// extra may be null on either side: two nulls are equal, while a non-null extra
				// decides through its own equals.
				if(result) {
					if(this.extra == null) {
						result = otherRendition.extra == null;
					}
					else {
						result = this.extra.equals( otherRendition.extra);
					}

				}
			}
		}
		return result;
	}
	
	@Override
	public final int hashCode() {
		// Each non-null field is XORed in and the total multiplied by 7 before the next, so a null
		// field adds nothing but still shifts the later ones. Enum hash codes come from object
		// identity, so the result varies between JVM runs and should not be stored.
		int result = 0;
		if(viewport != null) {
			result = result ^ viewport.hashCode();
		}
		result *= 7;
		if(pageSide != null) {
			result = result ^ pageSide.hashCode();
		}
		result *= 7;
		if(orientation != null) {
			result = result ^ orientation.hashCode();
		}
		result *= 7;
		if(extra != null) {
			result = result ^ extra.hashCode();
		}
		result *= 7;
		if(layoutType != null) {
			result = result ^ layoutType.hashCode();
		}
		result *= 7;
		if(deviceOrientation != null) {
			result = result ^ deviceOrientation.hashCode();
		}
		result *= 7;
		if(accessScroll != null) {
			result = result ^ accessScroll.hashCode();
		}
		result *= 7;
		if(accessOrientation != null) {
			result = result ^ accessOrientation.hashCode();
		}
		return result;
	}
}
