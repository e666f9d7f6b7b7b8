/*
 * Fetches bitmaps for URIs on a shared executor and reports them to a LoaderCallback, keeping
 * downloaded bytes as files in a directory under the app's files folder. loadImage and prefetch
 * only queue work. deliverBitmap then chooses between reading that directory and calling
 * downloadBitmap, which checks connectivity first, then the DiskCache, then the network.
 * saveToCache writes downloaded bytes before they are decoded, and readCachedBitmap later decodes
 * the same file; both name it with toFileName. Each disk call lifts the StrictMode disk checks and
 * restores the thread's previous policy afterward.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class BitmapLoader {
    private ExecutorService executor;
    private final ConnectivityMonitor connectivity;
    private LoaderCallback callback;
    Context context;
    /**
     * Holds message, directory-name and scheme strings, filled once by the static block below; the
     * indexes are fixed, so isCacheFirstUri, getCacheDir and the log calls depend on each entry
     * staying in its slot.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] obj = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            obj[i] = decode(encoded[i]);
        }
        strings = obj;
        // logTag is declared further down but can still be assigned here, because Java allows a
        // simple-name assignment to a static final field before its declaration.
        logTag = BitmapLoader.class.getSimpleName();
    }

    /**
     * Shared index of cached URIs: deliverBitmap calls release after every lookup or download, and
     * downloadBitmap consults contains and touch before going to the network.
     */
    private final DiskCache store;
    private static final String logTag;

    // Reverses the XOR obfuscation applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public BitmapLoader(LoaderCallback callback, Context context, ExecutorService executor, ConnectivityMonitor connectivity, DiskCache store) {
        this.callback = callback;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.store = store;
        executor.submit(new CacheDirTask(this));
    }

    /**
     * Returns at once and the callback runs later on an executor thread; if no bitmap can be
     * produced, nothing is reported.
     */
    public void loadImage(final URI uri, final int requestId) {
        executor.submit(new Runnable() {
            public void run() {
                deliverBitmap(uri, requestId);
            }
        });
    }

    /**
     * For a cache-first scheme the file is tried first, and a miss falls through to
     * downloadBitmap. On both paths release is called before the callback, and a null download
     * result means the callback is never invoked.
     */
    final void deliverBitmap(URI uri, int requestId) {
        Bitmap bitmap = null;

        if (isCacheFirstUri(uri)) {
            bitmap = readCachedBitmap(uri);
            if (bitmap!=null) {
                store.release(uri);
                callback.onBitmapLoaded(uri, bitmap, requestId);
                return;
            }
        }

        bitmap = downloadBitmap(uri);
        store.release(uri);
        if (bitmap!=null) {
            callback.onBitmapLoaded(uri, bitmap, requestId);
        }
    }

    Bitmap downloadBitmap(URI uri) {
        Bitmap bitmap = null;
        BufferedInputStream input = null;
        URL url;

        try {
            // The offline check comes before the cache check, so while offline even a URI the
            // DiskCache holds yields null.
            if (connectivity.isNetworkOffline()) {
                Logger.logDebug(logTag, strings[6] + uri);
                return null;
            }

            if (store.contains(uri)) {
                store.touch(uri);
                return readCachedBitmap(uri);
            }

            AppInfo.tagThreadForTraffic();

            url = uri.toURL();

            URLConnection connection = url.openConnection();
            // A connect or read stall longer than 15 seconds surfaces as a SocketTimeoutException,
            // which is logged below at info level, and null is returned.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            input  = new BufferedInputStream(connection.getInputStream());

            // Buffers the whole response in memory; readAll also closes the stream.
            byte[] buffer = CryptoUtils.readAll(input);

            // Bytes go to disk before decoding, so data that BitmapFactory cannot decode (it then
            // returns null) is still written.
            saveToCache(uri, buffer);

            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (MalformedURLException e) {
            Logger.logImportantInfo(logTag, strings[5], e);
        } catch (SocketTimeoutException e) {
            Logger.logInfo(logTag, strings[7] + uri);
        } catch (IOException e) {
            Logger.logImportantWarning(logTag, strings[8], e);
        }
        return bitmap;
    }

    /**
     * Returns null when the file is absent or decoding fails; a decode error is logged, not
     * thrown.
     */
    public Bitmap readCachedBitmap(URI uri) {
        File cacheDir = getCacheDir(this.context);
        final File cachedFile = new File(cacheDir, toFileName(uri));

        Bitmap bitmap = null;
        // allowThreadDiskWrites also permits disk reads, and the finally block puts back the
        // previous policy even if decoding throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (cachedFile.exists()) {
                InputStream is = null;
                try {
                    is = new BufferedInputStream(new FileInputStream(cachedFile));
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    bitmap = null;
                    Logger.logImportantInfo(logTag, strings[2] + uri, e);
                } finally {
                    try {
                        if (is!=null) is.close();
                    } catch (Exception e) { }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return bitmap;
    }

    /**
     * Replaces any file already stored for this URI; errors are only logged, so a download still
     * returns its decoded bitmap when writing fails.
     */
    public void saveToCache(URI uri, byte[] bytes) {
        File cacheDir = getCacheDir(this.context);

        final File cachedFile = new File(cacheDir, toFileName(uri));

        try {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                FileChannel channel = new FileOutputStream(cachedFile).getChannel();
                try {
                    channel.write(ByteBuffer.wrap(bytes));
                } finally {
                    channel.close();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception e) {
            Logger.logImportantInfo(logTag, strings[3] + uri, e);
        }
    }

    /**
     * Needs an absolute URI, since getScheme returns null otherwise and the equals call would then
     * throw NullPointerException.
     */
    public boolean isCacheFirstUri(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(strings[0]) || scheme.equals(strings[1]);
    }


    /**
     * Only builds the path and does not create the directory; ensureCacheDir does that.
     */
    public static File getCacheDir(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), strings[4]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // mkdir creates only the last path component, and its false result when the directory
            // already exists is ignored.
            getCacheDir(this.context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    private String toFileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    public void prefetch(Set<URI> imagesToFetch) {
        executor.submit(new PrefetchTask(this, imagesToFetch));
    }
}
