/*
 * Error type carrying an HTTP status that lets the background tasks decide whether a failed
 * request is worth retrying.
 */
package com.solvania.pusher;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public class PusherException extends Exception {
    HttpErrorStatus status;

    public static final class HttpErrorStatus {
        /**
         * -1 marks an error with no HTTP status, which counts as retryable.
         */
        private int code = -1;
        List<Integer> nonRetryableCodes = Arrays.asList(HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND);

        public HttpErrorStatus(int code) {
            this.code = code;
        }

        static HttpErrorStatus withoutStatusCode() {
            return new HttpErrorStatus(-1);
        }

        public final boolean isNotRetryable() {
            // True only for 400, 401, 403 and 404; server errors and -1 give false, so callers
            // keep the item and try again.
            return nonRetryableCodes.contains(code);
        }
    }

    public PusherException(Throwable throwable) {
        super(throwable);
        this.status = HttpErrorStatus.withoutStatusCode();
    }

    public PusherException(String detailMessage) {
        super(detailMessage);
        this.status = HttpErrorStatus.withoutStatusCode();
    }

    /**
     * Used when the failure came with a response status code.
     */
    public PusherException(String detailMessage, int code) {
        super(detailMessage);
        this.status = new HttpErrorStatus(code);
    }

    public PusherException(String detailMessage, int code, Throwable throwable) {
        super(detailMessage, throwable);
        this.status = new HttpErrorStatus(code);
    }
}
