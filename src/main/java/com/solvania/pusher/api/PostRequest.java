/*
 * Sends one JSON POST with HttpURLConnection and returns the status and body as an HttpResponse.
 * Only 200, 201 and 202 count as success. Other statuses, I/O failures and a null postData end in
 * a PusherException, and any error body the server sent is logged first. The connection is
 * disconnected on every path.
 */
package com.solvania.pusher.api;

import android.os.Build;

import com.solvania.pusher.PusherException;
import com.solvania.pusher.PusherLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PostRequest extends ApiRequest {
    final String postData;

    public PostRequest(String url, String postData) {
        super(url);
        this.postData = postData;
        // Fills the shared static user-agent fields before execute puts them into the header.
        javaVersion = initUserAgent();
    }

    @Override
    public final HttpResponse execute() throws PusherException {
        if (postData == null) {
            throw new PusherException("postData == null");
        }

        PusherLogger.debug("--> %s", this);

        // On platform releases before Froyo, HTTP keep-alive is switched off for the whole process
        // through a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The header value is javaVersion followed by osInfo in parentheses, and both come
            // from initUserAgent.
            connection.setRequestProperty("User-agent", javaVersion + " (" + osInfo + ")");

            connection.connect();

            OutputStream out = connection.getOutputStream();
            // The body is written and the stream is closed before getResponseCode, which waits for
            // the server's reply.
            out.write(postData.getBytes());
            out.flush();
            out.close();

            int code = connection.getResponseCode();
            // Any other status, even a 2xx one such as 204, reaches the default branch and throws
            // with the code attached.
            switch (code) {
                case 200:
                case 201:
                case 202:
                    break;
                default:
                    throw new PusherException("Unexpected response code, url=" + url, code);
            }

            // Read body
            InputStream raw = connection.getInputStream();

            InputStreamReader isr = new InputStreamReader(raw, "UTF-8");
            StringBuilder content = new StringBuilder();
            // Reads the body as UTF-8 in chunks of up to 1024 chars until read returns -1.
            char[] buffer = new char[1024];
            while (true) {
                int read = isr.read(buffer);
                if (read < 0) {
                    break;
                }
                content.append(buffer, 0, read);
            }
            isr.close();

            HttpResponse res = HttpResponse.create(url, "POST", postData, content.toString(), code);
            PusherLogger.debug("<-- %s", res);
            return res;
        } catch (FileNotFoundException e) {
            // When server returns unexpected status code(e.g. 404), HttpUrlConnection may throw this.
            if (connection == null) {
                // With no connection there is no status code or error stream to report.
                throw new PusherException("unknown error url=" + url);
            }

            InputStream error = null;
            try {
                error = connection.getErrorStream();
                // Some failures have no error stream, and then only the status code and the
                // original exception are passed on.
                if (error == null) {
                    throw new PusherException("API Error url=" + url, connection.getResponseCode(), e);
                }
                InputStreamReader isr = new InputStreamReader(error, "UTF-8");
                StringBuilder content = new StringBuilder();
                char[] buffer = new char[1024];
                while (true) {
                    int read = isr.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    content.append(buffer, 0, read);
                }
                isr.close();

                int code = connection.getResponseCode();
                // The error body is logged at warn level before the throw, so the server's message
                // still appears in the logs. The exception carries the status code and the
                // FileNotFoundException as its cause.
                PusherLogger.warn("<-- %s", HttpResponse.create(url, "POST", postData, content.toString(), code));
                throw new PusherException("API Error url=" + url, code, e);
            } catch (IOException e2) {
                // Failures while reading the error stream or the status code are wrapped.
                throw new PusherException(e2);
            } finally {
                // The error stream is closed whether reading succeeded or not.
                if (error != null) {
                    try {
                        error.close();
                    } catch (IOException e3) {
                        throw new PusherException(e3);
                    }
                }
            }
        } catch (IOException e) {
            throw new PusherException(e);
        } finally {
            if (connection != null) {
                // Runs on every outcome, success or exception, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }

    @Override
    public final String toString() {
        // Used by the "-->" debug log in execute.
        return "POST " + url + " " + postData;
    }
}
