/*
 * Turns an image Uri into two Base64 JPEG strings: a detail copy at most 1200 px on its long side
 * and 200 KB, and a thumbnail at most 400 px and 50 KB. fromUri decodes the source once with
 * sampling, and encodeWithin scales and compresses it for each size. prepareAsync runs that on a
 * two-thread pool and posts either the payload or the exception to the main thread. The decoded
 * source is recycled after both copies are made, so encodeWithin must not keep a reference to it.
 */
package com.valvivan.job.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PhotoPayload {

    // Decode with an appropriate sample size first so the original
    // full-size bitmap is not allocated.
    private static final int MAX_SOURCE_DIMENSION = 2400;
    private static final int DETAIL_DIMENSION = 1200;
    private static final int THUMB_DIMENSION = 400;
    private static final int DETAIL_MAX_BYTES = 200 * 1024;
    private static final int THUMB_MAX_BYTES = 50 * 1024;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread with exactly one non-null argument, because fromUri either returns a
     * payload or throws.
     */
    public interface Callback {
        void onComplete(PhotoPayload payload, Exception error);
    }

    /**
     * Encoded with NO_WRAP, so the strings contain no line breaks. Base64 grows the data by about
     * 4/3, so the detail string is at most about 273,000 characters and the thumbnail about
     * 68,300.
     */
    public final String detailBase64;
    public final String thumbBase64;

    private PhotoPayload(String detailBase64, String thumbBase64) {
        this.detailBase64 = detailBase64;
        this.thumbBase64 = thumbBase64;
    }

    public static void prepareAsync(Context context, Uri uri, Callback callback) {
        // Without a callback no work is queued, since the result would have nowhere to go.
        if (callback == null) return;
        // A null context is passed through so that fromUri reports it to the callback as an
        // IllegalArgumentException.
        Context appContext = context == null ? null : context.getApplicationContext();
        EXECUTOR.execute(() -> {
            PhotoPayload result = null;
            Exception error = null;
            try {
                result = fromUri(appContext, uri);
            } catch (Exception exception) {
                error = exception;
            }
            PhotoPayload finalResult = result;
            Exception finalError = error;
            MAIN.post(() -> callback.onComplete(finalResult, finalError));
        });
    }

    public static PhotoPayload fromUri(Context context, Uri uri) throws Exception {
        if (context == null || uri == null) throw new IllegalArgumentException("Imagen no válida.");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IllegalArgumentException("No se pudo leer la imagen.");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        int sample = 1;
        // Doubles the sample until both sides fit within 2400. A 5000x3000 source tries 2, which
        // gives 2500x1500 and is still too wide, so it settles on 4 and decodes to 1250x750. If
        // the bounds could not be read, the dimensions are negative and the sample stays 1.
        while ((bounds.outWidth / sample > MAX_SOURCE_DIMENSION || bounds.outHeight / sample > MAX_SOURCE_DIMENSION)
                && sample <= 256 * 1024 * 1024) {
            sample *= 2;
        }
        decode.inSampleSize = sample;
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            decoded = input == null ? null : BitmapFactory.decodeStream(input, null, decode);
        }
        // A null stream and an undecodable image both end here with the same message.
        if (decoded == null) throw new IllegalArgumentException("No se pudo leer la imagen.");
        try {
            byte[] detail = encodeWithin(decoded, DETAIL_DIMENSION, DETAIL_MAX_BYTES);
            byte[] thumb = encodeWithin(decoded, THUMB_DIMENSION, THUMB_MAX_BYTES);
            return new PhotoPayload(
                    Base64.encodeToString(detail, Base64.NO_WRAP),
                    Base64.encodeToString(thumb, Base64.NO_WRAP));
        } finally {
            // Recycling in finally frees the pixel memory whether both encodes succeed or one
            // throws.
            decoded.recycle();
        }
    }

    private static byte[] encodeWithin(Bitmap source, int maxDimension, int maxBytes) throws Exception {
        // The scale comes from the longer side. For example, a 1250x750 image becomes 1200x720 for
        // the detail copy and 400x240 for the thumbnail.
        float scale = Math.min(1f, maxDimension / (float) Math.max(1, Math.max(source.getWidth(), source.getHeight())));
        Bitmap bitmap = Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)),
                true);
        try {
            // Tries qualities 88, 81, 74 and so on down to 25, ten attempts in all, and returns
            // the first output within maxBytes. If even quality 25 is too large, the method
            // throws.
            for (int quality = 88; quality >= 25; quality -= 7) {
                // An initial capacity of maxBytes means output within the limit never forces the
                // buffer to grow.
                ByteArrayOutputStream output = new ByteArrayOutputStream(maxBytes);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                byte[] bytes = output.toByteArray();
                if (bytes.length <= maxBytes) return bytes;
            }
            throw new IllegalArgumentException("La imagen no se pudo comprimir al tamaño permitido.");
        } finally {
            // createScaledBitmap can return the source itself when the size is unchanged; that
            // bitmap belongs to fromUri, which recycles it.
            if (bitmap != source) bitmap.recycle();
        }
    }

    private PhotoPayload() {
        this.detailBase64 = "";
        this.thumbBase64 = "";
    }
}
