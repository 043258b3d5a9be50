/*
 * Provides a launcher grid block whose items are draggable actions, kept in a named tray that is
 * stored and loaded through TrayManager. Every drop or removal changes trayContent, writes the
 * tray, rebuilds this block, and then asks other trays with the same name on every desktop to
 * rebuild. Springboard items in the tray stand for other blocks. Only the block recorded in
 * activeSpringboard is shown, and the others are hidden while the layout is not in edit mode. A
 * long press records its position. The context menu then launches picker activities whose results
 * are added through receive.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.CachedBitmapDrawable;
import com.belsalin.home.IntentFinishedHandler;
import com.belsalin.home.MultiDesktopLayout;
import com.belsalin.home.SectorLayout;
import com.belsalin.home.Slog;
import com.belsalin.home.SmartGridView;
import com.belsalin.home.conf.BlockPointerConf;
import com.belsalin.home.conf.Configurable;
import com.belsalin.home.conf.TextConf;
import com.belsalin.home.conf.TrayValuesConf;
import com.belsalin.home.drag.Actionable;
import com.belsalin.home.drag.ApplicationAction;
import com.belsalin.home.drag.Draggable;
import com.belsalin.home.drag.SpringboardAction;
import com.belsalin.home.drag.SpringboardManager;
import com.belsalin.home.res.AppIconResource;
import com.belsalin.home.res.TrayManager;
import com.belsalin.preview1.AddApplicationShortcutActivity;
import com.belsalin.preview1.AddBlockShortcutActivity;
import com.belsalin.preview1.AddShortcutActivity;
import com.belsalin.preview1.HomeApplication;
import com.belsalin.preview1.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class TrayBlock extends ActionGridBlock implements View.OnCreateContextMenuListener, SpringboardManager
{
	private static final String LK = "TB";
	
	public static final class Type extends BlockType
	{

		public Type()
		{
			super("TrayBlock");
		}

		@Override
		public Block create(Context ctx)
		{
			TrayBlock o = new TrayBlock(ctx);
			// The default name is set only for new blocks. createStreamed leaves it to the
			// streamed configuration that is read afterward.
			TrayBlock ret = (TrayBlock)init(o);
			ret.trayName.set("default");
			return ret;
		}

		@Override
		public Block createStreamed(Context ctx)
		{
			return init(new TrayBlock(ctx));
		}

		@Override
		public Drawable getIcon(Context ctx)
		{
			return ctx.getResources().getDrawable(R.drawable.programs);
		}
	}
	/**
	 * A snapshot copy of trayContent taken in reconfigured. This copy, not the live configuration
	 * list, is what getDraggables hands to the grid.
	 */
	List<Draggable> apps = new ArrayList<Draggable>();

	public final TextConf trayName = new TextConf(this, "trayName");
	
	public final TrayValuesConf trayContent = new TrayValuesConf(this, "trayContent");
	
	public final BlockPointerConf activeSpringboard = new BlockPointerConf(this, "activeSpringboard");
	
	public TrayBlock(Context ctx)
	{
		super(ctx);
		trayName.set("default");
		setPickupCopy(false);
		locked.set(false);
		activeSpringboard.setEmbedMode(Configurable.EmbedMode.HIDDEN);
		
	}

	@Override
	public void reconfigured()
	{
		super.reconfigured();
		
		if (locked.get() == true)
		{
			setOnCreateContextMenuListener(null);
			setLongClickable(false);
		}
		else
		{
			setOnCreateContextMenuListener(this);
		}
		
		// The tray is re-read only when it has never been loaded or its name has changed. A plain
		// reconfiguration keeps the in-memory content.
		if (loadedTrayName == null || (!loadedTrayName.equals(trayName.get()))) {
			// if the tray name changes it's not a simple merge
			readTray();
		}
		
		trayContent.removeInvalid(getContext());
		apps = new ArrayList<Draggable>(trayContent.get());
		
		Block active = activeSpringboard.get();
		// In edit mode every block keeps its current visibility. Outside edit mode, each
		// springboard target is shown only if it is the active one.
		if (!getSectorLayoutParent().isEditLayoutMode()) {
			for (Draggable d : trayContent.get()) {
				if (d instanceof SpringboardAction) {
					SpringboardAction sa = (SpringboardAction)d;
					Block b = sa.getBlock(getContext());
					if (b == active) {
						b.setVisibility(View.VISIBLE);
					} else {
						b.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
	
	
	@Override
	public boolean canReceive(Draggable object, int x, int y)
	{
		if (locked.get())
			return false;
		return object instanceof Actionable;
	}

	/**
	 * The drop coordinates are not used, so a received item is always appended to the end of the
	 * tray.
	 */
	@Override
	public void receive(Draggable object, int x, int y)
	{
		Slog.d(LK,"Receiving");
		object.attach(this);
		trayContent.get().add(object);
		writeTray();
		reconfigured();
		reconfigurePeers();
	}

	@Override
	public void remove(Draggable object, int x, int y)
	{
		Slog.d(LK,"removing");
		
		// A springboard target may currently be hidden. It is made visible before its action
		// leaves the tray so it does not stay invisible with nothing to reveal it.
		if (object instanceof SpringboardAction) {
			Block b = ((SpringboardAction)object).getBlock(getContext());
			b.setVisibility(View.VISIBLE);
		}
		object.remove(this);
		trayContent.get().remove(object);
		writeTray();
		reconfigured();
		reconfigurePeers();
	}
	
	/**
	 * Walks every SectorLayout child of the enclosing MultiDesktopLayout and calls reconfigured
	 * and invalidate on each other tray with an equal name. If the parent is not a
	 * MultiDesktopLayout, nothing happens.
	 */
	protected void reconfigurePeers() {
		final String tn = trayName.get();
		
		// reconfigure the other trays with the same name on every desktop
		SectorLayout sl = getSectorLayoutParent();
		if (sl != null) {
			ViewParent vp = sl.getParent();
			if (vp instanceof MultiDesktopLayout) {
				MultiDesktopLayout mdl = (MultiDesktopLayout)vp;
				for (int i=0;i<mdl.getChildCount();i++) {
					View v = mdl.getChildAt(i);
					if (v instanceof SectorLayout) {
						sl = (SectorLayout)v;
						List<Block> b = sl.getBlocks();
						for (Block block : b) {
							if (block instanceof TrayBlock && block != this) {
								TrayBlock tb = (TrayBlock)block;
								if (tb.trayName.get().equals(tn)) {
									tb.reconfigured();
									tb.invalidate();
								}
							}
						}
					}
				}
				return;
			}
		}
	}

	@Override
	public List<Draggable> getDraggables()
	{
		Slog.d(LK,"getDraggables");
		return apps;
	}

	@Override
	public void read(ObjectInputStream is) throws IOException,
			ClassNotFoundException
	{
		super.read(is);
		readTray();
	}
	
	/**
	 * A null item throws an unchecked exception, which escapes this method because only
	 * IOException is caught. A storage failure is reported to the user through the application's
	 * alert instead of being thrown.
	 */
	public void writeTray() {
		Slog.d(LK,"Writing");
		TrayManager tm = TrayManager.instance(getContext());
		try
		{
			for (Draggable item : trayContent.get()) {
				if (item == null) throw new UnsupportedOperationException("Attempted to write null tray item");
			}
			tm.write(trayName.get(), trayContent.get());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			HomeApplication.get(getContext()).alertException(getContext(), "Couldn't save tray", e);
		}
		
	}
	
	private String loadedTrayName = null;
	
	/**
	 * When the loaded name is unchanged, stored items are merged into the current content. When
	 * the name has changed, the stored list replaces the content instead. A missing file keeps the
	 * content in merge mode and empties it in replace mode. An unknown class or an I/O error
	 * always empties the tray. Whatever the outcome, the result is then written back.
	 */
	public void readTray() {
		Slog.d(LK,"Reading");
		
		TrayManager tm = TrayManager.instance(getContext());
		boolean merge = true;
		
		try
		{
			if (loadedTrayName != null && !loadedTrayName.equals(trayName.get())) {
				// if the tray name changes when we re-load, we need to replace rather than merge
				Slog.d(LK,"merge=false");
				merge=false;
			}
			List<Draggable> td = tm.read(trayName.get());
			// This is updated only after a successful read. On any exception, loadedTrayName keeps
			// its old value, so the next reconfigured call tries the read again.
			loadedTrayName = trayName.get();
			if (merge) {
				trayContent.merge(td);
			} else {
				trayContent.set(td);
			}
			
		} catch (FileNotFoundException e) {
			Slog.d(LK,"file not found");
			if (!merge) {
				// if it's not a merge, then we should take the FNF as an indicator that the tray should be empty
				Slog.d(LK,"setting to empty tray since merge is false and file not found");
				trayContent.set(new ArrayList<Draggable>());
			}
		} catch (ClassNotFoundException e)
		{
			Slog.e(LK, "setting to empty tray since class not found while loading",e);
			trayContent.set(new ArrayList<Draggable>());
		} catch (IOException e)
		{
			Slog.e(LK, "setting to empty tray since ioexception while loading",e);
			trayContent.set(new ArrayList<Draggable>());
		}
		writeTray();
	}

	/**
	 * Set by longPress and read later by the menu result handlers for drop coordinates, which
	 * receive then ignores.
	 */
	private MotionEvent contextPress = null;

	@Override
	public void longPress(SmartGridView smartGridView, MotionEvent ev)
	{
		contextPress = ev;
	}

	/**
	 * A bitmap in the shortcut intent takes precedence. Otherwise an icon resource is resolved to
	 * an icon URI. If that lookup fails, the action is created with a null icon URI and only a
	 * warning is logged.
	 */
	public void addShortcut(Intent data, int x, int y)
	{
		Intent intent = (Intent) data
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Bitmap bitmap = (Bitmap) data
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		CachedBitmapDrawable icon = null;
		String iconUri = null;
		if (bitmap != null)
		{
			icon = new CachedBitmapDrawable(bitmap);
		}
		else
		{
			Parcelable extra = data
					.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null
					&& extra instanceof Intent.ShortcutIconResource)
			{
				try
				{
					final Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
					final PackageManager packageManager = getContext().getPackageManager();
					Resources resources = packageManager
							.getResourcesForApplication(iconResource.packageName);
					// A null type and package make getIdentifier expect a fully qualified
					// "package:type/name" string, which is the form that ShortcutIconResource
					// carries.
					final int id = resources.getIdentifier(
							iconResource.resourceName, null, null);
					iconUri = AppIconResource.getUri(iconResource.packageName, id);
				}
				catch (Exception e)
				{
					Slog.w("TrayBlock.addShortcut", "Could not load shortcut icon: "
							+ extra);
				}
			}
		}
		ApplicationAction act = new ApplicationAction();
		if (icon != null)
			act.setHardIcon(icon);
		else
			act.setIconResourceUri(iconUri);
		act.setTitle(name);
		act.setIntent(intent);
		receive(act, x, y);
	}

	public static final int MENU_ADD_SHORTCUT = 1;

	public static final int MENU_ADD_APPLICATION = 2;
	
	public static final int MENU_ADD_SPRINGBOARD = 3;
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle("Add To Tray:"+trayName.get());
		MenuItem m = menu.add(0, MENU_ADD_SHORTCUT, 0, "Shortcut...");
		m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				Intent i = new Intent(getContext(), AddShortcutActivity.class);
				launch(i, new IntentFinishedHandler()
				{

					@Override
					public void onActivityResult(int requestCode,
							int resultCode, Intent data)
					{
						if (data != null)
						{
							addShortcut(data, (int) contextPress.getX(),
									(int) contextPress.getY());
						}
					}
				});
				return true;

			}

		});
		m = menu.add(0, MENU_ADD_APPLICATION, 0, "Application...");
		m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{

			public boolean onMenuItemClick(MenuItem item)
			{
				Intent i = new Intent(getContext(),
						AddApplicationShortcutActivity.class);
				launch(i, new IntentFinishedHandler()
				{

					public void onActivityResult(int requestCode,
							int resultCode, Intent data)
					{
						if (data != null)
						{
							Actionable ac = (Actionable) data.getExtras().getSerializable(
									AddApplicationShortcutActivity.EX_ACTIONABLE);
							receive(ac, (int) contextPress.getX(),
									(int) contextPress.getY());
						}
					}
				});
				return true;

			}

		});
		m = menu.add(0, MENU_ADD_SPRINGBOARD, 0, "Springboard...");
		m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				Intent i = new Intent(getContext(),
						AddBlockShortcutActivity.class);
				
				// The picker's candidate list is the layout's blocks minus this tray and minus any
				// block already reachable from one of its springboards. The list is handed over
				// through HomeApplication before the activity starts.
				SectorLayout sl = getSectorLayoutParent();
				List<Block> blocks = sl.getBlocks();
				blocks.remove(TrayBlock.this);
				for (Draggable d : trayContent.get()) {
					if (d instanceof SpringboardAction) {
						SpringboardAction sa = (SpringboardAction)d;
						Block b = sa.getBlock(getContext());
						
						if (b!= null) {
							blocks.remove(b);
						}
					}
				}
				
				HomeApplication.get(getContext()).setBlockList(blocks);
				
				launch(i, new IntentFinishedHandler()
				{

					@Override
					public void onActivityResult(int requestCode,
							int resultCode, Intent data)
					{
						if (data != null)
						{
							SpringboardAction ac = (SpringboardAction) data.getExtras().getSerializable(
									AddBlockShortcutActivity.EX_ACTIONABLE);
							// This refuses a springboard pointing at this tray itself, which would
							// let the tray hide itself.
							if (ac.getBlock(getContext()) != TrayBlock.this) {
								receive(ac, (int) contextPress.getX(),
										(int) contextPress.getY());
							} else {
								Slog.d(LK, "Not adding self to springboard");
							}
						}
					}
				});
				return true;
			}
			
		});

	}

	/**
	 * Returns the first springboard item whose target is the same block instance, or null if there
	 * is none.
	 */
	public SpringboardAction getSpringboardFor(Block block) {
		for (Draggable d : trayContent.get()) {
			if (d instanceof SpringboardAction) {
				SpringboardAction sa = (SpringboardAction)d;
				if (sa.getBlock(getContext()) == block) {
					return sa;
				}
			}
		}
		return null;
	}
	
	@Override
	public void activateSpringboard(Block block) {
		Block previous = activeSpringboard.get();
		if (previous != block) {
			if (previous != null) {
				SpringboardAction sa = getSpringboardFor(previous);
				if (sa != null) {
					sa.setState(false);
				}
				previous.setVisibility(View.INVISIBLE);
				getSectorLayoutParent().invalidate();
			}
			
			activeSpringboard.set(block);
			
			if (block != null) {
				SpringboardAction sa = getSpringboardFor(block);
				if (sa != null) {
					
					sa.setState(true);
					Rect fromRect = getRect(sa, null);
					// getRect gives the cell's rectangle in this grid's coordinates. Offsetting it
					// by this block's left and top moves it into the parent layout's coordinates,
					// which animateVisible uses.
					fromRect.offset(getLeft(), getTop());
					getSectorLayoutParent().animateVisible(block, fromRect);
				} else {
					block.setVisibility(View.VISIBLE);
					block.invalidate();
				}
			} 
		}
	}

	@Override
	public Block getActivatedSpringboard() {
		return activeSpringboard.get();
	}
	
	@Override
	public String getName() {
		// For a tray named "default", this gives the base name followed by ":default", so trays
		// with different names can be told apart.
		return super.getName()+":"+trayName.get();
	}

}
