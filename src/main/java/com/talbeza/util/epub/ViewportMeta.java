package com.talbeza.util.epub;

import java.io.Serializable;

/**
 * Data type that represents the contents of HTML &lt;meta&gt; element that have 
 * <code>name="viewport"</code>.
 */
public final class ViewportMeta implements Serializable {
    /**
     * The width of the viewport, in CSS length units.
     * Value is <code>NaN</code>, positive numbers (>= 1.0) , 
     * <code>-1.0</code> (means <code>device-width</code>),
     * <code>-2.0</code> (means <code>device-height</code>).
     */
    public double width;
    
    /**
     * The height of the viewport, in CSS length units.
     * Value is <code>NaN</code>, positive numbers (>= 1.0) , 
     * <code>-1.0</code> (means <code>device-width</code>),
     * <code>-2.0</code> (means <code>device-height</code>).
     */
    public double height;
    
    /**
     * The multiplier used to scale the document upon initial load.
     * Value is <code>NaN</code>, positive floating point numbers (>= 0.1).
     */
    public double initialScale;
    
    /**
     * The multiplier used to scale the document to its minimum size.
     * Value is <code>NaN</code>, positive floating point numbers (>= 0.1).
     */
    public double minimumScale;
    
    /**
     * The multiplier used to scale the document to its maximum size.
     * Value is <code>NaN</code>, positive numbers (>= 0.1).
     */
    public double maximumScale;
    
    /**
     * Specifies whether or not the user is allowed to zoom in/out inside the document.
     */
    public Boolean userScalable;
    
    /**
     * The number of device-independent pixels per inch for the screen.
     */
    private double targetDensity;
    
    /**
     * Every numeric field starts as NaN and userScalable as null, meaning "not specified". A fresh
     * instance therefore has no values set.
     */
    public ViewportMeta() {
        width        = Double.NaN;
        height       = Double.NaN;
        initialScale = Double.NaN;
        minimumScale = Double.NaN;
        maximumScale = Double.NaN;
        userScalable = null;
        targetDensity = Double.NaN;
    }
    
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ViewportMeta) {
            ViewportMeta that = (ViewportMeta)o;
            // Uses sameValue rather than == because NaN never equals itself. Without it, two unset
            // instances would compare unequal.
            return sameValue(width,         that.width) && 
                   sameValue(height,        that.height) && 
                   sameValue(initialScale,  that.initialScale) && 
                   sameValue(minimumScale,  that.minimumScale) && 
                   sameValue(maximumScale,  that.maximumScale) && 
                   sameValue(targetDensity, that.targetDensity) && 
                   ((userScalable == null) ? 
                    (that.userScalable == null) : 
                    (userScalable.equals(that.userScalable)));
        } else {
            return false;
        }
    }
    
    /**
     * @param a non-NaN double value, or NaN
     * @param b non-NaN double value, or NaN
     * @return true if and only if (a, b) is (NaN, NaN) or (non-NaN, non-NaN) and (a == b)
     */
    private static boolean sameValue(double a, double b) {
        return Double.isNaN(a) ? Double.isNaN(b) : (a == b);
    }
    
    @Override
    public final int hashCode() {
        // doubleToLongBits maps every NaN to the same bit pattern, so instances that sameValue
        // treats as equal for NaN also hash alike.
        long n = Double.doubleToLongBits(width);
        n = (n * 31) ^ Double.doubleToLongBits(height);
        n = (n * 31) ^ Double.doubleToLongBits(initialScale);
        n = (n * 31) ^ Double.doubleToLongBits(minimumScale);
        n = (n * 31) ^ Double.doubleToLongBits(maximumScale);
        n = (n * 31) ^ Double.doubleToLongBits(targetDensity);
        // A null userScalable adds no term, so null and non-null values still hash differently.
        if (userScalable != null) {
            n = (n * 31) ^ userScalable.hashCode();
        }
        // Folds the high 32 bits into the low 32 bits so that both halves affect the int result.
        return (int)(n ^ (n >>> 32));
    }

    /*
     * Utility methods
     */
    static boolean isListSeparator(int chr) {
        return (chr == ',') || (chr == ';');
    }
    /**
     * Whitespace and '=' are treated alike, so "width = 320" and "width=320" split the same way.
     */
    static boolean isSpaceOrEquals(int chr) {
        return (chr == '\t') || (chr == '\n') || (chr == '\r') ||  (chr == ' ') 
                || (chr == '=');
    }
    static boolean isDelimiter(int chr) {
        return isListSeparator(chr) || isSpaceOrEquals(chr);
    }
    
    /**
     * @param value non-null string to parse
     * @return parsing result. see field documentation
     */
    static double parseSize(String value) {
        // Unparsable text keeps this 1.0. For example, "abc" gives 1.0, "320" gives 320, "0.5" is
        // raised to 1.0, "20000" is lowered to 10000, and "-5" gives NaN.
        double sizeValue = 1.0;
        if ("device-width".equalsIgnoreCase(value)) {
            sizeValue = -1.0;
        } else if ("device-height".equalsIgnoreCase(value)) {
            sizeValue = -2.0;
        } else {
            try {
                sizeValue = Double.parseDouble(value);
                if (sizeValue < 0) {
                    sizeValue = Double.NaN;
                } else {
                    // Clamps non-negative sizes into [1.0, 10000.0].
                    sizeValue = Math.min(Math.max(sizeValue, 1.0), 10000.0);
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return sizeValue;
    }
    
    /**
     * @param value non-null string to parse
     * @return parsing result. see field documentation
     */
    static double parseScale(String value) {
        // Unparsable text keeps this 0.1. For example, "2.5" gives 2.5, "0.05" is raised to 0.1,
        // "20" is lowered to 10.0, and "-1" gives NaN.
        double n = 0.1;
        if ("yes".equalsIgnoreCase(value)) {
            // "yes" means 1.
            n = 1.0;
        } else if ("device-width".equalsIgnoreCase(value) || "device-height".equalsIgnoreCase(value)) {
            // Considered to be 10.
            n = 10.0;
        } else {
            try {
                n = Double.parseDouble(value);
                if (n < 0) {
                    n = Double.NaN;
                } else {
                    // Clamps non-negative scales into [0.1, 10.0].
                    n = Math.min(Math.max(n, 0.1), 10.0);
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return n;
    }
    
    /**
     * @param value non-null string to parse
     * @return parsing result. true for "yes", "device-width", "device-height" and numbers
     *     not between -1 and 1 (exclusive), false for all other cases
     */
    static boolean parseUserScalable(String value) {
        // For example, "no", "abc" and "0.5" give false, while "1", "-2" and "yes" give true.
        boolean userScalable = false; // Set to false if unspecified or unparsable.
        if ("yes".equalsIgnoreCase(value) || "device-width".equalsIgnoreCase(value) || "device-height".equalsIgnoreCase(value)) {
            userScalable = true;
        } else if (!"no".equalsIgnoreCase(value)) {
            try {
                double x = Double.parseDouble(value);
                // -1 < x < 1 is treated as false.
                if ((x <= -1) || (1 <= x)) {
                    userScalable = true;
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return userScalable;
    }

}
