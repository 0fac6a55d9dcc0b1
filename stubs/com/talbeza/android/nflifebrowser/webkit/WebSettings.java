// Stand-in for the reader's forked WebKit (com.talbeza.android.nflifebrowser.webkit), which is not
// published: android.webkit.WebSettings plus the fork's paging and style settings, which are kept
// here for the fork's layout engine (the plain WebView lays the page out in one column).
package com.talbeza.android.nflifebrowser.webkit;

public class WebSettings {
    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS }

    private final android.webkit.WebSettings settings;
    private boolean useFixedViewport;
    private int pageWidth;
    private int pageHeight;
    private boolean forceInitialFontFamily;
    private boolean shouldTrackVisitedLinks = true;
    private String userStyleSheetLocation;

    WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) { settings.setJavaScriptEnabled(flag); }
    public boolean getJavaScriptEnabled() { return settings.getJavaScriptEnabled(); }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) { settings.setJavaScriptCanOpenWindowsAutomatically(flag); }
    public void setUseWideViewPort(boolean use) { settings.setUseWideViewPort(use); }
    public void setSupportMultipleWindows(boolean support) { settings.setSupportMultipleWindows(support); }
    public void setLayoutAlgorithm(LayoutAlgorithm l) { settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(l.name())); }
    public void setLoadsImagesAutomatically(boolean flag) { settings.setLoadsImagesAutomatically(flag); }
    public void setBlockNetworkImage(boolean flag) { settings.setBlockNetworkImage(flag); }
    public void setSupportZoom(boolean support) { settings.setSupportZoom(support); }
    public void setBuiltInZoomControls(boolean enabled) { settings.setBuiltInZoomControls(enabled); }
    public void setTextZoom(int textZoom) { settings.setTextZoom(textZoom); }
    public int getTextZoom() { return settings.getTextZoom(); }
    public void setStandardFontFamily(String font) { settings.setStandardFontFamily(font); }
    public String getStandardFontFamily() { return settings.getStandardFontFamily(); }

    public void setUseFixedViewport(boolean use) { useFixedViewport = use; }
    public boolean getUseFixedViewport() { return useFixedViewport; }
    public void setPageWidth(int width) { pageWidth = width; }
    public int getPageWidth() { return pageWidth; }
    public void setPageHeight(int height) { pageHeight = height; }
    public int getPageHeight() { return pageHeight; }
    public void setForceInitialFontFamily(boolean force) { forceInitialFontFamily = force; }
    public boolean getForceInitialFontFamily() { return forceInitialFontFamily; }
    public void setShouldTrackVisitedLinks(boolean track) { shouldTrackVisitedLinks = track; }
    public void setUserStyleSheetLocation(String location) { userStyleSheetLocation = location; }
    public String getUserStyleSheetLocation() { return userStyleSheetLocation; }
}
