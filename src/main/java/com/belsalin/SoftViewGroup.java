/*
 * Wraps ViewGroup drawing and invalidation around a SoftViewCache that each instance owns. Every
 * invalidate variant passes the invalidation on to the cache. When the cache flag is on, draw asks
 * the cache to paint first. startAnimation and endAnimation tell the cache whether an animation is
 * running. setup turns off the platform drawing cache, so this cache is the only one in use.
 */
package com.belsalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.belsalin.home.SoftViewCache;
import com.belsalin.home.Util;

public abstract class SoftViewGroup extends ViewGroup {

  private boolean useDrawingCache;

  private final SoftViewCache viewCache;

  public SoftViewGroup(Context context)
  {
    super(context);
    viewCache = new SoftViewCache(this);
    useDrawingCache = false;
    setup();
  }

  public SoftViewGroup(Context context, AttributeSet ats)
  {
    super(context, ats);
    viewCache = new SoftViewCache(this);
    useDrawingCache = false;
    setup();
  }

  public SoftViewGroup(Context context, AttributeSet ats, int defStyle)
  {
    super(context, ats, defStyle);
    viewCache = new SoftViewCache(this);
    useDrawingCache = false;
    setup();
  }

  /**
   * The null checks cover calls made while the super constructor is still running, before
   * viewCache has been assigned.
   */
  @Override
  public void invalidate()
  {
    super.invalidate();
    if (viewCache != null)
      viewCache.invalidate();
  }

  @Override
  public void invalidate(int l, int t, int r, int b)
  {
    super.invalidate(l, t, r, b);
    if (viewCache != null)
      viewCache.invalidate();
  }

  @Override
  public void invalidate(Rect dirty)
  {
    super.invalidate(dirty);
    if (viewCache != null)
      viewCache.invalidate();
  }

  @Override
  public void invalidateDrawable(Drawable drawable)
  {
    super.invalidateDrawable(drawable);
    if (viewCache != null)
      viewCache.invalidate();
  }

  private void setup()
  {
    useDrawingCache = false;
    setDrawingCacheEnabled(useDrawingCache);
    setBackgroundDrawable(Util.NULL_DRAWABLE);
  }

  @Override
  public void draw(Canvas canvas)
  {
    // Falls back to normal drawing when the flag is off or when drawView returns false.
    if (!(useDrawingCache && viewCache.drawView(canvas)))
      super.draw(canvas);
  }

  public boolean isUseDrawingCache()
  {
    return useDrawingCache;
  }

  public void setUseDrawingCache(boolean useDrawingCache)
  {
    // Clears the cache only when the value actually changes, so repeated calls with the same value
    // cost nothing.
    if (useDrawingCache != this.useDrawingCache) {
      this.useDrawingCache = useDrawingCache;
      viewCache.invalidate();
    }
  }

  @Override
  public void startAnimation(Animation animation)
  {
    viewCache.setAnimating(true);
    super.startAnimation(animation);
  }

  /**
   * Nothing in this class calls this when an animation ends, so callers must do it or the cache
   * stays marked as animating.
   */
  public void endAnimation()
  {
    viewCache.setAnimating(false);
  }

}
