/*
 * Loads a bitmap from a content URI, optionally shrinking it at decode time, and writes it as PNG
 * into the cache stream supplied by RemoteResourceCacher. The maximum edge travels inside the URI
 * as a suffix starting with QMAX, which is stripped before the URI is opened. The source is opened
 * twice: once to read only the dimensions, and once to decode the pixels.
 */
package com.belsalin.home.res;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.belsalin.home.Slog;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * LocalBitmapResource extends BitmapResource to allow for optionally passing in
 * a parameter stating the max edge length allowed to return.  The image is
 * subsampled by powers of two until its longest edge is below twice the
 * requested max edge.  Intended to reduce bitmap size in memory
 * for small thumbnails.
 */
public class LocalBitmapResource extends BitmapResource {

    public static final String QMAX = "?maxedge=";
    public static final String LK = "LBR";

    private static final boolean preciseEdgeSizing = false;

    /**
     * * {@inheritDoc}
     *
     */
    @Override
    public Bitmap loadReliably(Context context, RemoteResourceCacher.ResourceTracker<Bitmap> tracker, OutputStream os) throws Exception {
        try {
            ContentResolver cr = context.getContentResolver();
            String uri = tracker.getUri();
            // Everything after QMAX must parse as an int. If it doesn't, medge stays 0, the URI
            // keeps its suffix, and no reduction is made.
            int q = uri.indexOf(QMAX);
            int medge = 0;
            if (q != -1) {
                try {
                    medge = Integer.parseInt(uri.substring(q + QMAX.length()));
                    uri = uri.substring(0, q);
                    Slog.d(LK, "Using medge=" + medge + ", rewriting uri to " + uri);
                } catch (Throwable t) {
                    Slog.e(LK, "Error during parse", t);
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();

            InputStream is = cr.openInputStream(Uri.parse(uri));
            try {
                // With inJustDecodeBounds set, this decode fills outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }

            Bitmap useBitmap;
            is = cr.openInputStream(Uri.parse(uri));
            try {
                options.inJustDecodeBounds = false;
                options.inDither = false;

                if (medge > 0) {
                    int size = Math.max(options.outWidth, options.outHeight);
                    // Example: with medge 100, a 1000x600 image halves 1000 to 500, 250 and then
                    // 125. That gives inSampleSize 8 and a bitmap of about 125x75.
                    int halvings = 1;
                    while (size >= medge * 2) {
                        size /= 2;
                        halvings *= 2;
                    }
                    Slog.d(LK, "Requesting image reduction:" + halvings);
                    options.inSampleSize = halvings;
                }
                useBitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }

            // A null decode and an OutOfMemoryError both become UnretryableLoadException, so the
            // loader thread stops instead of retrying.
            if (useBitmap == null)
                throw new RemoteResourceCacher.UnretryableLoadException("Couldn't decode " + uri);
            // A failed PNG write is only logged; the decoded bitmap is still returned to the
            // tracker.
            if (!useBitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                Slog.d(LK, "Couldn't write cached PNG");
            }
            return useBitmap;

        } catch (OutOfMemoryError oom) {
            throw new RemoteResourceCacher.UnretryableLoadException(oom);
        }
    }

}
