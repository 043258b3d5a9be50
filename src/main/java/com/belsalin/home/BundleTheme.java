/*
 * Saves and loads all desktops of a MultiDesktopLayout as one stream, plus the theme's own
 * Configurable settings. Every record starts with VERSION_MAGIC and a content type. A single
 * record holds one SectorLayout's data. A bundle holds these settings, a count, and for each
 * desktop a DesktopEnum followed by a nested single record. saveBundle and load write and read
 * this format in the same order. Errors are shown through the application's alertException instead
 * of being thrown.
 */
package com.belsalin.home;

import android.content.Context;

import com.belsalin.home.conf.BundleConf;
import com.belsalin.home.conf.Configurable;
import com.belsalin.home.conf.ConfigurableContainer;
import com.belsalin.preview1.HomeApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Theme Bundle for HomeActivity
 */
public class BundleTheme implements ConfigurableContainer {

  private MultiDesktopLayout desktops;

  private Map<String, Configurable> conf = new HashMap<String, Configurable>();

  public final BundleConf info = new BundleConf(this, "info");

  private Context context;

  private HomeApplication app;

  public BundleTheme(Context context, MultiDesktopLayout desktops)
  {
    this.context = context;
    this.desktops = desktops;
    this.app = HomeApplication.get(context);
  }

  @Override
  public Block getBlock()
  {
    // Returns null because the theme belongs to no block.
    return null;
  }

  public Context getContext()
  {
    return context;
  }

  @Override
  public void put(Configurable c)
  {
    conf.put(c.getKey(), c);
  }

  @Override
  public void reconfigured()
  {
  }

  public void read(ObjectInputStream is) throws IOException, ClassNotFoundException
  {
    Configurable.readConfigurables(conf, is);
  }

  public void write(ObjectOutputStream os) throws IOException
  {
    Configurable.writeConfigurables(conf, os);
  }

  public void load(ObjectInputStream ois)
  {
    // With a null layout, the top record must be a bundle. A single record would call read on
    // null, and that failure is reported like any other.
    load(null, ois);
  }

  public void load(SectorLayout layout, ObjectInputStream ois)
  {
    try {
      int magic = ois.readInt();
      if (magic != LayoutFileModel.VERSION_MAGIC)
        throw new IOException("Invalid Version Magic");
      int contentType = ois.readInt();
      switch (contentType) {
      case LayoutFileModel.CONTENT_SINGLE:
        // a single saved layout
        layout.read(ois);
        break;
      case LayoutFileModel.CONTENT_BUNDLE:
        // a bundle of layouts, one per desktop
        read(ois);
        // Each entry calls load again with the desktop named just before it, so the nested record
        // carries its own magic and type.
        int count = ois.readInt();
        Slog.i("HomeActivity.load", "Loading bundle of " + count);
        for (int i = 0; i < count; i++) {
          DesktopEnum d = (DesktopEnum) ois.readObject();
          SectorLayout thisLayout = desktops.getIntendedDesktop(d);
          load(thisLayout, ois);
        }
        break;
      }
      // An unknown content type reads nothing further and only refreshes the layout.
      if (layout != null) {
        layout.invalidate();
        layout.requestLayout();
      }
    }
    catch (Throwable t) {
      app.alertException(context, "Couldn't Open", t);
    }

  }

  public void saveBundle(ObjectOutputStream oos)
  {
    try {
      oos.writeInt(LayoutFileModel.VERSION_MAGIC);
      oos.writeInt(LayoutFileModel.CONTENT_BUNDLE);
      write(oos);
      {
        // Writes every DesktopEnum value in declaration order, so the count always equals
        // values().length.
        oos.writeInt(DesktopEnum.values().length);
        for (DesktopEnum d : DesktopEnum.values()) {
          SectorLayout s = desktops.getIntendedDesktop(d);
          oos.writeObject(d);
          save(oos, s);
        }
      }
    }
    catch (Throwable e) {
      app.alertException(context, "Couldn't Save", e);
    }
  }

  public void save(ObjectOutputStream oos, SectorLayout s) throws IOException
  {
      // Unlike saveBundle, this method lets errors propagate to the caller.
      oos.writeInt(LayoutFileModel.VERSION_MAGIC);
      oos.writeInt(LayoutFileModel.CONTENT_SINGLE);
      s.write(oos);
  }

}
