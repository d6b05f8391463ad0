/*
 * Stand-in for the app's downloader library: a small working replacement. Each download runs on
 * its own daemon thread and fetches its items in order with HttpURLConnection (so the JVM's proxy
 * settings apply) into options.fileStorePath, under item.name or else the last segment of the URL's
 * path. Each item ends with onDownloadFinish(url, path) or onDownloadError(url, code, msg), and the
 * download with one onFinish(true only if every item finished). When an item gives an md5, the
 * saved file must match it, else it is deleted and the item fails.
 *
 * Error codes: -1 I/O error, -2 HTTP status other than 200, -3 cancelled, -4 md5 mismatch.
 */
package com.taobao.download;

import com.taobao.download.request.DownloadItem;
import com.taobao.download.request.DownloadListener;
import com.taobao.download.request.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /** Starts the download and returns its id (> 0) at once. */
    public int download(final DownloadRequest request, final DownloadListener listener) {
        final int id = nextId.getAndIncrement();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean allSuccess = true;
                int count = request.downloadList.size();
                for (int i = 0; i < count; i++) {
                    if (cancelled.contains(id)) {
                        allSuccess = false;
                        break;
                    }
                    allSuccess &= fetch(id, request.downloadList.get(i), request.options.fileStorePath, i, count, listener);
                }
                cancelled.remove(id);
                listener.onFinish(allSuccess);
            }
        }, "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** Stops the download: the item being fetched ends with -3 and onFinish(false) follows. */
    public void cancel(int id) {
        cancelled.add(id);
    }

    private boolean fetch(int id, DownloadItem item, String dir, int index, int count, DownloadListener listener) {
        File file = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            URL url = new URL(item.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onDownloadError(item.url, -2, "HTTP status " + connection.getResponseCode());
                    return false;
                }
                String path = url.getPath();
                new File(dir).mkdirs();
                file = new File(dir, item.name != null ? item.name : path.substring(path.lastIndexOf('/') + 1));
                long length = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : item.size;
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (cancelled.contains(id)) {
                            file.delete();
                            listener.onDownloadError(item.url, -3, "cancelled");
                            return false;
                        }
                        out.write(buffer, 0, len);
                        digest.update(buffer, 0, len);
                        done += len;
                        if (length > 0) {
                            listener.onDownloadProgress((int) ((index + Math.min(1.0, (double) done / length)) * 100 / count));
                        }
                    }
                }
                if (length <= 0) {
                    listener.onDownloadProgress((index + 1) * 100 / count);
                }
            } finally {
                connection.disconnect();
            }
            String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
            if (item.md5 != null && !item.md5.isEmpty() && !item.md5.equalsIgnoreCase(md5)) {
                file.delete();
                listener.onDownloadError(item.url, -4, "md5 mismatch");
                return false;
            }
            listener.onDownloadFinish(item.url, file.getAbsolutePath());
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            if (file != null) {
                file.delete();
            }
            listener.onDownloadError(item.url, -1, String.valueOf(e));
            return false;
        }
    }
}
