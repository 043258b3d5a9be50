/*
 * Animates a view between rectangles r1 and r2 by translating and scaling its matrix each frame,
 * pivoting the scale on the translated top-left corner so that corner follows the move.
 */
package com.belsalin.home;

import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TranSizeAnimation extends Animation {
	RectF r1;
	RectF r2;
	boolean scaleup;
	float dx,dy,dsx,dsy;
	public TranSizeAnimation(RectF r1,RectF r2,boolean scaleup) {
		this.r1=r1;
		this.r2=r2;
		this.scaleup=scaleup;
		dx=r2.left-r1.left;
		dy=r2.top-r1.top;
		// When scaleup, the view starts offset by -dx,-dy at r1's size relative to r2 and ends at
		// scale 1; e.g. r1 100 wide and r2 200 wide give dsx 0.5, so sx is 0.75 halfway.
		if(scaleup) {
			dsx=(r1.right-r1.left)/(r2.right-r2.left);
			dsy=(r1.bottom-r1.top)/(r2.bottom-r2.top);
		} else {
			dsx=(r2.right-r2.left)/(r1.right-r1.left);
			dsy=(r2.bottom-r2.top)/(r1.bottom-r1.top);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(scaleup) {
			float x=-dx*(1-interpolatedTime);
			float y=-dy*(1-interpolatedTime);
			float sx=dsx+(1-dsx)*interpolatedTime;
			float sy=dsy+(1-dsy)*interpolatedTime;
			t.getMatrix().setTranslate(x,y);
			t.getMatrix().postScale(sx, sy, x,y);
		} else {
			// Otherwise it starts unmoved at scale 1 and ends offset by dx,dy at the r2-to-r1 size
			// ratio.
			float x=dx*interpolatedTime;
			float y=dy*interpolatedTime;
			float sx=1+(dsx-1)*interpolatedTime;
			float sy=1+(dsy-1)*interpolatedTime;
			t.getMatrix().setTranslate(x,y);
			t.getMatrix().postScale(sx, sy, x,y);
		}
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

}
