/*
 * Lays out desktop child views in a grid of screen-sized cells, each placed by its DesktopEnum's x
 * and y times this view's size, and shows one desktop at a time by scrolling to its cell. Touch
 * input goes through a GestureDetector: onScroll moves the viewport along one axis while all four
 * corners stay on a desktop. onFling or the final release then picks the desktop to settle on, and
 * switchDesktop animates there with a Scroller that computeScroll advances each frame. As the
 * DragManager it draws a floating copy of a dragged item, switches desktops when a drag lingers
 * near an edge, and offers the drop to the current desktop. Grid placement, hit tests and
 * scrolling use only desktops of the current desktop's orientation; setOrientation moves to the
 * reoriented counterpart.
 */
package com.belsalin.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.belsalin.SoftViewGroup;
import com.belsalin.home.conf.IconMode;
import com.belsalin.home.conf.IconStyleConf;
import com.belsalin.home.drag.DragManager;
import com.belsalin.home.drag.DragTarget;
import com.belsalin.home.drag.Draggable;
import com.belsalin.home.res.WallpaperManager;
import com.belsalin.preview1.HomeApplication;
import com.belsalin.preview1.R;

/**
 * ViewGroup intended to contain a set of SectorLayouts attached to
 * corresponding Desktop.
 * 
 */
public class MultiDesktopLayout extends ViewGroup implements
		GestureDetector.OnGestureListener, DragManager {

	public static final long EDGE_LINGER_MS = 3000; // How long to dwell on an
													// edge

	public static final long VIBRATOR_TIME = 100; // Duration of vibration
													// notice

	public static final int LINGER_MARGIN = 10; // How little a linger must
												// change before dwell-recocked

	public static final int EDGE_MARGIN = 40;

	private static final String LK = "MDL";

	/**
	 * Wallpaper drawn behind the desktops only in cross-wallpaper mode; mWallpaperLoaded marks a
	 * freshly loaded bitmap that onMeasure must still pad to the view size before its width and
	 * height fields are read.
	 */
	private Bitmap mWallpaper = null;
	private boolean mWallpaperLoaded = false;
	private int mWallpaperWidth;
	private int mWallpaperHeight;
	/**
	 * Factor applied to the scroll position plus one view width to place the wallpaper; it stays 1
	 * unless the wallpaper is wider than the view.
	 */
	private float mWallpaperOffset;
	private Scroller scroller;
	/**
	 * Desktop currently shown or being scrolled to; its orientation selects which DesktopEnum
	 * values take part in layout, hit tests and scrolling.
	 */
	private DesktopEnum desktop = DesktopEnum.CENTER;
	/**
	 * True while the viewport follows a finger or settles after one; setScrolling mirrors it into
	 * the SectorLayout children's drawing-cache setting.
	 */
	private boolean scrolling = false;
	/**
	 * Set on ACTION_DOWN and cleared on fling or release, so computeScroll does not end the
	 * scrolling state while a finger is still down.
	 */
	private boolean touching = false;
	/**
	 * Drag state set by pickupDrag and cleared on drop or cancelDrag; draggedView is the floating
	 * copy drawn over the children.
	 */
	private boolean dragging = false;
	private Draggable dragged = null;
	private View draggedView = null;
	private GestureDetector gesture;
	private boolean disableDraw = false;
	/**
	 * Tab size in pixels; the side tabs swap it, using the width as their height and the height as
	 * their width.
	 */
	private int tabWidth = 64;
	private int tabHeight = 16;
	private Drawable tabUp;
	private Drawable tabDown;
	private Drawable tabLeft;
	private Drawable tabRight;
	/**
	 * Hit areas of the tabs as last drawn, reset on every drawTabs so a side without a neighbour
	 * has no area; inTab reads them.
	 */
	private Rect tabTopRect = null;
	private Rect tabBottomRect = null;
	private Rect tabLeftRect = null;
	private Rect tabRightRect = null;
	/**
	 * Desktop under the viewport centre while scrolling or after release.
	 */
	private DesktopEnum scrollDesktop = null;
	/**
	 * Desktop one cell from the current one in the direction of the latest scroll step; a fling
	 * only switches there if its own direction leads to the same desktop.
	 */
	private DesktopEnum scrollDesktopTrajectory = null;
	/**
	 * Axis fixed at the first onScroll of a gesture; the delta on the other axis is dropped until
	 * scrolling ends.
	 */
	private boolean scrollHorizontal;
	/**
	 * Fires after a drag lingers near an edge; edgeDesktop is the neighbour it then switches to.
	 */
	private Elapser edgeElapser = new Elapser();
	private DesktopEnum edgeDesktop = null;
	private DesktopSwitchListener desktopSwitchListener = null;
	private Vibrator vibrator;
	/**
	 * Anchor the linger distance is measured from; the elapser is only re-armed once the finger
	 * moves LINGER_MARGIN or more away from it.
	 */
	private int lingerX;
	private int lingerY;
	private boolean edgeArrows = true;

	/**
	 * When true, a shared wallpaper is drawn behind the desktops and the UP and DOWN desktop areas
	 * are painted black over it.
	 */
	private boolean crossWallpaper = false;

	public MultiDesktopLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public MultiDesktopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public MultiDesktopLayout(Context context) {
		super(context);
		setup();
	}

	/**
	 * Shared by all three constructors: this view is its own gesture listener, and the tab
	 * drawables and vibrator are fetched once here.
	 */
	private void setup() {
		gesture = new GestureDetector(this);
		scroller = new Scroller(getContext());
		tabUp = getContext().getResources().getDrawable(R.drawable.tab_up);
		tabDown = getContext().getResources().getDrawable(R.drawable.tab_down);
		tabLeft = getContext().getResources().getDrawable(R.drawable.tab_left);
		tabRight = getContext().getResources().getDrawable(R.drawable.tab_right);
		vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);

	}

	protected void setScrolling(boolean scrolling) {
		Slog.d(LK, "scrolling=" + scrolling);
		this.scrolling = scrolling;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof SectorLayout) {
				((SoftViewGroup) v).setUseDrawingCache(scrolling);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Errors are logged and swallowed, so a failing child does not abort the layout pass.
		try {
			Slog.d(LK, "onLayout");
			int width = r - l;
			int height = b - t;

			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// A desktop that is shown again below keeps its visibility, and so its focus;
				// hiding it on every pass made each layout request the next one.
				DesktopEnum d = ((LayoutParams) child.getLayoutParams()).getDesktop();
				// A child is hidden unless it is the view getDesktop resolves for its desktop
				// mapped to the current orientation, so a SectorLayout that copies from the other
				// orientation yields to its counterpart.
				if (getDesktop(d.get(desktop.orientation)) != child)
					child.setVisibility(View.GONE);
				// Each SectorLayout reports drags to this view.
				if (child instanceof SectorLayout) {
					((SectorLayout) child).setDragManager(this);
				}
			}

			// Each desktop of the current orientation gets its grid cell: in a 480x800 view a
			// desktop with x=1 and y=0 occupies 480..960 by 0..800.
			for (DesktopEnum de : DesktopEnum.values()) {
				if (de.orientation == desktop.orientation) {
					View child = getDesktop(de);
					int dx = width * de.x;
					int dy = height * de.y;
					child.layout(dx, dy, width + dx, height + dy);
					// The matching desktop's cell is scrolled to unless a scroll gesture is in
					// progress, so a layout pass during a finger scroll does not snap the viewport
					// back.
					if (de == desktop || de == desktop.reorient) {
						child.setVisibility(View.VISIBLE);
						if (!scrolling)
							scrollTo(dx, dy);
					} else{
						child.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (Throwable e) {
			Slog.e(LK,"onLayout exception:"+e.getMessage());
		}
	}

	protected void dispatchDraw(Canvas canvas) {
		Slog.d(LK, "dispatchDraw");
		if (disableDraw) {
			Slog.d(LK, "disableDraw set, not drawing");
		} else
			try {

				// The wallpaper is drawn first so the children paint over it; the canvas already
				// carries the scroll offset. Example: width 480, offset 0.5 and scrollX 0 give x =
				// 480 * 0.5 = 240, then 240 - 480 = -240.
				if (crossWallpaper && mWallpaper != null) {
					int w = getRight() - getLeft();
					int sx = getScrollX() + w;
					float x = sx * mWallpaperOffset;
					// Keeps the wallpaper's right edge from ending left of the view's right edge:
					// with a 960-wide bitmap in a 480-wide view, x is raised to at least 480 - 960
					// = -480 before the shift by one width.
					if (mWallpaperWidth + x < getRight() - getLeft()) {
						x = getRight() - getLeft() - mWallpaperWidth;
					}
					x -= w;
					canvas.drawBitmap(mWallpaper, x,
							(getBottom() - getTop() - mWallpaperHeight) / 2,
							Util.bitmapPaint);

					// Requires getDesktop to resolve both the UP and the DOWN desktop, whose hit
					// rectangles are filled black.
					SoftViewGroup up = (SoftViewGroup) getDesktop(DesktopEnum.UP);
					SoftViewGroup down = (SoftViewGroup) getDesktop(DesktopEnum.DOWN);
					Rect rect = new Rect();
					up.getHitRect(rect);
					Paint black = new Paint();
					black.setColor(Color.BLACK);
					canvas.drawRect(rect, black);
					down.getHitRect(rect);
					canvas.drawRect(rect, black);
				}

				// A child is drawn only if visible, belonging to the current orientation (for
				// SectorLayouts) or to the reoriented one, and at least partly inside the viewport
				// itself or through its counterpart.
				for (int i = 0; i < getChildCount(); i++) {
					View v = getChildAt(i);
					if (v.getVisibility() == View.VISIBLE) {
						LayoutParams lp = (LayoutParams) v.getLayoutParams();
						DesktopEnum d = lp.getDesktop();
						if ((v instanceof SectorLayout && d.orientation == desktop.orientation)
								|| d.orientation == desktop.reorient.orientation) {
							if (isDesktopVisible(d)
									|| isDesktopVisible(d.reorient)) {
								Slog.d(LK, "Drawing " + d);
								drawChild(canvas, v, getDrawingTime());
							}
						}
					}
				}

				// locateDraggedView positions the floating view in viewport coordinates, so the
				// scroll offset is added here to draw it under the finger.
				if (dragging) {
					if (draggedView != null) {
						int cl = draggedView.getLeft() + getScrollX();
						int ct = draggedView.getTop() + getScrollY();
						canvas.translate(cl, ct);
						draggedView.draw(canvas);
						canvas.translate(-cl, -ct);
					}
				}

				// Tabs go on top of everything; drawTabs also refreshes the rectangles inTab tests
				// against.
				if (edgeArrows) {
					drawTabs(canvas);
				}
				// Advances any running Scroller animation from within the draw pass.
				computeScroll();

			} catch (Throwable t) {
				if (!disableDraw) {
					disableDraw = true;
					HomeApplication.get(getContext()).alertException(
							getContext(),
							"Bad problem during draw.  Please restart.", t);
				}
			}
	}

	/**
	 * Loads only in cross-wallpaper mode; the flag makes the next onMeasure pad the bitmap to the
	 * view size.
	 */
	public void loadWallpaper() {
		if (crossWallpaper) {
			this.mWallpaper = WallpaperManager.getWallpaperBitmap(getContext());
			mWallpaperLoaded = true;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Tabs sit on the current desktop's bounds in content coordinates, centred on each side that
	 * has a neighbour: with w=64, h=16 and a desktop at 0..480 by 0..800, the bottom tab spans
	 * 208..272 by 784..800.
	 */
	protected void drawTabs(Canvas canvas) {
		int w = tabWidth;
		int h = tabHeight;
		View d = getDesktop();
		int left = d.getLeft();
		int top = d.getTop();
		int right = d.getRight();
		int bottom = d.getBottom();
		int xmid = (left + right) / 2;
		int ymid = (top + bottom) / 2;
		tabBottomRect = null;
		tabTopRect = null;
		tabLeftRect = null;
		tabRightRect = null;

		Paint p = new Paint();
		p.setColor(Color.RED);

		if (desktop.down != null) {
			tabBottomRect = new Rect(xmid - w / 2, bottom - h, w / 2 + xmid,
					bottom);
			tabDown.setBounds(tabBottomRect);
			tabDown.draw(canvas);
		}
		if (desktop.up != null) {
			tabTopRect = new Rect(xmid - w / 2, top, w / 2 + xmid, top + h - 1);
			tabUp.setBounds(tabTopRect);
			tabUp.draw(canvas);
		}
		if (desktop.left != null) {
			tabLeftRect = new Rect(left, ymid - w / 2, left + h - 1, w / 2
					+ ymid);
			tabLeft.setBounds(tabLeftRect);
			tabLeft.draw(canvas);
		}
		if (desktop.right != null) {
			tabRightRect = new Rect(right - h, ymid - w / 2, right, w / 2
					+ ymid);
			tabRight.setBounds(tabRightRect);
			tabRight.draw(canvas);
		}
	}

	/**
	 * x and y are content coordinates; onInterceptTouchEvent adds the scroll offset before
	 * calling.
	 */
	public boolean inTab(int x, int y) {
		if (!edgeArrows)
			return false;
		if (tabLeftRect != null && tabLeftRect.contains(x, y))
			return true;
		if (tabRightRect != null && tabRightRect.contains(x, y))
			return true;
		if (tabTopRect != null && tabTopRect.contains(x, y))
			return true;
		if (tabBottomRect != null && tabBottomRect.contains(x, y))
			return true;
		return false;
	}

	/**
	 * A SectorLayout that copies from the other orientation is replaced by its reoriented
	 * counterpart; null comes back when no child carries the desktop.
	 */
	public SoftViewGroup getDesktop(DesktopEnum desktop) {
		View v = getIntendedDesktop(desktop);
		if (v instanceof SectorLayout
				&& ((SectorLayout) v).shouldCopyFromOtherOrientation())
			v = getIntendedDesktop(desktop.reorient);
		return (SoftViewGroup) v;
	}

	/**
	 * Linear search over children by their LayoutParams desktop; the first match wins and null is
	 * returned when none matches. Every child must carry this class's LayoutParams, and the match
	 * must be a SectorLayout, or the casts throw.
	 */
	public SectorLayout getIntendedDesktop(DesktopEnum desktop) {
		View child = null;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			DesktopEnum d = lp.getDesktop();
			if (d == desktop) {
				break;
			}
			child = null;
		}
		return (SectorLayout) child;
	}

	public SectorLayout getIntendedDesktop() {
		return getIntendedDesktop(desktop);
	}

	/**
	 * Returns the desktop (View) associated with the current desktop id.
	 * 
	 * @return View associated with the current desktop.
	 */
	public SoftViewGroup getDesktop() {
		return getDesktop(desktop);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Every child is measured to exactly fill this layout.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != null) {
				LayoutParams layoutParams = (LayoutParams) child
						.getLayoutParams();
				int w = MeasureSpec.makeMeasureSpec(widthSize,
						MeasureSpec.EXACTLY);
				int h = MeasureSpec.makeMeasureSpec(heightSize,
						MeasureSpec.EXACTLY);
				child.measure(w, h);
			}
		}

		// A newly loaded wallpaper is padded once, then the factor is recomputed on every measure.
		// Example: a 480-wide view and a 960-wide wallpaper give (1440 - 960) / (1440 - 480) =
		// 0.5; a wallpaper no wider than the view keeps 1.
		if (crossWallpaper) {
			if (mWallpaperLoaded) {
				mWallpaperLoaded = false;
				final int width = widthSize;
				final int height = MeasureSpec.getSize(heightMeasureSpec);

				Context context = getContext();
				mWallpaper = MultiDesktopLayout.centerToFit(mWallpaper, width,
						height, context);
				mWallpaperWidth = mWallpaper.getWidth();
				mWallpaperHeight = mWallpaper.getHeight();
			}
			// Reference is 3 screens
			final int mReferenceScreens = 3;
			final int screenWidths = mReferenceScreens * widthSize;
			final int wallpaperWidth = mWallpaperWidth;
			mWallpaperOffset = 1.f;
			if (wallpaperWidth > widthSize) {
				mWallpaperOffset = (screenWidths - wallpaperWidth)
						/ (float) (screenWidths - widthSize);
			}
		}
	}

	/**
	 * Pads a bitmap that is smaller than the target on either axis onto a black RGB_565 canvas at
	 * least the target size, centred; it never scales or crops. Example: 400x900 into 480x800
	 * gives 480x900 with the image at (40, 0).
	 */
	static Bitmap centerToFit(Bitmap bitmap, int width, int height,
			Context context) {
		final int bitmap_width = bitmap.getWidth();
		final int bitmap_height = bitmap.getHeight();

		if (bitmap_width < width || bitmap_height < height) {
			int color = 0xff000000;

			Bitmap centered = Bitmap.createBitmap(bitmap_width < width ? width
					: bitmap_width, bitmap_height < height ? height
					: bitmap_height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(centered);

			canvas.drawColor(color);
			canvas.drawBitmap(bitmap, (centered.getWidth() - bitmap_width) / 2.0f,
					(centered.getHeight() - bitmap_height) / 2.0f, null);
			bitmap = centered;
		}
		return bitmap;
	}

	/**
	 * True when the current desktop's SectorLayout is in edit layout mode; interception is then
	 * turned off so its children get every event.
	 */
	public boolean isConfigureMode() {
		if (getIntendedDesktop() instanceof SectorLayout) {
			SectorLayout sl = getIntendedDesktop();
			if (sl != null)
				return sl.isEditLayoutMode();
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Order matters: edit mode lets all events through, an active drag claims all of them, and
		// a touch on a tab is claimed before the children see it.
		if (isConfigureMode()) {
			return false;
		} else if (dragging)
			return true;
		else {
			if (inTab((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY()))
				return true;
			return super.onInterceptTouchEvent(ev);
		}
	}

	/**
	 * Probes 40 pixels left, up, right and down from the point, in that order (i takes -40 then
	 * 40), and returns the first neighbouring desktop found, or null when all four land on the
	 * current desktop or outside every desktop.
	 */
	public DesktopEnum getEdge(int x, int y) {
		DesktopEnum d;
		for (int i = -EDGE_MARGIN; i <= EDGE_MARGIN; i += EDGE_MARGIN * 2) {
			d = getDesktop(x + i, y);
			if (d != null && d != desktop)
				return d;
			d = getDesktop(x, y + i);
			if (d != null && d != desktop)
				return d;
		}
		return null;
	}

	/**
	 * Re-arms the edge elapser with EDGE_LINGER_MS; computeScroll also calls it while an animated
	 * scroll runs.
	 */
	public void freshenLingerer() {
		if (edgeElapser != null)
			edgeElapser.freshen(EDGE_LINGER_MS);
	}

	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		}
		// While the viewport was scrolling, the desktop under its centre becomes the scroll target
		// before the gesture detector sees the release.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (scrolling) {
				DesktopEnum d = getDesktop(
						getScrollX() + getWidth() / 2, 
						getScrollY() + getHeight() / 2);
				if (d == null)
					d = desktop;
				scrollDesktop = d;
			}
		}

		// During a drag every move, release and cancel is consumed here; other actions fall
		// through to the gesture detector.
		if (dragging) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Near an edge the fire listener is replaced on every event; when it fires during a
			// drag it posts the switch to the UI thread, then clears itself and edgeDesktop so the
			// next dwell must arm it again.
			DesktopEnum ed = getEdge(getScrollX() + x, getScrollY() + y);
			if (ed == null) {
				edgeElapser.abort();
			} else {
				edgeDesktop = ed;
				edgeElapser
						.setOnFireListener(new Elapser.OnFireListener() {
							public void onFire() {
								Slog.d(LK, "Fire:" + x + "," + y);
								if (edgeDesktop != null && dragging) {
									Slog.d(LK, "FirePosting");
									post(new Runnable() {

										public void run() {
											Slog.d(LK,
													"FireRunning");
											DesktopEnum ed = edgeDesktop;
											if (ed != null) {
												Slog.d(LK,
														"FireSwitching");
												switchDesktop(edgeDesktop);
											}
											edgeElapser.abort();
											edgeDesktop = null;
											edgeElapser
													.setOnFireListener(null);
											edgeElapser.abort();
										}
									});
								}
								edgeElapser.setOnFireListener(null);
								edgeElapser.abort();
							}
						});
				// The dwell restarts only after the finger moves at least LINGER_MARGIN from the
				// anchor: with 10 the threshold is 100, so a move of (6, 8), squared 100, re-arms
				// and moves the anchor, while (5, 5), squared 50, does not.
				int dx = x - lingerX;
				int dy = y - lingerY;
				int distSquared = dx * dx + dy * dy;
				final int threshold = LINGER_MARGIN * LINGER_MARGIN;
				Slog.d(LK, "D2=" + distSquared + "; threshold=" + threshold);
				if (distSquared >= threshold) {
					freshenLingerer();
					lingerX = x;
					lingerY = y;
				}
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				Slog.i(LK, "locateDraggedView:" + x + "," + y);
				locateDraggedView(getScrollX() + x, getScrollY() + y);
				invalidate();
				return true;
			}
			// The drop point goes through Util.toGlobal and is offered to the current desktop if
			// it is a DragTarget that accepts it; drag state is cleared whether or not it was
			// received.
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				edgeElapser.abort();
				View d = getDesktop();
				if (d instanceof DragTarget) {
					Point p = Util.toGlobal(this, getScrollX() + x,
							getScrollY() + y, null);
					if (p != null) {
						DragTarget dt = (DragTarget) d;
						if (dt.canReceive(dragged, p.x, p.y)) {
							dt.receive(dragged, p.x, p.y);
						}
					}
				}
				dragging = false;
				draggedView = null;
				dragged = null;
				invalidate();
				touching = false;
				return true;
			}
		}

		boolean result = gesture.onTouchEvent(event);
		// onFling clears touching, so this snap to the desktop under the viewport centre runs only
		// when no fling was reported for the release.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (scrolling && touching) {
				setScrolling(false);
				DesktopEnum d = getDesktop(
						getScrollX() + getWidth() / 2,
						getScrollY() + getHeight() / 2);

				if (d == null)
					d = desktop;
				switchDesktop(d);
				scrollDesktop = d;
				touching = false;
			}
		}
		return result;

	}

	/**
	 * Returning true makes onTouchEvent report ACTION_DOWN as handled, so this view keeps
	 * receiving the rest of the gesture.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * A fling faster than 1000 pixels per second, or any fling during a scroll, takes its
	 * direction from the dominant velocity axis. Example: velocity (-800, 700) has speed about
	 * 1063 and a negative dominant x, giving RIGHT. It switches to that neighbour only if it
	 * matches the trajectory from onScroll and is partly visible, otherwise back to the current
	 * desktop.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		touching = false;
		boolean done = false;
		
		float speed = (float) Math.sqrt(velocityX * velocityX + velocityY
				* velocityY);
		final float threshold = 1000;
		if (speed > threshold || scrolling) {
			DesktopSwitchListener.Direction d;
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX < 0){
					Log.d("onFling", "RIGHT:"+speed);
					d = DesktopSwitchListener.Direction.RIGHT;
				}else{
					Log.d("onFling", "LEFT:"+speed);
					d = DesktopSwitchListener.Direction.LEFT;
				}
			} else {
				if (velocityY > 0){
					Log.d("onFling", "UP:"+speed);					
					d = DesktopSwitchListener.Direction.UP;
				}else{
					Log.d("onFling", "DOWN:"+speed);					
					d = DesktopSwitchListener.Direction.DOWN;
				}
			}
			DesktopEnum d2 = d.apply(desktop);

			if (d2 == scrollDesktopTrajectory && d2 != null && isDesktopVisible(d2)) {
				switchDesktop(d2);
				done = true;
			} else {
				switchDesktop(desktop);
				done = true;
			}
		}
		return done;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Samples the desktop under each of the viewport's four corners, so a desktop counts as
	 * visible when any corner lies in it.
	 */
	public boolean isDesktopVisible(DesktopEnum d) {
		int x = getScrollX();
		int y = getScrollY();
		return (getDesktop(x, y) == d || getDesktop(getWidth() + x - 1, y) == d
				|| getDesktop(x, getHeight() + y - 1) == d || getDesktop(
				getWidth() + x - 1, getHeight() + y - 1) == d);
	}

	/**
	 * The detector's distances are positive when the finger moves left or up, so adding them to
	 * the scroll position makes the content follow the finger.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// The first step fixes the axis: a step of (12, 5) locks the gesture horizontal and dy
		// stays 0 until scrolling ends.
		if (!scrolling) {
			scrollHorizontal = (Math.abs(distanceX) > Math.abs(distanceY));
			setScrolling(true);
		}
		int dx;
		if (scrollHorizontal)
			dx = (int) distanceX;
		else
			dx = 0;
		int dy;
		if (scrollHorizontal)
			dy = 0;
		else
			dy = (int) distanceY;
		int x = dx + getScrollX();
		int y = dy + getScrollY();

		// Only scroll if every corner of the moved viewport still lies on a
		// desktop.
		if (getDesktop(x, y) != null
				&& getDesktop(getWidth() + x - 1, y) != null
				&& getDesktop(x, getHeight() + y - 1) != null
				&& getDesktop(getWidth() + x - 1, getHeight() + y - 1) != null)
			scrollBy(dx, dy);

		// Falls back to the current desktop when the viewport centre is off every desktop.
		scrollDesktop = getDesktop(getScrollX() + getWidth() / 2,
				getScrollY() + getHeight() / 2);
		if (scrollDesktop == null)
			scrollDesktop = desktop;
		// Reduce each delta to the direction of the move
		if (dx < 0) dx = -1;
		else if (dx > 0) dx = 1;
		else dx = 0;
		if (dy < 0) dy = -1;
		else if (dy > 0) dy = 1;
		else dy = 0;
		
		// The direction becomes the centre of the neighbouring cell: with width 480, desktop.x 1
		// and a positive dx, x becomes 480 * 2 + 240 = 1200, and the desktop there, or null, is
		// the trajectory.
		dx = dx + desktop.x;
		dy = dy + desktop.y;

		dx = getWidth()* dx + getWidth()/2;
		dy = getHeight() * dy + getHeight()/2;
		scrollDesktopTrajectory = getDesktop(dx, dy);
		Slog.d(LK,"Trajectory="+scrollDesktopTrajectory);

		invalidate();
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Runs each frame and from dispatchDraw; while the Scroller runs it moves the view and keeps
	 * the edge dwell fresh, and once it stops with no finger down it ends the scrolling state.
	 */
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			freshenLingerer();
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		} else if (scrolling && !(touching)) {
			setScrolling(false);
		}
	}

	/**
	 * Return a Desktop given an x,y point, in a hitTest sort of way. Null is
	 * returned if there is not a desktop in that spot.
	 * 
	 * @param x
	 *            x coordinate to consider
	 * @param y
	 *            y coordinate to consider
	 * @return Desktop relevant to x,y in a hitTest sort of way
	 */
	public DesktopEnum getDesktop(int x, int y) {
		// Each desktop of the current orientation covers the half-open cell [x*width, (x+1)*width)
		// by [y*height, (y+1)*height), so with width 480 the point x=480 belongs to the x=1 cell.
		for (DesktopEnum d : DesktopEnum.values()) {
			if (d.orientation == desktop.orientation) {
				int dx = d.x * getWidth();
				int dy = d.y * getHeight();
				if (x >= dx && y >= dy && x < getWidth() + dx
						&& y < getHeight() + dy)
					return d;
			}
		}
		return null;
	}

	/**
	 * Animates over 500 ms from the current offset to the new desktop's cell; the desktop changes
	 * at once, so hit tests and tabs use it while the animation still runs.
	 */
	public void switchDesktop(DesktopEnum newDesktops) {

		int x = getScrollX();
		int y = getScrollY();
		int sx = newDesktops.x * getWidth();
		int sy = newDesktops.y * getHeight();
		int dx = sx - x;
		int dy = sy - y;

		// No scroll starts when the view is already aligned, but the desktop and the listener are
		// still updated.
		if (dx != 0 || dy != 0) {
			scroller.startScroll(x, y, dx, dy, 500);
			invalidate();
		}
		desktop = newDesktops;
		if (desktop != null) {
			if (desktopSwitchListener != null)
				desktopSwitchListener.requestSwitch(newDesktops);
		}
	}

	/**
	 * Switches to the current desktop's counterpart for the given orientation,
	 * carrying over the edit layout mode.
	 */
	public void setOrientation(int orientation) {
		// Both SectorLayouts must exist: edit mode moves from the old desktop to its counterpart,
		// and the relayout then scrolls to the counterpart's cell.
		if (desktop.orientation != orientation) {
			SectorLayout sl1 = getIntendedDesktop();
			desktop = desktop.reorient;
			SectorLayout sl2 = getIntendedDesktop();
			sl2.setEditLayoutMode(sl1.isEditLayoutMode());
			sl1.setEditLayoutMode(false);
			invalidate();
			requestLayout();
		}
	}

	public DesktopSwitchListener getDesktopSwitchListener() {
		return desktopSwitchListener;
	}

	public void setDesktopSwitchListener(
			DesktopSwitchListener desktopSwitchListener) {
		this.desktopSwitchListener = desktopSwitchListener;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Every child must use these params; the desktop field places it in the grid and identifies it
	 * in lookups.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		DesktopEnum desktop;

		public DesktopEnum getDesktop() {
			return desktop;
		}

		public void setDesktop(DesktopEnum desktop) {
			this.desktop = desktop;
		}

		public LayoutParams(DesktopEnum desktop) {
			super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.desktop = desktop;
		}

		/**
		 * The layout_desktop attribute must name a DesktopEnum constant, since valueOf throws on
		 * any other name; a missing attribute logs an error and defaults to CENTER.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			TypedArray a = c.obtainStyledAttributes(attrs,
					R.styleable.MultiDesktopLayout_Layout);
			String name = a.getString(R.styleable.MultiDesktopLayout_Layout_layout_desktop);
			if (name != null)
				desktop = DesktopEnum.valueOf(name);
			else {
				Slog.e(LK, "Got null desktop name from layout!");
				desktop = DesktopEnum.CENTER;
			}
			a.recycle();
		}
	}

	/**
	 * Takes content coordinates and centres the view there in viewport coordinates, which
	 * dispatchDraw converts back. Example: a 48x48 view at (300, 200) with scrollX 480 gets left
	 * 300 - 24 - 480 = -204.
	 */
	public void locateDraggedView(int x, int y) {
		if (draggedView != null) {
			Slog.i(LK, "Moving to:" + x + "," + y);
			int w = draggedView.getMeasuredWidth();
			int h = draggedView.getMeasuredHeight();
			int l = x - w / 2 - getScrollX();
			int t = y - h / 2 - getScrollY();
			int r = l + w - 1;
			int b = t + h - 1;

			draggedView.layout(l, t, r, b);
		}
	}

	/**
	 * Refused while scrolling. The touch point is global and becomes local by subtracting this
	 * view's global visible offset; the floating copy is built as a 48-size icon. It returns false
	 * whether or not a drag started.
	 */
	public boolean pickupDrag(Draggable object, int x, int y) {
		if (scrolling)
			return false;
		dragging = true;
		dragged = object;
		Rect gr = new Rect();
		Point gp = new Point();
		if (super.getGlobalVisibleRect(gr, gp)) {

			int localX = x - gp.x;
			int localY = y - gp.y;
			IconStyleConf style = new IconStyleConf(null, null);
			style.iconMode.set(IconMode.ICON);
			style.iconSize.set(48);
			draggedView = dragged.getView(getContext(), style);

			// Measure the dragged view with unspecified constraints.
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			draggedView.measure(w, h);
			locateDraggedView(localX, localY);
			// The linger anchor starts at the pickup point.
			lingerX = localX;
			lingerY = localY;
			invalidate();
			vibrator.vibrate(VIBRATOR_TIME);
		}
		return false;
	}

	/**
	 * Does nothing unless a drag is active; unlike a drop, nothing is offered to a DragTarget.
	 */
	public void cancelDrag() {
		if (dragging) {
			edgeElapser.abort();
			dragging = false;
			draggedView = null;
			dragged = null;
			invalidate();
		}
	}

	/**
	 * Forwarded to every SectorLayout child; other children are skipped, as in dispatchBlockPause.
	 */
	public void dispatchBlockResume() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SectorLayout) {
				SectorLayout sl = (SectorLayout) child;
				sl.dispatchBlockResume();
			}
		}
	}

	public void dispatchBlockPause() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SectorLayout) {
				SectorLayout sl = (SectorLayout) child;
				sl.dispatchBlockPause();
			}
		}
	}

	/**
	 * Takes effect at the next draw; with arrows off, inTab is always false, so tab touches are
	 * not intercepted.
	 */
	public void setEnableEdgeArrows(boolean edgeArrows) {
		this.edgeArrows = edgeArrows;
	}

	/**
	 * Turning it on loads the wallpaper at once; turning it off drops the bitmap, and dispatchDraw
	 * then skips the wallpaper.
	 */
	public void setCrossWallpaper(boolean crossWallpaper) {
		this.crossWallpaper = crossWallpaper;
		if (crossWallpaper)
			loadWallpaper();
		else
			mWallpaper = null;

	}

}
