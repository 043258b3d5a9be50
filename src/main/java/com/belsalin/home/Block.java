/*
 * Abstract block hosted inside a SectorLayout: a SoftViewGroup whose settings (location, title,
 * id, visibility and layer) are Configurable objects kept in a map by key. On layout, every child
 * fills the whole block. read and write stream all the settings and keep location in step with the
 * view. reconfigured passes changes to the settings, re-sorts the parent's draw order and redraws.
 * Many methods cast getParent() to SectorLayout, so they work only while the block is attached to
 * one.
 */
package com.belsalin.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belsalin.SoftViewGroup;
import com.belsalin.home.conf.BlockLocationConf;
import com.belsalin.home.conf.BooleanConf;
import com.belsalin.home.conf.Configurable;
import com.belsalin.home.conf.ConfigurableContainer;
import com.belsalin.home.conf.RangedIntegerConf;
import com.belsalin.home.conf.TextConf;
import com.belsalin.home.drag.DragManager;
import com.belsalin.home.res.BlockManager;
import com.belsalin.preview1.HomeApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class Block extends SoftViewGroup implements ConfigurableContainer {

  public static final int LAYER_MIN = 1;
  public static final int LAYER_MAX = 10;
  public static final String KEY_LAYER = "layer";

  private BlockType blockType;

  /**
   * Initialized ahead of the Conf fields below, because field initializers run in declaration
   * order and those fields are built with this container. Keys are unique, and put with an
   * existing key replaces the entry.
   */
  private Map<String, Configurable> conf = new HashMap<String, Configurable>();

  public final BlockLocationConf location = new BlockLocationConf(this, "location");

  public final TextConf title = new TextConf(this, "title");

  public final RangedIntegerConf id = new RangedIntegerConf(this, "id", 0, Integer.MAX_VALUE);

  public final BooleanConf visible = new BooleanConf(this, "visible");

  private String name;

  private DragManager dragManager = null;

  private View configureView = null;

  /**
   * Built with the range LAYER_MIN to LAYER_MAX. Blocks made through BlockType.init start at
   * LAYER_MAX.
   */
  private RangedIntegerConf layer = new RangedIntegerConf(this, KEY_LAYER, LAYER_MIN, LAYER_MAX);

  public Block(Context context)
  {
    super(context);
    name = "Unnamed";
    init();
  }

  public Block(Context context, AttributeSet ats)
  {
    super(context, ats);
    name = "Unnamed";
    init();
  }

  public boolean isHighlighted()
  {
    SectorLayout sl = getSectorLayoutParent();
    return (sl.getHighlightedBlock() == this);
  }

  public int getId()
  {
    return id.get();
  }

  /**
   * The hash follows the id, so the id should not change while the block sits in a hashed
   * collection.
   */
  @Override
  public int hashCode()
  {
    return id.get();
  }

  public void init()
  {
    setFocusable(true);
    ColorDrawable cd = new ColorDrawable();
    cd.setAlpha(0);
    setBackgroundDrawable(cd);

    id.setEmbedMode(Configurable.EmbedMode.HIDDEN);
    visible.set(true);
    visible.setEmbedMode(Configurable.EmbedMode.HIDDEN);
  }

  public SectorLayout getSectorLayoutParent()
  {
    // Throws ClassCastException when the parent is another kind of ViewGroup, and the callers
    // below fail when there is no parent.
    return (SectorLayout) getParent();
  }

  public boolean isConfigureMode()
  {
    return getSectorLayoutParent().isEditLayoutMode();
  }

  public void drawConfigureControls(Canvas canvas)
  {
    Paint bg = new Paint();
    bg.setStyle(Paint.Style.STROKE);
    bg.setColor(0xFFFFFFFF);

    // The parent's active child gets a 2-pixel red border; other blocks use white at the paint's
    // default width.
    if (isActiveChild()) {
      bg.setStrokeWidth(2f);
      bg.setColor(0xFFFF0000);
    }
    canvas.drawRect(getLocation(), bg);
    // The name is drawn with the same stroke paint, 2 px right of and 10 px below the border's
    // top-left corner.
    canvas.drawText(getName(), 0, getName().length(), getLocation().left + 2, getLocation().top
        + 10, bg);
  }

  private boolean isActiveChild()
  {
    return getSectorLayoutParent().getActiveChild() == this;
  }

  public Rect getLocation()
  {
    Rect rect = new Rect();
    // Example: for a 100x50 view, the drawing rect 0,0,100,50 becomes 0,0,99,49 after the two
    // trims.
    getDrawingRect(rect);
    // shrink the right and bottom by one so the stroked border stays inside the view
    rect.right--;
    rect.bottom--;

    return rect;
  }

  public DragManager getDragManager()
  {
    return dragManager;
  }
  public void setDragManager(DragManager dragManager)
  {
    this.dragManager = dragManager;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Calls location.readBlock on every layout pass, the same step write() takes before saving.
    location.readBlock();

    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        {
          // Each child that is not GONE gets the full block area at local 0,0. For l=10, r=110,
          // t=0, b=60 that is 0,0,100,60.
          int cl = 0;
          int ct = 0;
          int cr = (r - l);
          int cb = (b - t);
          try {
            child.layout(cl, ct, cr, cb);
          }
          catch (Throwable te) {
            // Prints the error and its cause, then rethrows it wrapped so the layout pass still
            // fails.
            te.printStackTrace();
            if (te.getCause() != null) {
              te.getCause().printStackTrace();
            }

            throw new RuntimeException(te);
          }
        }

      }
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    int count = getChildCount();
    long drawingTime = getDrawingTime();
    for (int i = 0; i < count; i++) {
      // Order comes from getChildDrawingOrder. Only VISIBLE children are drawn, so INVISIBLE and
      // GONE children are both skipped.
      View child = getChildAt(getChildDrawingOrder(count, i));
      if (child.getVisibility() == VISIBLE)
        drawChild(canvas, child, drawingTime);

    }
  }

  @Override
  public void put(Configurable c)
  {
    conf.put(c.getKey(), c);
  }

  public void read(ObjectInputStream is) throws IOException, ClassNotFoundException
  {
    Configurable.readConfigurables(conf, is);

    // The loaded id goes to BlockManager.ensureNextAbove. location.writeBlock runs only after all
    // settings are read, so it works with the loaded location.
    BlockManager.ensureNextAbove(getId());

    location.writeBlock();
  }

  public void write(ObjectOutputStream os) throws IOException
  {
    // Calls readBlock before saving, the counterpart of the writeBlock call in read().
    location.readBlock();

    Configurable.writeConfigurables(conf, os);
  }

  public void createConfigureView(Context context, ActivityLauncher launcher,
      View.OnClickListener onClose)
  {
    // The view is built from every setting in conf. closeConfigureView only drops the reference.
    configureView = Configurable.createConfigureView(context, launcher, onClose, this, conf);
  }

  public View getConfigureView()
  {
    return configureView;
  }

  public void closeConfigureView()
  {
    configureView = null;
  }

  @Override
  public Block getBlock()
  {
    return this;
  }

  @Override
  public void reconfigured()
  {
    // Order matters: the settings react first, then the parent re-sorts by layer, then the block
    // and any open configure view redraw.
    Configurable.dispatchReconfigured(conf);

    // re-sort the parent's drawing by layer
    getSectorLayoutParent().rebuildDrawOrder();

    invalidate();
    if (configureView != null && configureView.getVisibility() == View.VISIBLE) {
      configureView.invalidate();
    }

  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Runs reconfigured here because it needs the SectorLayout parent, which exists only once the
    // block is attached.
    reconfigured();
  }

  public int getLayer()
  {
    return layer.get();
  }

  public void setLayer(int layer)
  {
    this.layer.set(layer);
  }

  public void layerUp()
  {
    layer.up();
  }

  public void layerDown()
  {
    layer.down();
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs)
  {
    // Children use MarginLayoutParams. checkLayoutParams rejects any other kind, and the default
    // params fill the parent in both directions.
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams()
  {
    return new MarginLayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT);
  }

  @Override
  protected LayoutParams generateLayoutParams(LayoutParams p)
  {
    return new MarginLayoutParams(p);
  }

  @Override
  protected boolean checkLayoutParams(LayoutParams p)
  {
    return p instanceof MarginLayoutParams;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Measures the block first, then measures every child with the block's own specs.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  public BlockType getBlockType()
  {
    return blockType;
  }

  public void setBlockType(BlockType blockType)
  {
    this.blockType = blockType;
  }

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  public void launch(Intent i)
  {
    HomeApplication.get(getContext()).getLauncher().launch(i);
  }

  public void launch(Intent i, IntentFinishedHandler ifh)
  {
    HomeApplication.get(getContext()).getLauncher().launch(i, ifh);
  }

  public void onTimer()
  {
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
  }

}
