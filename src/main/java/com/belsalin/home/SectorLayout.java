/*
 * Places child views on a grid of rows by columns, where each child covers the cell span in its
 * LayoutParams, and lets the user move or resize a child by touch while edit mode is on. onMeasure
 * and onLayout turn cell spans into pixel bounds. onLayout also sorts children by layer into a
 * draw order, which dispatchDraw and the hit test in getChild both use. Touch-down picks a child
 * and a drag mode, moves snap its edges to whole cells, and touch-up tells the block it changed.
 * Drop calls are forwarded to the child under the point, and write/read stream the desktop
 * configuration plus each block keyed by its type.
 */
package com.belsalin.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belsalin.SoftViewGroup;
import com.belsalin.home.conf.DesktopConf;
import com.belsalin.home.drag.DragManager;
import com.belsalin.home.drag.DragTarget;
import com.belsalin.home.drag.Draggable;
import com.belsalin.home.res.BlockManager;
import com.belsalin.preview1.HomeApplication;
import com.belsalin.preview1.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SectorLayout extends SoftViewGroup implements DragTarget, DragManager {
	private static final boolean debugDesktops = false;

	private static final String LK = "SL";

	/**
	 * Each constant holds 0/1 factors for which edges (left, right, top, bottom) follow the
	 * pointer; move shifts all four, while down, for example, changes only the bottom edge.
	 */
	enum DragMode {
		move(1, 1, 1, 1), down(0, 0, 0, 1), right(0, 1, 0, 0), up(0, 0, 1, 0), left(1, 0, 0, 0);
		int l, r, t, b;

		private DragMode(int l, int r, int t, int b) {
			this.l = l;
			this.r = r;
			this.t = t;
			this.b = b;
		}
	}

	/**
	 * Spans are half-open: a child covers columns columnStart up to but not including columnEnd,
	 * so getWidth is its size in cells. onMeasure and layoutChild read only these cell fields, not
	 * the 10x10 size passed to super.
	 */
	public static class LayoutParams extends MarginLayoutParams {

		/**
		 * The column that this child starts at.
		 */
		public int columnStart;

		/**
		 * The row that this child starts at.
		 */
		public int rowStart;

		/**
		 * The column that this child ends at.
		 */
		public int columnEnd;

		/**
		 * The row that this child ends at.
		 */
		public int rowEnd;

		public String debug(String output) {
			return output + "LayoutParams.LayoutParams={columnStart=" + columnStart + ", rowStart=" + rowStart
					+ ", columnEnd=" + columnEnd + ", rowEnd=" + rowEnd;
		}

		public int getWidth() {
			return columnEnd - columnStart;
		}

		public int getHeight() {
			return rowEnd - rowStart;
		}

		public LayoutParams(int columnStart, int rowStart, int columnEnd, int rowEnd) {
			super(10, 10);
			this.columnStart = columnStart;
			this.rowStart = rowStart;
			this.columnEnd = columnEnd;
			this.rowEnd = rowEnd;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(10, 10);
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.SectorLayout_Layout);
			columnStart = a.getInt(R.styleable.SectorLayout_Layout_layout_columnStart, 0);
			rowStart = a.getInt(R.styleable.SectorLayout_Layout_layout_rowStart, 0);
			// A missing end defaults to one past the start, giving a one-cell span.
			columnEnd = a.getInt(R.styleable.SectorLayout_Layout_layout_columnEnd, columnStart+1);
			rowEnd = a.getInt(R.styleable.SectorLayout_Layout_layout_rowEnd, rowStart+1);

			a.recycle();

		}

	}

	/**
	 * The 8x8 default holds only for the Context-only constructor; the XML constructors replace it
	 * through readAttr, which defaults to 1.
	 */
	private int rows = 8;

	private int columns = 8;

	/**
	 * Pixel size of one cell, recomputed in both onMeasure and onLayout; it can be fractional,
	 * e.g. 500 px over 8 columns gives 62.5.
	 */
	private float cellWidth;
	private float cellHeight;

	private boolean editLayoutMode = false;

	/**
	 * drawOrder[i] is the index of the child drawn at position i, lowest layer first.
	 */
	private int[] drawOrder;

	private List<ChildHolder> sortedChildren = new ArrayList<ChildHolder>();

	private Block activeChild = null;

	/**
	 * interactive edit: detecting the drag mode
	 */
	private float activeX;
	/**
	 * Pointer position at touch-down; every move delta is measured from here.
	 */
	private float activeY;
	private DragMode activeDrag = null;
	/**
	 * Live edge positions in pixels during a drag, after clamping; the matching *0 fields hold the
	 * edges at touch-down.
	 */
	private float activeChildL;
	private float activeChildR;
	private float activeChildT;
	private float activeChildB;
	/**
	 * Last move position, only drawn by the debug overlay.
	 */
	private float lastX;
	private float lastY;
	private float activeChildL0;
	private float activeChildR0;
	private float activeChildT0;
	private float activeChildB0;

	private DesktopConf desktopConf = new DesktopConf(null, "info");

	private DragManager dragManager = null;

	private GestureDetector gesture;

	public SectorLayout(Context context) {
		super(context);
		setup();
	}

	public SectorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttr(context, attrs);
		setup();
	}

	public SectorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttr(context, attrs);
		setup();
	}

	private void setup() {
	}

	private void readAttr(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SectorLayout);
		rows = array.getInt(R.styleable.SectorLayout_rows, 1);
		columns = array.getInt(R.styleable.SectorLayout_columns, 1);
		array.recycle();
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		try {
			int width = r - l;
			int height = b - t;
			cellWidth = (float) width / getColumns();
			cellHeight = (float) height / getRows();

			// The float product may not give back the exact pixel width, so only a warning is
			// logged and layout goes on.
			if (cellWidth * getColumns() != width)
				Slog.w(LK, "uneven cell width");

			if (cellHeight * getRows() != height)
				Slog.w(LK, "uneven cell height");

			// gather up sorted children with node numbers
			int count = getChildCount();
			sortedChildren.clear();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				// Every Block child is given this layout as its drag manager on each layout pass.
				if (child instanceof Block)
					((Block) child).setDragManager(this);
				if (child.getVisibility() != GONE) {
					final LayoutParams lp = (SectorLayout.LayoutParams) child.getLayoutParams();
					layoutChild(lp, child);
				}
				// Gone children are added too, so drawOrder ends up with one entry per child,
				// which getChildDrawingOrder checks for.
				sortedChildren.add(new ChildHolder(i, child));
			}
			rebuildDrawOrder();
		} catch (Throwable e) {
			Slog.e(LK, "onLayout caught exception:" + e.getMessage());
			e.printStackTrace();
		}

	}

	private void layoutChild(LayoutParams lp, View child) {
		// Each edge is rounded on its own so neighbouring spans share a pixel edge; with cellWidth
		// 62.5, column 1 starts at round(62.5)=63 and column 3 at round(187.5)=188.
		int cl = Math.round(lp.columnStart * cellWidth);
		int ct = Math.round(lp.rowStart * cellHeight);
		int cr = Math.round(lp.columnEnd * cellWidth);
		int cb = Math.round(lp.rowEnd * cellHeight);

		child.layout(cl, ct, cr, cb);
	}

	/*
	 * Sorts the children by layer and records the resulting draw order.
	 */
	public void rebuildDrawOrder() {
		// Every child is cast to Block here, so this layout expects only Block children.
		// Collections.sort is stable, so children on the same layer keep their index order.
		Collections.sort(sortedChildren, new Comparator<ChildHolder>() {
			public int compare(ChildHolder arg0, ChildHolder arg1) {
				int l0 = ((Block) arg0.child).getLayer();
				int l1 = ((Block) arg1.child).getLayer();
				return l0 == l1 ? 0 : l0 > l1 ? 1 : -1;
			}
		});
		int count = sortedChildren.size();
		drawOrder = new int[count];
		for (int i = 0; i < count; i++) {
			ChildHolder ch = sortedChildren.get(i);
			drawOrder[i] = ch.number;
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new SectorLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		boolean valid;
		if (p instanceof SectorLayout.LayoutParams) {
			int columns = getColumns();
			int rows = getRows();
			LayoutParams lp = (SectorLayout.LayoutParams) p;
			// Valid only when the span lies inside the grid and covers at least one cell each way;
			// with 8 columns, columnStart 6 and columnEnd 9 fails.
			if ((lp.columnEnd > columns) || (lp.columnStart < 0))
				valid = false;
			else if ((lp.rowEnd > rows) || (lp.rowStart < 0))
				valid = false;
			else if (lp.columnEnd <= lp.columnStart)
				valid = false;
			else if (lp.rowEnd <= lp.rowStart)
				valid = false;
			else
				valid = true;
		} else
			valid = false;
		return valid;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Falls back to index order while drawOrder does not match the current child count, e.g.
		// after a child is added and before the next layout.
		return (drawOrder != null && drawOrder.length == childCount ? drawOrder[i] : i);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			Slog.d(LK, "enterRealDraw");
			final int count = getChildCount();
			// In edit mode, an empty layout draws three lines of yellow hint text in place of
			// children.
			if (count == 0 && isEditLayoutMode()) {
				Paint p = new Paint();
				p.setColor(Color.YELLOW);
				canvas.drawText("此布局没有内容。", 5, 25, p);
				canvas.drawText("如果其他方向包含内容，将会显示它。", 5, 45, p);
				canvas.drawText("为横/竖屏添加不同的内容。", 5, 65, p);
			}

			boolean more = false;
			final long drawingTime = getDrawingTime();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(getChildDrawingOrder(count, i));
				if (child.getVisibility() == VISIBLE) {
					if (child instanceof Block) {
						Block b = (Block) child;
						// While an animation runs, blocks draw from their drawing cache.
						if (animating)
							b.setUseDrawingCache(true);
						else
							b.setUseDrawingCache(false);
					}
					more |= drawChild(canvas, child, drawingTime);
				}
			}
			// If any child says its animation is still running, another frame is requested;
			// otherwise the flag is cleared and every Block ends its animation.
			if (more)
				invalidate();
			else {
				animating = false;
				for (int i = 0; i < count; i++) {
					View view = getChildAt(i);
					if (view instanceof Block) {
						Block b = (Block) view;
						b.endAnimation();
					}
				}
			}
			// Drawn after the children so the edit frame lies on top of them.
			drawActiveChild(canvas);
		} catch (Throwable e) {
			Slog.e(LK, "Caught exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public boolean isEditLayoutMode() {
		return editLayoutMode;
	}

	public void setEditLayoutMode(boolean editLayoutMode) {
		this.editLayoutMode = editLayoutMode;
		if (!editLayoutMode)
			activeChild = null;
	}

	public int getDefaultBackground() {
		return Color.argb(128, 64, 64, 192);
	}

	public int getDefaultForeground() {
		return Color.WHITE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In edit mode every touch is intercepted, so children never see it and onTouchEvent
		// handles it.
		return isEditLayoutMode();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean touched = false;
		if (isEditLayoutMode()) {
			// The child under the pointer is looked up on every event, but only touch-down uses
			// it.
			View view = getChild((int) event.getX(), (int) event.getY());
			Block child = (view instanceof Block ? (Block) view : null);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				configTouchDown(event, child);
				break;
			case MotionEvent.ACTION_UP:
				configTouchUp(event, child);
				break;
			case MotionEvent.ACTION_MOVE:
				configTouchMove(event, child);
				break;
			}
			// In edit mode every event is consumed, even when no child is under the pointer.
			touched = true;
		}

		return touched;
	}

	/**
	 * Draws a thick yellow frame around the active child with lines at its thirds, marking the
	 * nine zones configTouchDown uses to pick a drag mode. In debug builds it also draws the
	 * tracked rectangle, the down point and the last point.
	 */
	public void drawActiveChild(Canvas canvas) {
		if (activeChild != null) {
			Paint bg = new Paint();
			bg.setColor(Color.argb(192, 255, 255, 64));
			Rect rect = new Rect();
			activeChild.getHitRect(rect);
			bg.setStyle(Paint.Style.STROKE);
			bg.setStrokeWidth(8);
			canvas.drawRect(rect, bg);
			bg.setStrokeWidth(2);

			int x1 = rect.left + (rect.right - rect.left) / 3;
			int x2 = rect.left + (rect.right - rect.left) * 2 / 3;
			int y1 = rect.top + (rect.bottom - rect.top) / 3;
			int y2 = rect.top + (rect.bottom - rect.top) * 2 / 3;
			canvas.drawLine(x1, rect.top, x1, rect.bottom, bg);
			canvas.drawLine(x2, rect.top, x2, rect.bottom, bg);
			canvas.drawLine(rect.left, y1, rect.right, y1, bg);
			canvas.drawLine(rect.left, y2, rect.right, y2, bg);
			if (HomeApplication.isDebug()) {
				Paint bg1 = new Paint();
				bg1.setColor(Color.argb(128, 0, 0, 0));
				Rect loca = new Rect((int) activeChildL, (int) activeChildT, (int) activeChildR, (int) activeChildB);
				bg1.setStyle(Paint.Style.STROKE);
				bg1.setStrokeWidth(4);
				bg1.setColor(Color.RED);
				canvas.drawRect(loca, bg1);
				canvas.drawCircle(activeX, activeY, 8, bg1);
				canvas.drawCircle(lastX, lastY, 4, bg1);
			}
		}
	}

	private void configTouchMove(MotionEvent event, Block child) {
		if (activeChild != null) {
			lastX = event.getX();
			lastY = event.getY();
			// Deltas are taken from the down point and applied to the down-time edges, so rounding
			// never builds up across moves.
			float dx = event.getX() - activeX;
			float dy = event.getY() - activeY;
			// The mode's 0/1 factors leave edges outside the mode at their starting value.
			activeChildL = activeChildL0 + activeDrag.l * dx;
			activeChildR = activeChildR0 + activeDrag.r * dx;
			activeChildT = activeChildT0 + activeDrag.t * dy;
			activeChildB = activeChildB0 + activeDrag.b * dy;
			// A move pushed past an edge also shifts the opposite edge by the same amount, so it
			// keeps its size at the border. A resize only stops its moving edge there.
			if (activeChildL < 0) {
				activeChildR += -activeChildL * activeDrag.r;
				activeChildL = 0;
			}
			if (activeChildT < 0) {
				activeChildB += -activeChildT * activeDrag.b;
				activeChildT = 0;
			}
			// Right and bottom are kept one pixel inside the grid; with 8 columns of 60 px, a move
			// reaching R=500 shifts L left by 20 and sets R to 479.
			if (activeChildR >= getColumns() * cellWidth) {
				activeChildL -= (activeChildR - getColumns() * cellWidth) * activeDrag.l;
				activeChildR = getColumns() * cellWidth - 1;
			}
			if (activeChildB >= getRows() * cellHeight) {
				activeChildT -= (activeChildB - getRows() * cellHeight) * activeDrag.t;
				activeChildB = getRows() * cellHeight - 1;
			}
			// A span smaller than one cell (less a pixel) is ignored, leaving the last valid
			// layout in place.
			if (activeChildR < activeChildL + cellWidth - 1)
				return;
			if (activeChildB < activeChildT + cellHeight - 1)
				return;

			LayoutParams lp = (LayoutParams) activeChild.getLayoutParams();
			// Adding half a cell and truncating rounds each edge to the nearest grid line; with
			// cellWidth 60, L=95 gives (95+30)/60=2 and R=479 gives (479+30)/60=8, so the span is
			// columns 2 to 8.
			lp.columnStart = (int) ((activeChildL + cellWidth / 2) / cellWidth);
			lp.columnEnd = (int) ((activeChildR + cellWidth / 2) / cellWidth);
			lp.rowStart = (int) ((activeChildT + cellHeight / 2) / cellHeight);
			lp.rowEnd = (int) ((activeChildB + cellHeight / 2) / cellHeight);
			// Laid out at once so the block follows the finger before a full layout pass.
			layoutChild(lp, activeChild);
			activeChild.requestLayout();
			invalidate();

		}
	}

	/**
	 * The active child stays selected after release; the block is told it was reconfigured and the
	 * whole layout is redone.
	 */
	private void configTouchUp(MotionEvent event, Block child) {
		if (activeChild != null) {
			activeChild.reconfigured();
			requestLayout();
			invalidate();
		}
	}

	/**
	 * A touch on empty space sets the active child to null, and the redraw removes the frame.
	 */
	private void configTouchDown(MotionEvent event, Block child) {
		this.activeChild = child;
		if (child != null) {
			activeChildL0 = child.getLeft();
			activeChildR0 = child.getRight();
			activeChildT0 = child.getTop();
			activeChildB0 = child.getBottom();
			activeChildL = activeChildL0;
			activeChildR = activeChildR0;
			activeChildT = activeChildT0;
			activeChildB = activeChildB0;
			activeX = event.getX();
			activeY = event.getY();
			activeDrag = DragMode.move;
			// Fractions from 0 to 1 of where the touch falls inside the child.
			float px = (activeX - activeChildL0) / (activeChildR0 - activeChildL0);
			float py = (activeY - activeChildT0) / (activeChildB0 - activeChildT0);
			// Later checks override earlier ones. The bottom or top third gives down or up. Right
			// or left wins only when px beats both py and 1-py, which makes diagonal wedges. For
			// example, px 0.9 with py 0.8 ends as right, while px 0.7 with py 0.9 stays down.
			if (py > 0.67)
				activeDrag = DragMode.down;
			if (py < 0.33)
				activeDrag = DragMode.up;
			if (px > 0.67 && px > py && px > (1 - py))
				activeDrag = DragMode.right;
			if (px < 0.33 && px < py && px < (1 - py))
				activeDrag = DragMode.left;
		}
		invalidate();
	}

	public Block getActiveChild() {
		return activeChild;
	}

	public void setActiveChild(Block activeChild) {
		this.activeChild = activeChild;
	}

	/**
	 * The active child wins even where it overlaps others. Otherwise the draw order is walked
	 * backwards, so the topmost visible child under the point is returned, or null if none is.
	 */
	public View getChild(int x, int y) {
		Rect frame = new Rect();
		View child;
		if (activeChild != null) {
			activeChild.getHitRect(frame);
			if (frame.contains(x, y))
				return activeChild;
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {

			child = getChildAt(getChildDrawingOrder(getChildCount(), i));
			if (child.getVisibility() == VISIBLE) {
				child.getHitRect(frame);
				if (frame.contains(x, y)) {
					return child;
				}
			}

		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is measured EXACTLY at its span size, rounded the same way as layoutChild, so
		// measured and laid-out sizes match.
		cellWidth = (float) getMeasuredWidth() / getColumns();
		cellHeight = (float) getMeasuredHeight() / getRows();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != null) {
				LayoutParams lp = (SectorLayout.LayoutParams) child.getLayoutParams();
				int cl = Math.round(lp.columnStart * cellWidth);
				int ct = Math.round(lp.rowStart * cellHeight);
				int cr = Math.round(lp.columnEnd * cellWidth);
				int cb = Math.round(lp.rowEnd * cellHeight);
				int childWidth = cr - cl;
				int childHeight = cb - ct;
				int w = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
				int h = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
				child.measure(w, h);
			}
		}
	}

	@Override
	protected SectorLayout.LayoutParams generateDefaultLayoutParams() {
		// Default and converted params both cover a 4x4 block at the top-left; any params passed
		// in for conversion are dropped.
		return new SectorLayout.LayoutParams(0, 0, 4, 4);
	}

	@Override
	protected SectorLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new SectorLayout.LayoutParams(0, 0, 4, 4);
	}

	/**
	 * Keeps a child's index beside its view so the layer sort can record the original index.
	 */
	private class ChildHolder {
		int number;
		View child;

		public ChildHolder(int number, View child) {
			super();
			this.number = number;
			this.child = child;
		}
	}

	/**
	 * Stream order is the desktop configuration, the child count, then for each child its type key
	 * followed by the block's own data; read consumes them in that same order. Every child is cast
	 * to Block.
	 */
	public void write(ObjectOutputStream os) throws IOException {
		desktopConf.write(os);
		os.writeInt(getChildCount());
		for (int i = 0; i < getChildCount(); i++) {
			Block block = (Block) getChildAt(i);
			os.writeObject(block.getBlockType().getKey());
			block.write(os);
		}
	}

	public void read(ObjectInputStream is) throws IOException, ClassNotFoundException {
		desktopConf.read(is);
		int count = is.readInt();
		// Existing children are removed first; streamed blocks are then added in stream order.
		removeAllViews();

		for (int i = 0; i < count; i++) {
			String key = is.readObject().toString();
			// The key picks the block type that builds a new block, which then reads its own data
			// from the stream.
			BlockType bt = BlockManager.get(key);
			Block block = bt.createStreamed(getContext());
			block.read(is);
			addView(block);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball input is swallowed in edit mode.
		if (isEditLayoutMode()) {
			return true;
		} else {
			return super.onTrackballEvent(event);
		}
	}

	/**
	 * Each block is told to reconfigure, and in edit mode hidden blocks are made visible so they
	 * can be edited.
	 */
	public void reconfigure() {
		for (int i = 0; i < getChildCount(); i++) {
			Block block = (Block) getChildAt(i);
			block.reconfigured();
			if (isEditLayoutMode())
				block.setVisibility(View.VISIBLE);
		}
	}

	public DragManager getDragManager() {
		return dragManager;
	}

	public void setDragManager(DragManager dragManager) {
		this.dragManager = dragManager;
	}

	@Override
	public boolean canReceive(Draggable object, int x, int y) {
		boolean canReceive = false;
		// Local coordinates are used only to find the child; the child target gets the original x
		// and y.
		Point p = Util.toLocal(this, x, y, null);
		if (p != null) {
			View v = getChild(p.x, p.y);
			if (v instanceof DragTarget) {
				DragTarget dt = (DragTarget) v;
				canReceive = dt.canReceive(object, x, y);
			}
		}
		return canReceive;
	}

	@Override
	public void receive(Draggable object, int x, int y) {
		Point p = Util.toLocal(this, x, y, null);
		if (p != null) {
			View v = getChild(p.x, p.y);
			if (v instanceof DragTarget) {
				DragTarget dt = (DragTarget) v;
				dt.receive(object, x, y);
			}
		}
	}

	@Override
	public boolean pickupDrag(Draggable object, int x, int y) {
		// Pickup and cancel are passed to the outer manager set through setDragManager; without
		// one, pickup returns false and cancel does nothing.
		boolean picked = false;
		DragManager dm = getDragManager();
		if (dm != null)
			picked = dm.pickupDrag(object, x, y);
		return picked;
	}

	public boolean shouldCopyFromOtherOrientation() {
		// Only an empty layout outside edit mode asks for content, so an empty layout stays empty
		// while the user edits it.
		return getChildCount() == 0 && !isEditLayoutMode();
	}

	@Override
	public void cancelDrag() {
		DragManager dm = getDragManager();
		if (dm != null)
			dm.cancelDrag();
	}

	@Override
	public void remove(Draggable object, int x, int y) {
		Point p = Util.toLocal(this, x, y, null);
		if (p != null) {
			View v = getChild(p.x, p.y);
			if (v instanceof DragTarget) {
				DragTarget dt = (DragTarget) v;
				dt.remove(object, x, y);
			}
		}
	}

	public void dispatchBlockResume() {
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Block) {
				Block block = (Block) child;
				block.onResume();
			}
		}
	}

	public void dispatchBlockPause() {
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Block) {
				Block block = (Block) child;
				block.onPause();
			}
		}
	}

	public List<Block> getBlocks() {
		List<Block> blocks = new ArrayList<Block>();
		for (int j = 0; j < this.getChildCount(); j++) {
			View v = this.getChildAt(j);
			if (v instanceof Block) {
				blocks.add((Block) v);
			}
		}
		return blocks;
	}

	@Override
	public List<Draggable> getDraggables() {
		// Collects the draggables of each child target in index order.
		List<Draggable> all = new ArrayList<Draggable>();
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof DragTarget) {
				DragTarget dt = (DragTarget) v;
				List<Draggable> list = dt.getDraggables();
				all.addAll(list);
			}
		}
		return all;
	}

	/**
	 * Shows the block and animates it from the given rect to its current hit rect over 400 ms. The
	 * animating flag makes dispatchDraw use drawing caches until all children finish.
	 */
	public void animateVisible(Block block, Rect from) {
		block.setVisibility(View.VISIBLE);
		Rect to = new Rect();
		block.getHitRect(to);
		RectF tof = new RectF(to);
		RectF fromf = new RectF(from);
		TranSizeAnimation ta = new TranSizeAnimation(fromf, tof, true);
		ta.setDuration(400);
		setAnimating(true);
		block.startAnimation(ta);
	}

	/**
	 * Set by animateVisible and cleared by dispatchDraw once no child is animating.
	 */
	private boolean animating = false;

	protected void setAnimating(boolean is) {
		this.animating = is;
	}

	/**
	 * Return the bounds reported by the first child target that knows the
	 * given object, or null if none does.
	 */
	@Override
	public Rect getRect(Draggable object, Rect rect) {
		// Children are asked in index order, so the first non-null rect wins.
		for (int i = 0; i < this.getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof DragTarget) {
				DragTarget dt = (DragTarget) v;
				Rect r = dt.getRect(object, rect);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	private Block highlightedBlock = null;

	public Block getHighlightedBlock() {
		return highlightedBlock;
	}

	public void setHighlightedBlock(Block highlightedBlock) {
		this.highlightedBlock = highlightedBlock;
	}

}
