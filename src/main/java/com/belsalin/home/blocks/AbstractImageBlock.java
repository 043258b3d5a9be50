/*
 * Draws a bitmap supplied by a subclass, scaled according to a configured image mode, and keeps
 * the scaled result in a cache bitmap sized to the view. dispatchDraw calls fetchBitmap whenever
 * no bitmap is held, reuses the cache while its size matches the drawing rect, and otherwise
 * renders a fresh cache. When neither a matching cache nor a bitmap exists, it paints a repeating
 * checker pattern instead. reconfigured drops both bitmaps, so the next draw fetches and renders
 * again.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.belsalin.home.Block;
import com.belsalin.home.Util;
import com.belsalin.home.conf.ImageMode;
import com.belsalin.home.conf.ImageModeConf;

public abstract class AbstractImageBlock extends Block {

	private static final String KEY_IMODE = "imode";
	/**
	 * Source image set by fetchBitmap; null means nothing is loaded yet.
	 */
	protected Bitmap bitmap = null;
	protected ImageModeConf imageMode = new ImageModeConf(this, KEY_IMODE);
	/**
	 * Scaled copy at the view's size; it can also be the shared out-of-memory placeholder.
	 */
	protected Bitmap cachedBitmap=null;
	
	/**
	 * Expected to fill in bitmap; dispatchDraw calls it on every draw while bitmap is still null.
	 */
	public abstract void fetchBitmap();

	public AbstractImageBlock(Context context) {
		super(context);
		// by default fill
		imageMode.set(ImageMode.FILL);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		if (bitmap == null) {
			fetchBitmap();
		}
		Rect rect = new Rect();
		getDrawingRect(rect);

		boolean draw=true;
		
		// The cache is valid only when it matches the drawing rect exactly, so any resize forces a
		// re-render.
		if (cachedBitmap != null && cachedBitmap.getWidth() == rect.width()
				&& cachedBitmap.getHeight() == rect.height()) {
			// no need to redraw
			canvas.drawBitmap(cachedBitmap,Util.unity,Util.bitmapPaint);
		} else {
				if(bitmap!=null){ 
					Bitmap.Config bmConf = Util.BITMAP;
					try {
						cachedBitmap=Bitmap.createBitmap(rect.width(),rect.height(), bmConf);
					}catch (OutOfMemoryError oome) {
						// use mock bitmap instead of crashing
						cachedBitmap=Util.oomBitmap;
						// The placeholder is shared, so nothing is rendered into it; it is drawn
						// as it is.
						draw=false;
					}
					if(draw){
						Canvas bCanvas=new Canvas(cachedBitmap);
					
					
					
						if(imageMode.get()==ImageMode.TILE){
							Paint p=new Paint();
							p.setShader(new BitmapShader(bitmap,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));
							bCanvas.drawRect(rect, p);
						} else {
							float iw,ih,w,h,scale;
							iw=bitmap.getWidth();
							ih=bitmap.getHeight();
							w=getWidth();
							h=getHeight();					
							Matrix mat=new Matrix();
							RectF bmRect=new RectF(0.0f,0.0f,iw,ih);
							RectF bounds=new RectF(0.0f,0.0f,w,h);
							switch(imageMode.get()){
							case CENTER :
								mat.setRectToRect(bmRect, bounds, Matrix.ScaleToFit.CENTER);
								break;
							case STRETCH_DISTORT:
								mat.setRectToRect(bmRect,bounds, Matrix.ScaleToFit.FILL);
								break;
							case FILL: // draw it as big as possible without any
								// empty space
								scale = Math.max(w/ iw, h/ ih);
								mat.setScale(scale, scale);
								if (w / iw > h / ih) { // if window ratio more
									// landscape mode then the
									// bitmap then scale
									mat.postTranslate(
											0,
											-(ih * scale - h) / 2);
									// shift vertically
								} else { // scale along x
									mat.postTranslate(
											-(iw * scale - w) / 2, 0);
								}
								break;
							// Any other mode keeps the identity matrix, so the image is drawn
							// unscaled at the top-left.
							default:
								break;
							}
							Paint p=new Paint();
							p.setDither(false);
							p.setFilterBitmap(true);
							bCanvas.drawBitmap(bitmap, mat, p);						
						}
					}
					canvas.drawBitmap(cachedBitmap,Util.unity,Util.bitmapPaint);
				} else {
					Bitmap bmap=Util.checkers;
					Paint p=new Paint();
					p.setShader(new BitmapShader(bmap,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));
					canvas.drawRect(rect,p);
				}
		}
	}

	@Override
	public void reconfigured() {
		super.reconfigured();
		bitmap = null;
		// The shared out-of-memory placeholder stays usable for every block.
		if(cachedBitmap!=null && cachedBitmap!=Util.oomBitmap)
			cachedBitmap.recycle();
		cachedBitmap = null;
	}

}
