// Stand-in for danikula videocache (not served): no local proxy; a remote URL is downloaded once in the background into the cache folder, and a fully cached URL is answered with its local file.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {

    private final File cacheDirectory;
    private final int maxCacheFilesCount;
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    private HttpProxyCacheServer(File cacheDirectory, int maxCacheFilesCount) {
        this.cacheDirectory = cacheDirectory;
        this.maxCacheFilesCount = maxCacheFilesCount;
    }

    public String getProxyUrl(String url) {
        return getProxyUrl(url, true);
    }

    /** The local file when fully cached (and allowed), else the original URL while its download runs. */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            if (allowCachedFileUri) return Uri.fromFile(file).toString();
        } else {
            download(url);
        }
        // Until the file is complete, or when a cached file's URI is refused, the caller gets the
        // remote URL itself, where the library gives a localhost proxy URL that caches while
        // playing.
        return url;
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) name.append(String.format("%02x", b));
            // The name is the URL's MD5 in hex with no extension, where the library's default name
            // generator appends the URL's extension.
            return new File(cacheDirectory, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void download(final String url) {
        if (!url.startsWith("http:") && !url.startsWith("https:")) return;
        if (!downloading.add(url)) return;
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                File file = cacheFile(url);
                File part = new File(file.getPath() + ".download");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    } finally {
                        connection.disconnect();
                    }
                    if (part.renameTo(file)) trim();
                } catch (Exception e) {
                    part.delete();
                } finally {
                    downloading.remove(url);
                }
            }
        });
    }

    /** Keeps at most maxCacheFilesCount cached files, dropping the least recently used first. */
    private void trim() {
        File[] files = cacheDirectory.listFiles();
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int kept = 0;
        for (File f : files) {
            if (f.getName().endsWith(".download")) continue;
            if (++kept > maxCacheFilesCount) f.delete();
        }
    }

    public static class Builder {
        private File cacheDirectory;
        /**
         * With no count set nothing is ever trimmed, where the library defaults to a 512 MB total
         * size limit.
         */
        private int maxCacheFilesCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheDirectory = file;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            cacheDirectory.mkdirs();
            return new HttpProxyCacheServer(cacheDirectory, maxCacheFilesCount);
        }
    }
}
