/*
 * Describes a kind of block: a key, a display name and a description, plus a factory. init gives
 * each new block default layout params, the top layer, the type's name and title, and a fresh id
 * from BlockManager.
 */
package com.belsalin.home;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.belsalin.home.res.BlockManager;
import com.belsalin.preview1.R;

public abstract class BlockType {

  private String key;

  private String name;

  private String description;

  public Drawable getIcon(Context context)
  {
    // Every type shares the home48 icon unless a subclass overrides this.
    return context.getResources().getDrawable(R.drawable.home48);
  }

  public abstract Block create(Context context);

  public Block createStreamed(Context context)
  {
    // Streamed creation defaults to a plain create.
    return create(context);
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public BlockType(String key)
  {
    this(key, key);
  }

  public BlockType(String key, String name)
  {
    this.key = key;
    this.name = name;
    // The description is built once here, so a later setName leaves it unchanged.
    this.description = "Create a " + name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  @Override
  public String toString()
  {
    return name;
  }

  public Block init(Block block)
  {
    SectorLayout.LayoutParams lp = new SectorLayout.LayoutParams(0, 0, 6, 6);
    block.setLayoutParams(lp);
    // New blocks start on the top layer, LAYER_MAX.
    block.setLayer(Block.LAYER_MAX);
    block.setName(name);
    block.setBlockType(this);
    block.title.set(name);
    block.id.set(BlockManager.nextId());

    return block;
  }

}
