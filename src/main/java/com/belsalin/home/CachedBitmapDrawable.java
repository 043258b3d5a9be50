/*
 * Wraps a source bitmap and serves a copy scaled to the last requested size, cached until that
 * size changes. `draw` takes the size from the drawable's bounds, and `getScaled` takes it from
 * its arguments. Both go through `scale` and then `ensureScaledBitmap`. `setBitmap` resets the
 * target size to the source's own size, so a new source shows at its natural size until rescaled.
 * Java serialization stores only the source bitmap, and `readObject` rebuilds the transient
 * scaling state through `setBitmap`.
 */
package com.belsalin.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CachedBitmapDrawable extends Drawable implements Serializable {
  private static final long serialVersionUID = 1;
  private Bitmap bitmap = null;
  /**
   * Opaque white by default; used as the paint colour in `draw`. `writeObject` never writes it, so
   * `setColor` values are lost on serialization.
   */
  private int color = Color.argb(0xff, 0xff, 0xff, 0xff);

  /**
   * Target size for the scaled cache, which also serves as the intrinsic size. These fields are
   * transient and are restored from the decoded bitmap in `readObject`.
   */
  private transient int scaledWidth;
  private transient int scaledHeight;
  /**
   * May be the very same object as `bitmap` when the target size equals the source size.
   */
  private transient Bitmap scaledBitmap = null;

  public CachedBitmapDrawable() {
  }

  public CachedBitmapDrawable(Bitmap bitmap) {
    setBitmap(bitmap);
  }

  private void setScaledBitmap(Bitmap b) {
    scaledBitmap = b;
  }

  public boolean isValid() {
    return bitmap != null;
  }

  // Serialized form is the bitmap as PNG
  private void writeObject(ObjectOutputStream out) throws IOException {
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
  }

  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException {
    // field initializers don't run for a read object, and the colour isn't in the stream
    color = Color.argb(0xff, 0xff, 0xff, 0xff);
    // If decoding returns null, `bitmap` stays null, `isValid` is false and the scaled size stays
    // at its zero default.
    setBitmap(BitmapFactory.decodeStream(in));
  }

  /**
   * Only records the size; no bitmap work happens until `ensureScaledBitmap` runs.
   */
  public void scale(int neww, int newh) {
    scaledWidth = neww;
    scaledHeight = newh;
  }

  /**
   * Three cases: the cache already matches and is returned; the source itself matches and becomes
   * the cache; otherwise a new bitmap is rendered. Example: with a 96x96 source, `scale(48,48)`
   * renders a filtered 48x48 copy; the next 48x48 request returns it; `scale(96,96)` reuses the
   * source.
   */
  private Bitmap ensureScaledBitmap() {
    Bitmap newbitmap = scaledBitmap;
    if (scaledBitmap == null || scaledBitmap.getWidth() != scaledWidth || scaledBitmap.getHeight() != scaledHeight) {
      if (bitmap != null && bitmap.getWidth() == scaledWidth && bitmap.getHeight() == scaledHeight) {
        Slog.d("CachedBitmapDrawable.ensureScaledBitmap", "Using pre-existing bitmap of right size");
        newbitmap = bitmap;
        setScaledBitmap(newbitmap);
      } else {
        Bitmap.Config conf = Util.BITMAP;
        Slog.d("CachedBitmapDrawable.ensureScaledBitmap", "Creating bitmap " + scaledWidth + "x" + scaledHeight);
        // Needs a positive `scaledWidth` and `scaledHeight`, since `createBitmap` rejects zero or
        // negative sizes.
        Bitmap thumb = Bitmap.createBitmap(scaledWidth,scaledHeight, conf);
        Canvas canvas = new Canvas();
        canvas.setBitmap(thumb);
        // Source rectangle starts at 0,0 by default and is widened to the whole source, so the
        // full image is stretched into `drect`.
        Rect srect = new Rect();
        if (bitmap != null) {
          srect.right = bitmap.getWidth();
          srect.bottom = bitmap.getHeight();
        }
        Rect drect = new Rect(0, 0, scaledWidth, scaledHeight);
        // A missing source gives a solid red placeholder of the requested size instead of failing.
        if (bitmap == null) {
          Slog.w("CachedBitmapDrawable.ensureScaledBitmap", "Got null source bitmap!");
          canvas.drawColor(Color.RED);
        } else {
          Slog.d("CachedBitmapDrawable.ensureScaledBitmap", "Drawing onto bitmap");
          Paint pnt = new Paint();
          pnt.setFilterBitmap(true);
          canvas.drawBitmap(bitmap, srect, drect, pnt);
        }
        newbitmap = thumb;
        setScaledBitmap(newbitmap);
      }
    }
    return newbitmap;
  }

  /**
   * A null argument replaces only `bitmap`; the scaled size and the cache keep their previous
   * values.
   */
  private void setBitmap(Bitmap thumb) {
    this.bitmap = thumb;
    if (this.bitmap != null) {
      scaledWidth = thumb.getWidth();
      scaledHeight = thumb.getHeight();
      setScaledBitmap(this.bitmap);
    }
  }

  /**
   * Rasterises `wrapped` once at its intrinsic size, which must be positive. It also overwrites
   * `wrapped`'s bounds as a side effect.
   */
  public CachedBitmapDrawable(Drawable wrapped) {
    int w = wrapped.getIntrinsicWidth();
    int h = wrapped.getIntrinsicHeight();
    Bitmap.Config conf = Util.BITMAP;
    Bitmap thumb = Bitmap.createBitmap(w,h, conf);
    Canvas canvas = new Canvas();
    canvas.setBitmap(thumb);
    wrapped.setBounds(0,0,w,h);
    wrapped.draw(canvas);
    setBitmap(thumb);
  }

  /**
   * Rescales to the current bounds on every call, so a bounds change rebuilds the cache. The
   * bitmap is then drawn unscaled at the top-left corner, because it already has the bounds' size.
   */
  public void draw(Canvas canvas) {
    Rect dstrect = getBounds();
    scale(dstrect.width(), dstrect.height());
    if (bitmap == null) {
      canvas.drawColor(Color.RED);
    } else {
      Bitmap b = ensureScaledBitmap();
      Paint pnt = new Paint();
      pnt.setColor(color);
      canvas.drawBitmap(b, dstrect.left, dstrect.top, pnt);
    }
  }

  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  public void setAlpha(int alpha) {
  }

  public void setColorFilter(ColorFilter cf) {
  }

  /**
   * Follows the last `scale` request, not the source size.
   */
  public int getIntrinsicWidth() {
    return scaledWidth;
  }

  public int getIntrinsicHeight() {
    return scaledHeight;
  }

  public int getMinimumWidth() {
    return 0;
  }

  public int getMinimumHeight() {
    return 0;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * Changes the stored size, so later intrinsic size queries see `w` and `h` until the next `draw`
   * resets them from the bounds.
   */
  public Bitmap getScaled(int w, int h) {
    scale(w,h);
    return ensureScaledBitmap();
  }

  public void setColor(int color) {
    this.color = color;
  }
}
