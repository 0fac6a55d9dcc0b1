/*
 * Fetches files over HTTP from a configured base URL into a cache directory, serving requests on
 * one background daemon thread. init stores the shared settings and starts the worker;
 * requestDownload puts a request at the front of the shared queue and wakes the worker, which
 * takes requests from the front, tries each up to three times through downloadFile, then records
 * the outcome and signals any waiter. downloadFile skips files already cached with a non-empty
 * length and deletes the file after any failed attempt. init must run before requestDownload,
 * which relies on the queue created there.
 */
package com.talbeza.android.nfbookreader.epub.download;

import android.util.Base64;

import com.talbeza.android.nfbookreader.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * リソースのダウンロードを行うクラス
 *
 */
public final class ResourceDownloader {
    public interface DownloadListener {
    }

    private final String TAG = getClass().getSimpleName();
    private static DownloadListener listener = null;
    /**
     * _url and _responseCode belong to one instance; the worker downloads through its own instance
     * created in init.
     */
    private URL   _url = null;
    private static String _baseUrl = null;
    private static File   _cacheDir = null;
    private static File   _outputFile = null;
    private static String _username = null;
    private static String _password = null;
    /**
     * These fields are static, so every downloader shares one queue, cache and credentials. The
     * queue is also the monitor the worker waits on and that requestDownload notifies.
     */
    private static Deque<DownloadRequest> _pendingRequests;
    private static DownloadThread _worker = null;
    private int _responseCode;

    /**
     * result is null for callers that do not wait; done is both the completion flag and the
     * monitor a waiting caller blocks on.
     */
    private final class DownloadRequest {
        public DownloadRequest(String path, AtomicBoolean result) {
            this.path = path;
            this.result = result;
            done = new AtomicBoolean(false);
        }

        String path;
        AtomicBoolean result;
        AtomicBoolean done;
    }

    public final class DownloadThread extends Thread {
        ResourceDownloader _downloader;

        @Override
        public final void run() {
            while (true) {
                DownloadRequest request = null;
                final int maxRetry = 3;
                boolean success = false;

                // While the queue is empty the worker waits on it and, after waking for any
                // reason, loops back to check again rather than polling an empty queue.
                synchronized (_pendingRequests) {
                    if (_pendingRequests.isEmpty()) {
                        try {
                            _pendingRequests.wait();
                        } catch (InterruptedException ex) {
                            // nop
                        }
                        continue;
                    }
                    // Requests are added at the front, so the most recently requested path is
                    // served first.
                    request = _pendingRequests.poll();
                }

                // Up to maxRetry attempts: a path that fails twice and succeeds on the third try
                // is reported as success; after three failures success stays false.
                for (int retryCount = 0; retryCount < maxRetry; retryCount++) {
                    success = _downloader.downloadFile(request.path);
                    if (success) {
                        break;
                    }
                }
                if (request.result != null) {
                    request.result.set(success);
                }

                AtomicBoolean done = request.done;

                // The flag is set before notifying under done's monitor, and a waiter checks it
                // under the same monitor before each wait, so the signal cannot be lost whether it
                // comes before or during the wait.
                done.set(true);
                synchronized (done) {
                    done.notify();
                }
            }
        }
    }

    /**
     * Sets where resources come from (GET baseUrl + path, with Basic authentication when a user is
     * given) and where they are kept, and starts the worker that serves the queue. Later calls
     * change the settings and keep the running worker.
     */
    public static synchronized void init(String baseUrl, File cacheDir, String username, String password) {
        _baseUrl = baseUrl;
        _cacheDir = cacheDir;
        _username = username;
        _password = password;
        if (_pendingRequests == null) {
            _pendingRequests = new ArrayDeque<>();
        }
        // A worker is started only when none is running, so repeated init calls share one thread;
        // as a daemon it does not keep the process alive.
        if (!isWorkerAlive()) {
            ResourceDownloader downloader = new ResourceDownloader();
            // The worker gets its own downloader instance, whose _url and _responseCode only that
            // thread touches.
            _worker = downloader.new DownloadThread();
            _worker._downloader = downloader;
            _worker.setDaemon(true);
            _worker.start();
        }
    }

    public static boolean isWorkerAlive() {
        return _worker != null && _worker.isAlive();
    }

    public static void clearListener()
    {
        listener = null;
    }

    /**
     * Returns null before init has set a cache directory, or when the path would resolve outside
     * it.
     */
    public static File getCacheFile(String path) {
        if (_cacheDir == null) {
            return null;
        }
        File file = new File(_cacheDir, path);
        if (!isInsideCacheDir(file)) {
            return null;
        }
        return file;
    }

    private static boolean isInsideCacheDir(File file) {
        try {
            String base = _cacheDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so a sibling such as /data/cache2/x is not accepted for
            // the base /data/cache; the base itself also passes.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    private static BufferedOutputStream openOutputStream(String path) {
        File file = getCacheFile(path);
        if (file == null) {
            return null;
        }
        // Any older file at the path is removed before a new one is opened for writing.
        deleteIfExists(file);
        try { return new BufferedOutputStream(new FileOutputStream(file)); }
        catch (FileNotFoundException ex) {return null;}
    }

    private static void closeQuietly(BufferedOutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException ex) {
                // nop
            }
        }
    }

    private static void deleteIfExists(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     *  ファイルのダウンロード
     *
     * @param   path    downloadするファイルへのパス
     * @return  成功すればtrue
     */
    public final boolean downloadFile(String path) {
        new StringBuilder().append(TAG).append(":startDownload(").append(path).append(")");
        DebugLog.debugDetail();
        boolean success = false;
        int fileSize = 0;
        InputStream input = null;
        HttpURLConnection httpCon = null;
        BufferedOutputStream fileOut = null;
        int contentLength;

        if (_baseUrl == null) {
            return false;
        }

        File cacheFile = getCacheFile(path);
        if (cacheFile == null) {
            return false;
        }
        // A zero-length cached file counts as absent and is fetched again.
        if (cacheFile.exists() && cacheFile.length() != 0) {
            new StringBuilder().append(TAG).append(":skip download : ").append(path);
            DebugLog.debugDetail();
            return true;
        }

        try {
            this._url = new URL(_baseUrl + path);
        } catch (MalformedURLException ex) {
            return false;
        }

        // パス文字列にフォルダ階層があれば作成する
        int slashIndex = path.lastIndexOf("/");
        // Example: path OEBPS/img/a.png creates OEBPS/img/ under the cache directory.
        if (slashIndex != -1) {
            File subDir = new File(_cacheDir + "/" + path.substring(0, slashIndex + 1));
            if (!subDir.exists()) {
                subDir.mkdirs();
            }
        }

        // ダウンロードデータを格納するための出力フアイル
        fileOut = openOutputStream(path);
        if (fileOut == null) {
            return false;
        }
        try {
            new StringBuilder().append(TAG).append(":Start Download :").append(_url.toString());
            DebugLog.debugDetail();
            httpCon = (HttpURLConnection) _url.openConnection();
            if (_username != null) {
                // The header value is Base64 of user:password without line breaks, as HTTP Basic
                // authentication requires; getBytes uses the platform's default charset.
                String   userInfo = _username + ":" + _password;
                byte[]   bytes    = userInfo.getBytes();
                String   encode   = Base64.encodeToString(bytes, Base64.NO_WRAP);

                httpCon.setRequestProperty("Authorization", "Basic " + encode);
            }
            httpCon.connect();

            _responseCode = httpCon.getResponseCode();
            // Any status other than 200 fails, and the finally block then deletes the file opened
            // above.
            if (_responseCode != HttpURLConnection.HTTP_OK) {
                DebugLog.logError(TAG + ":Download Error : http status = " + _responseCode);
                return false;
            }

            contentLength = httpCon.getContentLength();
            input         = httpCon.getInputStream();

            byte   dataBuffer[] = new byte[1024 * 4 ];
            int    readBytes    = 0;

            // データをダウンロードしてデータを出力ファイルに書き出す
            while ((readBytes = input.read(dataBuffer)) != -1) {
                fileSize += readBytes;
                fileOut.write(dataBuffer, 0, readBytes);
            }
            // Closed here so every byte is flushed before the size check; the call in finally
            // covers earlier exits.
            closeQuietly(fileOut);

            // Success needs a non-empty body that matches Content-Length when the server sends
            // one: 5000 bytes pass when the length is unknown (-1) and fail against a declared
            // 6000.
            if (contentLength > 0 && contentLength != fileSize) {
                DebugLog.logError(TAG + ":contentLength != fileSize");
                DebugLog.logError(TAG + ":Download Error : fileSize = " + fileSize);
            } else if (fileSize > 0) {
                success = true;
            } else {
                DebugLog.logError(TAG + ":Download Error : fileSize = " + fileSize);
            }
        } catch (MalformedURLException ex) {
            // 失敗として扱う
        } catch (IOException ex) {
            // 失敗として扱う
        } finally {
            closeQuietly(fileOut);
            // Each failure removes the cache file, so the next attempt or a later call downloads
            // it again instead of skipping it.
            if (!success) {
                deleteIfExists(getCacheFile(path));
            }

            if (httpCon != null) {
                httpCon.disconnect();
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    // nop
                }
            }
        }

        return success;
    }

    public final void requestDownload(String path, AtomicBoolean result) {
        new StringBuilder().append(TAG).append(":requestDownload(").append(path).append(", ").append(result).append(")");
        DebugLog.debugDetail();
        // With a null result the call returns once the request is queued; otherwise it blocks,
        // ignoring interrupts, until the worker has finished every attempt, so it must not be
        // called that way from the worker thread.
        DownloadRequest request = new DownloadRequest(path, result);
        synchronized (_pendingRequests) {
            _pendingRequests.addFirst(request);
            _pendingRequests.notify();
        }
        if (result != null) {
            AtomicBoolean done = request.done;
            synchronized (done) {
                while (!done.get()) {
                    try {
                        done.wait();
                    } catch (InterruptedException ex) {
                        //nop
                    }
                }
            }
        }
    }
}
