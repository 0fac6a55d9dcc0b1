/*
 * Serves book entries from files in the download cache, asking the shared ResourceDownloader for
 * any entry not cached yet. getEntrySize reports -1 for a missing file and queues its download
 * without waiting, while openEntry waits for the download and opens the file only if it succeeded.
 * Both return their failure value when the path falls outside the cache directory.
 */
package com.talbeza.android.nfbookreader.epub.download;

import com.talbeza.util.epub.PackProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ダウンロード済みのキャッシュからエントリを提供する{@link PackProvider}。
 * キャッシュに無いエントリは{@link ResourceDownloader}にダウンロードを要求する。
 */
public final class ResourceProvider extends PackProvider implements ResourceDownloader.DownloadListener {
    public interface Callback2 {
    }
    private ResourceDownloader downloader;
    private Callback2     callback;

    /**
     * A book whose entries are fetched from baseUrl into cacheDir as they are first read.
     */
    public ResourceProvider(String baseUrl, File cacheDir, String username, String password) {
        // Overwrites the downloader's static settings, so the latest provider's base URL, cache
        // directory and credentials apply to every instance.
        ResourceDownloader.init(baseUrl, cacheDir, username, password);
        downloader = new ResourceDownloader();
    }

    @Override
    public final long getEntrySize(String entryPath) throws IOException {
        long size = -1;
        File file = ResourceDownloader.getCacheFile(entryPath);
        if (file == null) {
            return size;
        }
        if (file.exists()) {
            size = file.length();
        } else {
            downloader.requestDownload(entryPath, null);
        }
        return size;
    }

    @Override
    public final InputStream openEntry(String entryPath) throws IOException {
        InputStream stream = null;
        File file = ResourceDownloader.getCacheFile(entryPath);
        if (file == null) {
            return stream;
        }

        if (file.exists()) {
            stream = new FileInputStream(file);
        } else {
            // ダウンロードの完了を待ってから開く
            AtomicBoolean succeeded = new AtomicBoolean(false);
            downloader.requestDownload(entryPath, succeeded);
            // The stream stays null when every download attempt failed.
            if (succeeded.get() && file.exists()) {
                stream = new FileInputStream(file);
            }
        }
        return stream;
    }

    @Override
    public final void close() {
        ResourceDownloader.clearListener();
        callback = null;
    }
}
