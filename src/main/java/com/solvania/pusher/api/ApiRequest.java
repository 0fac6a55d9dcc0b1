/*
 * Base for HTTP requests that holds the target url and a shared timeout, and lazily builds the
 * static user-agent parts that subclasses put into their request headers.
 */
package com.solvania.pusher.api;

import com.solvania.pusher.PusherException;

public abstract class ApiRequest {
    /**
     * Thirty seconds, used for both the connect timeout and the read timeout.
     */
    int timeoutMillis = 30 * 1000;

    protected static String javaVersion = null;
    protected static String osInfo = "Unknown";

    protected final String url;

    public final String getUrl() {
        return url;
    }

    protected ApiRequest(String url) {
        this.url = url;
    }

    /**
     * The system properties are read only while javaVersion is null, so later calls reuse the
     * cached values. osInfo becomes "arch; name version", or empty when os.arch is missing or
     * empty.
     */
    protected static String initUserAgent() {
        if (javaVersion == null) {
            javaVersion = "Java/" + System.getProperty("java.version");
            osInfo = System.getProperty("os.arch");
            if (osInfo != null && osInfo.length() > 0) {
                osInfo += "; ";
                osInfo += System.getProperty("os.name") + " " + System.getProperty("os.version");
            } else {
                osInfo = "";
            }
        }
        return javaVersion;
    }

    public abstract HttpResponse execute() throws PusherException;
}
