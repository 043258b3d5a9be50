/*
 * Keeps a softly referenced bitmap of a view's drawn content, so repeat draws can copy it instead
 * of redrawing the view; the collector may drop the bitmap, and get then redraws. get returns the
 * stored bitmap unchanged while it is valid and matches the view's size, or at any size while
 * animating. Otherwise it redraws into it, or into a new view-sized bitmap. drawView copies the
 * result at 0,0 and returns false when get is already running or no bitmap could be made.
 */
package com.belsalin.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.View;

import java.lang.ref.SoftReference;

public class SoftViewCache {
	private SoftReference<Bitmap> cachedView;
	private boolean buildingCache;
    private boolean valid;
    private final View view;
    private boolean animating = false;

    public SoftViewCache(View view) {
		cachedView = new SoftReference<Bitmap>(null);
		buildingCache = false;
		valid = true;
        this.view = view;
	}

	public void invalidate() {
		valid = false;
	}

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * Returns null when a new bitmap can't be allocated; the finally clears buildingCache on every
     * exit, including that early return.
     */
    public Bitmap get() {
        buildingCache = true;
        try {
            boolean recreatedBitmap = false;

            Bitmap b = cachedView.get();
            boolean changed = true;
            if (b != null) {
                changed = (b.getWidth() != view.getWidth() || b.getHeight() != view.getHeight());
            }
            if (b != null && valid && (!changed || animating)) {
                Slog.d("SoftViewCache.get","Returning already made bitmap");
                return b;
            }
            if (b == null || changed) {
                Slog.d("SoftViewCache.get","Creating new bitmap");
                int w = view.getWidth();
                int h = view.getHeight();
                recreatedBitmap = true;
                try
                {
                    b = Bitmap.createBitmap(w,h,Util.BITMAP);
                }
                catch (OutOfMemoryError e)
                {
                    Slog.e("SoftViewCache", "get:out of memory trying to create bitmap", e);
                    return null;
                }
                cachedView = new SoftReference<Bitmap>(b);
            }
            Canvas c = new Canvas(b);
            // A reused bitmap is cleared to transparent first; colour 0 with SRC mode overwrites
            // every pixel, where the default blending would keep the old content.
            if (!recreatedBitmap) {
                c.drawColor(0,PorterDuff.Mode.SRC);
            }
            // computeScroll updates the scroll position, and the canvas is shifted by it so the
            // bitmap holds the visible part of the view.
            view.computeScroll();
            c.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(c);

            valid = true;

            return b;
        }
        finally {
            buildingCache = false;
        }
    }

    public boolean drawView(Canvas canvas) {
        // Refuses while get is running, so a call reached during get's own view.draw doesn't start
        // another build.
        if (buildingCache) {
            Slog.d("SoftViewCache.drawView","building cache -- returning false");
            return false;
        }
        Bitmap bmp = get();
        if (bmp == null) {
            Slog.d("SoftViewCache.drawView","couldn't get bitmap -- returning false");
            return false;
        }
        Slog.d("SoftViewCache.drawView","drawing cached bitmap");
        canvas.drawBitmap(bmp,0,0,Util.bitmapPaint);
        return true;
    }
}
