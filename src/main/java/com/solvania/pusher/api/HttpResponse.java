/*
 * Immutable record of one finished HTTP exchange: url, method, data sent, response body and status
 * code, built through create.
 */
package com.solvania.pusher.api;

public final class HttpResponse {
    final String url;
    final String method;
    final String postData;
    final String body;
    final int code;

    private HttpResponse(String url, String method, String postData, String body, int code) {
        this.url = url;
        this.method = method;
        this.postData = postData;
        this.body = body;
        this.code = code;
    }

    public static HttpResponse create(String url, String method, String postData, String body, int code) {
        return new HttpResponse(url, method, postData, body, code);
    }

    @Override
    public final String toString() {
        // For example, code 201, url u and body b give "201 POST u b". postData is never included.
        return code + " " + method + " " + url + (body == null ? "" : " " + body);
    }
}
