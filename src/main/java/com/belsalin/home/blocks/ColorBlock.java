/*
 * Paints the block background from its shape style before drawing the children. The gradient paint
 * is sized to the current drawing rect, and the frame draws it along with the title. The nested
 * Type creates the block as "ColorBlock".
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.conf.ShapeStyleConf;

public class ColorBlock extends Block {

    public final ShapeStyleConf shape = new ShapeStyleConf(this, "shape");

    public ColorBlock(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The gradient rect is set before get() so the paint matches the view's current size.
        getDrawingRect(shape.gradient.getRect());
        Paint paint = shape.gradient.get();
		// frame creates the drawable background for the whole view
		shape.frame.drawFrame(canvas,getWidth(),getHeight(),paint,title.get());

       super.dispatchDraw(canvas);
    }

    public final static class Type extends BlockType {
        public Type() {
            super("ColorBlock");
        }

        @Override
        public Block create(Context context) {
            ColorBlock cb=new ColorBlock(context);
            return init(cb);
        }
    }
}
