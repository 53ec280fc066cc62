/*
 * Loads images into ImageView instances off the main thread: remote URLs go through a memory
 * cache, then a disk cache of JPEG files, then an HTTP download, and content or file Uris get a
 * direct sampled decode. Work runs on a shared pool of three threads, and each result returns
 * through complete, which posts to the main thread and applies it only if the view's tag still
 * matches the request. The view tag is shared state: each load call overwrites it, so a later
 * request for the same view cancels the visible effect of an earlier one. Disk entries are named
 * by a hash of the URL and are trimmed oldest-first after each successful download.
 */
package com.valvivan.job.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkImageLoader {

    /**
     * Invoked on the main thread with true only when a bitmap was set. It is skipped entirely when
     * the view has since been tagged for another request, and it is never called when the view
     * passed in is null.
     */
    public interface Callback {
        void onComplete(boolean loaded);
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int MAX_BITMAP_DIMENSION = 1600;
    private static final long MAX_DOWNLOAD_BYTES = 8L * 1024L * 1024L;
    private static final long MAX_DISK_CACHE_BYTES = 32L * 1024L * 1024L;
    /**
     * Capacity is counted in kilobytes because sizeOf returns the byte count divided by 1024, so
     * the limit is about 12 MB. A 1000x750 RGB_565 bitmap takes 1,500,000 bytes, or 1464 units, so
     * roughly eight of them fit before least-recently-used entries are evicted.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(12 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    private NetworkImageLoader() {
    }

    public static void load(ImageView imageView, String url) {
        load(imageView, url, null);
    }

    public static void load(ImageView imageView, String url, Callback callback) {
        if (imageView == null) return;
        // The tag is set before any early return so that complete drops results of older requests
        // for this view, even when this request is empty or served from memory.
        imageView.setTag(url);
        // A null or blank URL leaves the view's image unchanged but still reports false through
        // the main thread.
        if (url == null || url.trim().isEmpty()) {
            complete(imageView, url, null, callback);
            return;
        }
        Bitmap cached = MEMORY.get(url);
        if (cached != null) {
            complete(imageView, url, cached, callback);
            return;
        }
        Context appContext = imageView.getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            File diskFile = cacheFile(appContext, url);
            // A disk file that exists but fails to decode is deleted and fetched again, so a
            // corrupt entry is replaced on the next load.
            Bitmap bitmap = diskFile.isFile() ? decode(diskFile) : null;
            if (bitmap == null) {
                if (diskFile.isFile()) diskFile.delete();
                // The thread id in the name keeps two workers that fetch the same URL at once from
                // writing the same temporary file.
                File tempFile = new File(diskFile.getParentFile(), diskFile.getName() + ".download-" + Thread.currentThread().getId());
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(15_000);
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    int status = connection.getResponseCode();
                    long contentLength = connection.getContentLength();
                    // getContentLength returns -1 when the size is unknown, which passes this
                    // check; for such responses the byte count in the read loop then enforces the
                    // 8 MB limit. A status outside 2xx yields no bitmap and a false result.
                    if (status >= 200 && status < 300 && contentLength <= MAX_DOWNLOAD_BYTES) {
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[16_384];
                            int read;
                            long total = 0;
                            while ((read = input.read(buffer)) != -1) {
                                total += read;
                                // Exceeding the limit throws, so the catch below reports failure
                                // and the finally removes the partial file.
                                if (total > MAX_DOWNLOAD_BYTES) {
                                    throw new IllegalStateException("Image response exceeds limit");
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                        // Decoding from the downloaded file rather than the stream lets decode
                        // read it twice, once for bounds and once with a sample size.
                        bitmap = decode(tempFile);
                        if (bitmap != null) {
                            MEMORY.put(url, bitmap);
                            // The disk entry is the decoded bitmap re-encoded as JPEG, not the
                            // downloaded bytes, so the cached file holds the sampled RGB_565
                            // image.
                            writeCache(diskFile, bitmap);
                            // Trimming runs only after a successful download, which is the one
                            // place the disk cache grows.
                            trimDiskCache(diskFile.getParentFile());
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure during download reports the image as not loaded.
                    bitmap = null;
                } finally {
                    // The temporary download is removed on every path, including success, because
                    // writeCache has already produced the lasting copy.
                    tempFile.delete();
                    if (connection != null) connection.disconnect();
                }
            } else {
                // A disk hit is promoted to memory so that the next load for this URL returns
                // without using the executor.
                MEMORY.put(url, bitmap);
            }
            Bitmap finalBitmap = bitmap;
            complete(imageView, url, finalBitmap, callback);
        });
    }

    /**
     * Loads an image from a content:// or file:// Uri without caching it.
     */
    public static void loadLocal(ImageView imageView, Uri uri, Callback callback) {
        if (imageView == null) return;
        // The Uri string serves as the tag, so complete matches this request in the same way the
        // URL does for remote loads.
        String tag = uri == null ? null : uri.toString();
        imageView.setTag(tag);
        if (uri == null) {
            complete(imageView, tag, null, callback);
            return;
        }
        Context appContext = imageView.getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = appContext.getContentResolver().openInputStream(uri)) {
                    if (input != null) {
                        BitmapFactory.decodeStream(input, null, bounds);
                    }
                }
                // The stream is opened a second time because the bounds pass consumed the first.
                // If the bounds pass read nothing, width and height stay non-positive and
                // sampledOptions keeps a sample size of 1.
                BitmapFactory.Options opts = sampledOptions(bounds.outWidth, bounds.outHeight);
                try (InputStream input2 = appContext.getContentResolver().openInputStream(uri)) {
                    if (input2 != null) {
                        bitmap = BitmapFactory.decodeStream(input2, null, opts);
                    }
                }
            } catch (Exception ignored) {
            }
            Bitmap finalBitmap = bitmap;
            complete(imageView, tag, finalBitmap, callback);
        });
    }

    private static void complete(ImageView imageView, String expected, Bitmap bitmap, Callback callback) {
        MAIN.post(() -> {
            Object currentTag = imageView.getTag();
            // A null request counts as current only while the tag is still null. For example, a
            // load with a null URL followed by load(view, "a") makes the first posting return
            // early.
            if (expected == null ? currentTag != null : !expected.equals(currentTag)) return;
            boolean loaded = bitmap != null;
            if (loaded) imageView.setImageBitmap(bitmap);
            if (callback != null) callback.onComplete(loaded);
        });
    }

    /**
     * The same file is decoded twice: the first pass reads only dimensions, and the second decodes
     * at the sample size computed from them. Any exception yields null, which the caller treats as
     * a cache miss.
     */
    private static Bitmap decode(File file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = sampledOptions(bounds.outWidth, bounds.outHeight);
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BitmapFactory.Options sampledOptions(int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        int sample = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample size until both sides divided by it fit within 1600. For a
            // 4000x3000 image, 1 gives 4000 and 2 gives 2000, so sample 4 is used and decodes to
            // 1000x750. Unknown sizes keep 1. RGB_565 uses two bytes per pixel instead of four and
            // drops alpha.
            while (width / sample > MAX_BITMAP_DIMENSION || height / sample > MAX_BITMAP_DIMENSION) {
                // The cap ends the loop for extreme dimensions before any further doubling.
                if (sample > 268435456) break;
                sample *= 2;
            }
        }
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return opts;
    }

    private static void writeCache(File file, Bitmap bitmap) {
        // Writing to a temporary file and then renaming it means the cache name never points at a
        // half-written JPEG.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp-" + Thread.currentThread().getId());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) return;
            }
            if (file.exists()) file.delete();
            // If the rename fails, the temporary file is removed and no cache entry is left.
            if (!temporary.renameTo(file)) temporary.delete();
        } catch (Exception ignored) {
            temporary.delete();
        }
    }

    private static void trimDiskCache(File dir) {
        // Only finished .jpg entries count, so temporary and in-progress download files are
        // neither measured nor deleted here.
        File[] files = dir.listFiles((ignored, name) -> name.endsWith(".jpg"));
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= MAX_DISK_CACHE_BYTES) return;
        // Sorting by modification time deletes the oldest files first until the total is 32 MB or
        // less. With 40 MB of entries, deletion stops once about 8 MB has been removed. A file
        // that fails to delete does not reduce the total.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= MAX_DISK_CACHE_BYTES) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }

    /**
     * Creates the directory under the app cache on first use, and the same URL always maps to the
     * same file name.
     */
    private static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "valvivan_images");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, hash(url) + ".jpg");
    }

    /**
     * SHA-256 yields 32 bytes, written as 64 lowercase hex characters, so a URL of any length maps
     * to a fixed-length name made only of hex digits. If the digest is unavailable, the String
     * hash code is used instead, and it can collide.
     */
    private static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (Exception ignored) {
            return String.valueOf(value.hashCode());
        }
    }

    /**
     * Evicts every memory entry and deletes every file in the cache directory, including any
     * temporary files still present.
     */
    public static void clearCache(Context context) {
        MEMORY.evictAll();
        File[] files = new File(context.getCacheDir(), "valvivan_images").listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
