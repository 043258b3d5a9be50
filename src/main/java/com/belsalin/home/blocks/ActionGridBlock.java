/*
 * Shows a list of draggable items, supplied by a subclass, in a SmartGridView. The grid is rebuilt
 * whenever reconfigured runs or the item count has changed before a draw. Tapping an item
 * activates it with its default verb. Unless the block is locked, a long press hands the item to
 * the drag manager, either as a copy or by first removing it from this block. Long presses away
 * from items go to longPress for subclasses, and as a drag target the block accepts nothing by
 * default.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

import com.belsalin.home.SmartGridView;
import com.belsalin.home.Util;
import com.belsalin.home.conf.BooleanConf;
import com.belsalin.home.conf.Direction;
import com.belsalin.home.conf.DirectionConf;
import com.belsalin.home.conf.IconStyleConf;
import com.belsalin.home.drag.Actionable;
import com.belsalin.home.drag.ActionableAdapter;
import com.belsalin.home.drag.DragManager;
import com.belsalin.home.drag.DragTarget;
import com.belsalin.home.drag.Draggable;

import java.util.List;

/**
 * Base class for implementing icons grid.
 * 
 * Item click activates the item, long press on an item picks it up for
 * dragging. Long press outside items is left for implementation by subclass.
 */
public abstract class ActionGridBlock extends ColorBlock implements DragTarget {
	@Override
	public abstract List<Draggable> getDraggables();

	public final IconStyleConf iconStyle = new IconStyleConf(this,"iconStyle");
	public final DirectionConf direction=new DirectionConf(this, "scrollDirection");
	public final BooleanConf locked=new BooleanConf(this, "locked");
	
	/**
	 * When true, a long press drags a copy and the item stays in the grid.
	 */
	private boolean pickupCopy=false;

	protected void setPickupCopy(boolean b){
		pickupCopy=b;
	}
	
	public ActionGridBlock(Context context) {
		super(context);
		direction.set(Direction.HORIZONTAL);
	}

	// don't receive component inside. Receiving objects from outside
	// have to be implemented case by case. 
	@Override
	public boolean canReceive(Draggable object, int x, int y) {
		return false;
	}

	@Override
	public void receive(Draggable object, int x, int y) {
		
	}

	@Override
	public void remove(Draggable object, int x, int y) {
		
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only the item count is compared, so swapping one item for another of equal count does
		// not rebuild.
		reconfigureIfNeeded();
		super.dispatchDraw(canvas);
	}

	private transient SmartGridView grid=null;
	/**
	 * Starts at -1, which no list size equals, so the first draw always builds the grid.
	 */
	private int lastItemSize=-1;
	
	public void reconfigureIfNeeded(){
		if(getDraggables().size()!=lastItemSize)
			reconfigured();
	}
	
	@Override
	public Rect getRect(Draggable object, Rect rect) {
		// No grid exists before the first reconfigured call.
		if(grid==null) return null;
		Adapter adapter=grid.getAdapter();
		for(int i=0;i<adapter.getCount();i++){
			// Matches by identity, not equals; the rect comes back in the grid's own coordinates.
			if(adapter.getItem(i)==object){
				if(rect==null) rect=new Rect();
				grid.getAdapterRect(i, rect);
				return rect;
			}
		}
		return null;
	}

	@Override
	public void reconfigured() {
		super.reconfigured();
		List<Draggable> items=getDraggables();
		lastItemSize=items.size();
		final ActionableAdapter adapter = new ActionableAdapter(getContext(),items,iconStyle);
		grid = new SmartGridView(getContext());
		grid.setCellHeight(iconStyle.cellHeight.get(this));
		grid.setCellWidth(iconStyle.cellWidth.get(this));
		grid.setPadding(iconStyle.cellPadding.get(this));
		grid.setDirection(direction.get().dir());
		grid.setAdapter(adapter);
		grid.setDrawingCacheEnabled(false);
		grid.setSelection(new PaintDrawable(iconStyle.selectionColor.get().intValue()));
		grid.setOnItemClickListener(new SmartGridView.OnItemClickListener() {
			// Remembers the item picked up by a long press so that onRelease can hand it back.
			private Actionable app=null;
			@Override
			public void onItemClick(View parent, View view, int position, long id,MotionEvent ev) {
				// This local shadows the field, and the field is cleared because a tap carries
				// nothing.
				Actionable app = (Actionable) adapter.getItem(position);
				app.activate(ActionGridBlock.this.getContext(),app.getDefaultVerb(),ActionGridBlock.this);
				this.app=null;
			}

			@Override
			public void onItemLongPress(SmartGridView smartGridView, View view,
					int position, long id,MotionEvent ev) {
				if(!ActionGridBlock.this.locked.get()){
					ActionGridBlock.this.cancelLongPress();
					app=null;
					DragManager dm = ActionGridBlock.this.getDragManager();
					if (dm != null) {
						app = (Actionable) adapter.getItem(position);
						if (items.contains(app)) {
							if(ActionGridBlock.this.pickupCopy)
								app=(Actionable) app.pickupCopy(ActionGridBlock.this);
							else
								app.pickupSelf(ActionGridBlock.this,dm);
							
							int i=(int)ev.getX();
							int j=(int)ev.getY();
							// The drag manager works in global coordinates, so the touch point is
							// converted first.
							Point p=Util.toGlobal(ActionGridBlock.this,i,j,null);
							// actually remove object
							if(!ActionGridBlock.this.pickupCopy){
								// remove is empty here, so a subclass decides how the item leaves.
								// Rebuilding afterwards keeps the grid in step with the list.
								ActionGridBlock.this.remove(app,p.x,p.y);
								ActionGridBlock.this.reconfigured();
							}
							dm.pickupDrag(app, p.x, p.y);
						}
					}
				}
			}

			@Override
			public void onRelease(MotionEvent ev) {
				DragManager dm=ActionGridBlock.this.getDragManager();
				if(dm!=null){
					// Any drag is cancelled, and an item moved out of the grid is returned via
					// receive at the release point in local coordinates.
					dm.cancelDrag();
					if(app!=null && !ActionGridBlock.this.pickupCopy)
						ActionGridBlock.this.receive(app,(int)ev.getX(),(int)ev.getY());
					
				}
			}
			@Override
			public void onLongPress(SmartGridView aGrid, MotionEvent e) {
					ActionGridBlock.this.longPress(aGrid,e);
			}
		});
		removeAllViews();
		// Replaces the previous grid with the new one inside the shape's frame.
		shape.frame.inline(this, grid);
		// relayout the parent to make allowance for potential view size change
		getSectorLayoutParent().requestLayout();
		getSectorLayoutParent().invalidate();
	}

	public void longPress(SmartGridView aGrid, MotionEvent e){
		// default is do nothing
	}
}
