/*
 * Lays out adapter-supplied views in a grid of fixed-size cells and scrolls along one axis.
 * Vertical mode fills rows left to right, and horizontal mode fills columns top to bottom.
 * setAdapter or a data change starts a background thread that builds each item view into a
 * concurrent queue. dispatchDraw drains that queue on the UI thread, adds the views and re-runs
 * layout. All touches are intercepted and fed to a GestureDetector: a press selects the cell under
 * the finger, a tap or long press on that same cell goes to the OnItemClickListener, and drags and
 * flings scroll within the measured grid size.
 */
package com.belsalin.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import com.belsalin.preview1.R;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Acts as its own gesture listener; the selected field links onShowPress, onSingleTapUp,
 * onLongPress and onTouchEvent, and is -1 when no cell is pressed.
 */
public class SmartGridView extends ViewGroup implements GestureDetector.OnGestureListener {
    private static final String LK = "SGV";

    public final static int DIR_VERTICAL = 0;
    public final static int DIR_HORIZONTAL = 1;

    private int cellWidth;
    private int cellHeight;
    /**
     * Pixel size of the whole grid from the last onMeasure; onScroll and Flinger use it as the
     * scroll limit.
     */
    protected int gridWidth;
    protected int gridHeight;
    private int padding;
    private int direction;
    /**
     * Grid origin set by onLayout, centred across the scroll axis and 0 along it.
     */
    private int offsetX,offsetY;
    private OnItemClickListener onItemClickListener;
    protected Adapter adapter;
    private GestureDetector gesture;
    /**
     * Cleared by onMeasure when an exactly sized view already fits the grid on its scroll axis;
     * onDown then claims only presses on a child, and scroll and fling do nothing.
     */
    private boolean scrollingNeeded;

    /**
     * Defaults of 16 px cells and 4 px gaps are overwritten by readAttr, which uses the same
     * numbers as fallbacks.
     */
    public SmartGridView(Context context, AttributeSet attrs, int style) {
        super(context,attrs,style);
        cellWidth = 16;
        cellHeight = 16;
        padding = 4;
        direction = DIR_VERTICAL;
        gridWidth = 0;
        gridHeight = 0;
        scrollingNeeded = true;
        readAttr(context, attrs);
        setup();
    }

    public SmartGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellWidth = 16;
        cellHeight = 16;
        padding = 4;
        direction = DIR_VERTICAL;
        gridWidth = 0;
        gridHeight = 0;
        scrollingNeeded = true;
        readAttr(context,attrs);
        setup();
    }

    /**
     * No attributes to read here, so the defaults stay.
     */
    public SmartGridView(Context context) {
        super(context);
        cellWidth = 16;
        cellHeight = 16;
        padding = 4;
        direction = DIR_VERTICAL;
        gridWidth = 0;
        gridHeight = 0;
        scrollingNeeded = true;
        setup();
    }

    private void setup() {
        // The detector calls back into this view's OnGestureListener methods.
        gesture = new GestureDetector(this);
        gesture.setIsLongpressEnabled(true);
    }

    /**
     * getDimension returns float pixels, which are truncated to int here; recycle has to come
     * after the last read.
     */
    private void readAttr(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SmartGridLayout);
        cellWidth = (int) a.getDimension(R.styleable.SmartGridLayout_cellWidth,16);
        cellHeight = (int) a.getDimension(R.styleable.SmartGridLayout_cellHeight,16);
        padding = (int) a.getDimension(R.styleable.SmartGridLayout_padding,4);
        direction = a.getInt(R.styleable.SmartGridLayout_direction,DIR_VERTICAL);
    	a.recycle();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r-l;
        int height = b-t;
        int rows,cols;
        int childCount = getChildCount();

        if (direction == DIR_HORIZONTAL) {
            // Padding is added to the extent because the last cell has no trailing gap.
            rows = Math.max((padding + height) / (cellHeight + padding),1);
            cols = (childCount+rows-1) / rows;
        } else {
            // Example: width 100, cell 16, padding 4 gives cols = 104 / 20 = 5, and 12 children
            // give rows = (12 + 4) / 5 = 3.
            cols = Math.max((padding + width) / (cellWidth + padding),1);
            rows = (childCount+cols-1) / cols;
        }
        // With 5 columns, the grid is 16 * 5 + 4 * 4 = 96 wide, so in a 100 px view offsetX = (100
        // - 96) / 2 = 2.
        int cumulativeWidth = cellWidth*cols+padding*(cols-1);
        int cumulativeHeight = cellHeight*rows+padding*(rows-1);
        offsetX = (width-cumulativeWidth) / 2;
        offsetY = (height-cumulativeHeight) / 2;

        // Only the axis across scrolling is centred; along the scroll axis the grid starts at the
        // edge.
        if (direction == DIR_HORIZONTAL) {
            offsetX = 0;
        } else {
            offsetY = 0;
        }

        // k is the running child index; vertical mode fills each row before the next, horizontal
        // mode fills each column, and both loops stop once every child is placed.
        int k = 0;

        if (direction == DIR_VERTICAL) {
            for (int row = 0; row < rows && k < childCount; row++) {
                for (int c = 0; c < cols && k < childCount; c++) {
                    View child = getChildAt(k++);
                    if (child != null) {
                        layoutChild(child, row, c);
                    }
                }
            }
        } else {
            for (int c = 0; c < cols && k < childCount; c++) {
                for (int row = 0; row < rows && k < childCount; row++) {
                    View child = getChildAt(k++);
                    if (child != null) {
                        layoutChild(child, row, c);
                    }
                }
            }
        }
    }

    /**
     * Example: offsetX 2, column 3, cell 16 and padding 4 give left = 2 + 3 * 20 = 62 and right =
     * 77.
     */
    protected void layoutChild(View child, int r, int c) {
        int left = offsetX + c*(cellWidth+padding);
        int right = left + cellWidth-1;
        int top = offsetY + r*(cellHeight+padding);
        int bottom = top + cellHeight-1;
        child.layout(left,top,right,bottom);
    }

    /**
     * Every child is measured at exactly one cell size, whatever it asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int i;
        for (i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                int localWidthMeasureSpec = MeasureSpec.makeMeasureSpec(cellWidth,MeasureSpec.EXACTLY);
                int localHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cellHeight,MeasureSpec.EXACTLY);
                child.measure(localWidthMeasureSpec,localHeightMeasureSpec);
            }
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With no size limit, one cell is used as the available extent, so the count across the
        // scroll axis falls to 1.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            measureHeight = cellHeight;
        }
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            measureWidth = cellWidth;
        }

        int itemCount = getChildCount();
        int rows,cols;
        if (direction == DIR_HORIZONTAL) {
            rows = Math.max((padding + measureHeight) / (cellHeight + padding),1);
            cols = (itemCount+rows-1) / rows;
        } else {
            cols = Math.max((padding + measureWidth) / (cellWidth + padding),1);
            rows = (itemCount+cols-1) / cols;
        }
        // Example: 3 rows of 16 with padding 4 give 2 * 20 + 16 = 56. With no children, rows is 0
        // and this comes out as -padding.
        gridHeight = (rows-1)*(cellHeight+padding) + cellHeight;
        gridWidth = (cols-1)*(cellWidth+padding) + cellWidth;

        // A non-exact spec takes the full grid size and leaves scrolling on. Only an exact spec
        // larger than the grid on the scroll axis turns scrolling off.
        scrollingNeeded = true;
        if (heightMode != MeasureSpec.EXACTLY) {
            measureHeight = gridHeight;
        } else if (gridHeight < measureHeight && direction == DIR_VERTICAL) {
            scrollingNeeded = false;
        }
        if (widthMode != MeasureSpec.EXACTLY) {
            measureWidth = gridWidth;
        } else if (gridWidth < measureWidth && direction == DIR_HORIZONTAL) {
            scrollingNeeded = false;
        }

        setMeasuredDimension(measureWidth,measureHeight);
    }

    /**
     * Moves the observer from the old adapter to the new one before loading, so only the current
     * adapter's changes trigger reloads.
     */
    public void setAdapter(Adapter a) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapter = a;
        adapter.registerDataSetObserver(adapterObserver);
        loadFromAdapter();
    }

    /**
     * Called from dispatchDraw on the UI thread, since views may only be added there. It moves
     * every queued view into the hierarchy in loader order, and calls onLayout with the current
     * bounds only when something was added.
     */
    private void syncViewLoad() {
        boolean added = false;
        while (viewBuild.size() > 0) {
            View child = viewBuild.remove();
            addView(child);
            added = true;
        }
        if (added) {
            onLayout(true,getLeft(),getTop(),getRight(),getBottom());
        }
    }

    /**
     * These accessors share the view's monitor with loadFromAdapter's synchronized block, so the
     * loader thread and the UI thread see consistent loaderThread and reloadRequested values.
     */
    private synchronized void setLoaderThread(Thread t) {
        loaderThread = t;
    }

    private synchronized Thread getLoaderThread() {
        return loaderThread;
    }

    /**
     * Reads and clears the flag in one step, so a request is acted on only once.
     */
    private synchronized boolean takeReloadRequest() {
        boolean requested = reloadRequested;
        reloadRequested = false;
        return requested;
    }

    /**
     * At most one loader runs at a time. If the adapter is swapped or its data changes while one
     * runs, the loader's posted runnable starts another load. A new load replaces the views of the
     * last one.
     */
    protected void loadFromAdapter() {
        try {
            // Clearing the queue and removing all children discards the views of the last load,
            // including ones queued but not yet added. While a loader is running, only the flag is
            // set, and that loader's posted runnable starts the next load.
            synchronized (this) {
                if (loaderThread == null) {
                    viewBuild.clear();
                    removeAllViews();
                    loaderThread = new Thread(new AdapterLoader());
                    loaderThread.start();
                } else {
                    reloadRequested = true;
                }
            }
        }
        catch (Throwable e) {
            Slog.e(LK, "Caught error during loadFromAdapter", e);
        }
    }

    /**
     * Either notification just calls loadFromAdapter; if a load is running, it becomes a pending
     * request.
     */
    protected DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            loadFromAdapter();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            loadFromAdapter();
        }
    };

    /**
     * The position is checked against the adapter count, but the rect comes from the child at that
     * index, which matches because views are added in adapter order. dst is left untouched when
     * the position is out of range or that view isn't added yet.
     */
    public void getAdapterRect(int position, Rect dst) {
        if (position < 0 || position >= adapter.getCount()) {
            Slog.e(LK, "Invalid position:" + position);
            return;
        }
        View item = getChildAt(position);
        // The views are added by the loader, so an item may not be there yet.
        if (item != null)
            item.getHitRect(dst);
    }

    /**
     * onItemClick and onItemLongPress report a hit child with its adapter position and id;
     * onLongPress is for a long press on no child, and onRelease for a finger lifted with no cell
     * selected.
     */
    public static interface OnItemClickListener {
        void onItemClick(View parent, View view, int position, long id, MotionEvent ev);
        void onItemLongPress(SmartGridView parent, View view, int position, long id, MotionEvent ev);
        void onLongPress(SmartGridView parent, MotionEvent ev);
        void onRelease(MotionEvent ev);
    }

    /**
     * Takes the adapter and its count when constructed on the calling thread, so a later
     * setAdapter doesn't change what this run builds. getView then runs on the background thread
     * with no convertView.
     */
    private class AdapterLoader implements Runnable {
        final Adapter adapter;
        final int count;

        public AdapterLoader() {
            adapter = SmartGridView.this.adapter;
            count = adapter.getCount();
        }

        public void run() {
            try {
                Slog.d(LK,"Getting " + count + " views");
                for (int i = 0; i < count; i++) {
                    View item = adapter.getView(i,null,SmartGridView.this);
                    viewBuild.add(item);
                }
                Slog.d(LK,"Done getting views");
                Slog.d(LK,"About to post");
                // loaderThread is cleared before posting, so a reload started from the posted
                // runnable or from an observer in the meantime starts a new thread rather than
                // only setting the flag.
                setLoaderThread(null);
                SmartGridView.this.post(new Runnable() {
                    public void run() {
                        Slog.d(LK,"Reloading views");
                        invalidate();
                        // Reloads if setAdapter swapped the adapter, or an observer asked for a
                        // reload, while this run was building views.
                        if (SmartGridView.this.adapter != AdapterLoader.this.adapter || takeReloadRequest()) {
                            Slog.d(LK,"Adapter changed, requesting another reload");
                            loadFromAdapter();
                        }
                        Slog.d(LK,"Done reloading views");
                    }
                });
                Slog.d(LK,"Posted, exit");
            }
            catch (Throwable e) {
                // Clearing loaderThread on failure lets the next loadFromAdapter start a new
                // thread; any views already queued stay in viewBuild until a draw adds them or a
                // new load clears them.
                setLoaderThread(null);
                Slog.e(LK,"Error in AdapterLoader", e);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        onItemClickListener = l;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Plays the click sound and returns true only when a listener is set, so callers can tell
     * whether the event was handled.
     */
    public boolean performItemClick(View view, int position, long id, MotionEvent ev) {
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            onItemClickListener.onItemClick(this, view, position, id, ev);
            return true;
        }
       return false;
    }

    private boolean performLongItemPress(View view, int position, long id, MotionEvent ev) {
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            onItemClickListener.onItemLongPress(this, view, position, id, ev);
            return true;
        }
       return false;
    }

    public boolean performLongClick(MotionEvent ev) {
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            onItemClickListener.onLongPress(this, ev);
            return true;
        }
       return false;
    }

    private boolean performRelease(MotionEvent ev) {
        if (onItemClickListener != null) {
            onItemClickListener.onRelease(ev);
            return true;
        }
       return false;
    }

    /**
     * Scroll offset is added because touch points are in view coordinates while hit rects are in
     * content coordinates; for example, at scrollY 40 a touch at y 10 tests content y 50. Returns
     * the first visible child containing the point, or -1.
     */
    public int getChildPositionAt(int x, int y) {
        x += getScrollX();
        y += getScrollY();
        Rect r = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == VISIBLE) {
                v.getHitRect(r);
                if (r.contains(x,y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    /**
     * These setters only store the value; nothing here requests a new measure or layout.
     */
    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Runs before the children are drawn, so the highlight appears behind the selected cell;
     * returns that view, or null when nothing is selected.
     */
    private View drawSelector(Canvas canvas) {
    	if (selected != -1) {
    		View v = getChildAt(selected);
    		if (v != null) {
    			drawSelector(canvas,v);
    			return v;
    		}
    	}
    	return null;
    }

    /**
     * A 75%-opaque navy rounded rectangle by default; setSelection replaces it.
     */
    private PaintDrawable selectionDrawable = new PaintDrawable(Color.argb(192,0,0,128));

    public void drawSelector(Canvas canvas, View v) {
        PaintDrawable d = selectionDrawable;
        Rect r = new Rect();
        v.getHitRect(r);
        // The negative inset grows the rect by twice the padding on each side; for example,
        // padding 4 widens a 16 px cell to 32 px.
        r.inset(-padding*2,-padding*2);
        d.setCornerRadius(4);
        d.setBounds(r);
        d.draw(canvas);
    }

    /**
     * Set while getDrawingCache runs, because building the cache draws this view again; that
     * nested pass skips the selector and the cache branch and draws the children directly.
     */
    private boolean buildingCache = false;
    private boolean childCaches = true;

    protected void dispatchDraw(Canvas canvas) {
    	if (!buildingCache) {
    		drawSelector(canvas);
    	}
        // When this view's own drawing cache is on, the content is rendered once into it and the
        // bitmap is drawn at 0,0.
        if (isDrawingCacheEnabled() && !buildingCache) {
            buildingCache = true;
            Bitmap dc = getDrawingCache();
            buildingCache = false;
            if (dc != null) {
                canvas.drawBitmap(dc,0,0,null);
                return;
            }
        }
                
        // Pending loader views are added here, before the children are counted.
        syncViewLoad();
    	int childCount = getChildCount();
    	long drawingTime = getDrawingTime();
    	Rect tmpRect = new Rect();
    	Rect drawRect = new Rect();
    	getDrawingRect(drawRect);
        // Only children whose hit rect meets the visible rect are drawn. Each is drawn from its
        // own drawing cache, which is built when missing, and drawChild is used if no bitmap can
        // be made.
        for (int i = 0; i < childCount; i++) {
        	int childIndex = getChildDrawingOrder(childCount,i);
        	View child = getChildAt(childIndex);
        	if (child.getVisibility() == VISIBLE) {
        		child.getHitRect(tmpRect);
        		if (tmpRect.intersect(drawRect)) {
                    if (childCaches) {
                        if (!child.isDrawingCacheEnabled()) {
                            child.setDrawingCacheEnabled(true);
                        }
                        Bitmap bmp = child.getDrawingCache();
                        if (bmp == null) {
                            child.buildDrawingCache();
                            bmp = child.getDrawingCache();
                        }
                        if (bmp != null) {
                            canvas.drawBitmap(bmp,child.getLeft(),child.getTop(),null);
                        }
                        else {
                            drawChild(canvas,child,drawingTime);
                        }
                    }
                    else {
                        drawChild(canvas, child, drawingTime);
                    }
        		}
        	}
        }
        // A fixed notice is drawn over the grid while a loader thread is running.
        if (getLoaderThread() != null) {
            Util.drawReadableText(canvas, "正在刷新托盘，请稍候...");
        }
    }

    /**
     * onTouchEvent returns this result for a down event, so false on an empty spot means the rest
     * of that gesture isn't delivered to this view.
     */
    public boolean onDown(MotionEvent e) {
        if (scrollingNeeded) {
            return true;
        }
        else {
            int x = (int) e.getX();
            int y = (int) e.getY();
            return (getChildPositionAt(x,y) != -1);
        }
    }

    /**
     * Velocity is negated because a finger moving right or down should lower the scroll value.
     * Only one flinger runs at a time, and a new touch down aborts it.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (flinger == null && scrollingNeeded) {
            if (direction == DIR_HORIZONTAL) {
                flinger = new Flinger(-velocityX,0);
            }
            else {
                flinger = new Flinger(0, -velocityY);
            }
            post(flinger);
            return true;
        }
        return false;
    }

    /**
     * A long press on the cell selected at press time is reported as an item long press, and one
     * on empty space goes to onLongPress. In either case the selection is then cleared and the
     * view redrawn.
     */
    public void onLongPress(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
    	int p = getChildPositionAt(x,y);
    	if (p != -1 && p == selected) {
            View child = getChildAt(p);
            if (child != null && adapter != null) {
        		performLongItemPress(child,p,adapter.getItemId(p), e);
        		selected = -1;
            }
    	}
        if (p == -1) {
            performLongClick(e);
        }
		if (selected != -1) {
			selected = -1;
			invalidate();
		}
    }

    Flinger flinger = null;

    /**
     * Each run advances the Scroller one step and reposts itself until the fling ends or abort is
     * set; clearing flinger then allows the next fling.
     */
    class Flinger implements Runnable {
        boolean abort = false;
        Scroller scroller;
        public Flinger(float velocityX, float velocityY) {
            scroller = new Scroller(getContext());
            // The range on each axis is 0 to grid size minus view size; for example, gridHeight 56
            // in a 40 px view allows scrollY up to 16.
            scroller.fling(getScrollX(),getScrollY(),(int)velocityX,(int)velocityY, 0,gridWidth-getWidth(),0,gridHeight-getHeight());
        }
        public void run() {
            if (abort || !scroller.computeScrollOffset()) {
                flinger = null;
                return;
            }
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            scrollTo(x,y);
            post(this);
        }
    }
    
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Any drag drops the selection, so lifting the finger isn't read as a tap.
		selected = -1;
        if (!scrollingNeeded) {
            return false;
        }
        if (direction == DIR_HORIZONTAL) {
            distanceY = 0;
            int x = getScrollX() + (int) distanceX;
            if (x < 0) {
                x = 0;
            }
            if (x > gridWidth-getWidth()) {
                x = gridWidth-getWidth();
            }
            distanceX = x-getScrollX();
        }
        else {
            distanceX = 0;
            // Clamps to the scroll range; for example, scrollY 10, distanceY 20, grid 56 and view
            // 40 give y = 30, clamped to 16, so the step becomes 6.
            int y = getScrollY() + (int) distanceY;
            if (y < 0) {
                y = 0;
            }
            if (y > gridHeight-getHeight()) {
                y = gridHeight-getHeight();
            }
            distanceY = y-getScrollY();
        }
    	if (isDrawingCacheEnabled()) {
    		((View) getParent()).invalidate();
    	}
        scrollBy((int) distanceX,(int) distanceY);
        return true;
    }

    /**
     * Index of the pressed child, or -1 when none is pressed.
     */
    private int selected = -1;
    
    /**
     * Also called directly from onTouchEvent on every down, so the highlight appears at once.
     */
    public void onShowPress(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        selected = getChildPositionAt(x,y);
		invalidate();
    }

    /**
     * Reports a click only if the finger lifts on the cell it pressed; returns true whenever a
     * selection was cleared.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
    	int p = getChildPositionAt(x,y);
    	if (p != -1 && p == selected) {
    		performClick(e);
    	}
		if (selected != -1) {
			selected = -1;
			invalidate();
			return true;
		}
		return false;
    }

    /**
     * getChildAt returns null for -1, so with no selection nothing happens and false is returned.
     */
    protected boolean performClick(MotionEvent e) {
        View child = getChildAt(selected);
		if (child != null && adapter != null) {
    		performItemClick(child,selected,adapter.getItemId(selected),e);
    		selected = -1;
    		return true;
		}
    	return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    int getDirectional(int x, int y) {
        if (direction == DIR_HORIZONTAL) {
            return x;
        }
        else {
            return y;
        }
    }

    private VelocityTracker mVelocityTracker = null;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	    Slog.d(LK,ev);

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(ev);
        // On down, a running fling is stopped and the touched cell is selected.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        if (flinger != null) {
	            flinger.abort = true;
	            flinger = null;
	        }
	        onShowPress(ev);
        }
        // On up, no selection means onRelease. Otherwise performClick fires the item click at once
        // and clears selected, so when the detector then sees the up event, onSingleTapUp finds no
        // match and doesn't report the click a second time.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
	        if (selected == -1) {
                performRelease(ev);
	        }
            else {
	            if (performClick(ev)) {
	                gesture.onTouchEvent(ev);
	                return true;
	            }
            }
    	}
    	return gesture.onTouchEvent(ev);
    }

    /**
     * Filled by the loader thread and drained on the UI thread by syncViewLoad; the concurrent
     * queue lets both threads use it without a shared lock.
     */
    private final ConcurrentLinkedQueue<View> viewBuild = new ConcurrentLinkedQueue<View>();
    private Thread loaderThread = null;
    private boolean reloadRequested = false;

    public void setSelection(PaintDrawable paintDrawable) {
        selectionDrawable = paintDrawable;
    }
}
