/*
 * Runs the launcher's home screen: it inflates a multi-desktop view, keeps `layout` pointing at
 * the sector layout of the current desktop, and sends menu, key and block actions to that layout.
 * Theme bundles are read as object streams from LayoutFileModel into BundleTheme, and every
 * desktop is then reconfigured. The active bundle is written back after loads, when edit mode is
 * left, and on destroy. Startup order matters: receivers are registered, the view is inflated,
 * assets and apps are loaded, preferences are applied, the default theme is loaded once, and then
 * the active bundle is read. Most LayoutFileModel access is wrapped in an open()/close() pair.
 */
package com.belsalin.preview1;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.belsalin.SoftViewGroup;
import com.belsalin.home.BaseHomeActivity;
import com.belsalin.home.Block;
import com.belsalin.home.BundleTheme;
import com.belsalin.home.DesktopEnum;
import com.belsalin.home.DesktopSwitchListener;
import com.belsalin.home.IntentFinishedHandler;
import com.belsalin.home.KeyDetector;
import com.belsalin.home.LayoutFileModel;
import com.belsalin.home.MultiDesktopLayout;
import com.belsalin.home.Saver;
import com.belsalin.home.SectorLayout;
import com.belsalin.home.Slog;
import com.belsalin.home.Util;
import com.belsalin.home.res.BlockManager;
import com.belsalin.home.res.CacheableManager;
import com.belsalin.home.res.ResourceWatcherListener;
import com.belsalin.home.res.WallpaperManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Sweeter Home's facade-like main activity.
 * 
 * This will load the multi-desktop layout, and then delegate calls to
 * the current desktop where necessary
 * 
 */
public class HomeActivity extends BaseHomeActivity implements DesktopSwitchListener {
	/**
	 * Counts onCreate calls across all instances in the process; the count is only written to the
	 * log.
	 */
	private static int count = 0;
	/**
	 * Log tag passed to every Slog call in this class.
	 */
	public static final String LK = "HA";

	/**
	 * Name of the private preferences file. It holds only the one-time default-theme marker and is
	 * separate from the default preferences used in applyPreferences.
	 */
	public static final String PREF_NAME = "com.belsalin.prefs";
	/**
	 * loadDefaultIfNeeded checks only whether this key exists, not its value, so the built-in
	 * theme is loaded at most once per install.
	 */
	public static final String PREF_DEFAULT_LOADED = "com.belsalin.default_loaded";

	/**
	 * Consecutive ids starting at Menu.FIRST; onOptionsItemSelected switches on these values.
	 */
	public static final int MENU_SETUP = Menu.FIRST;
	public static final int MENU_CONFIGURE = Menu.FIRST + 1;
	public static final int MENU_LEVEL_UP = Menu.FIRST + 2;
	public static final int MENU_LEVEL_DOWN = Menu.FIRST + 3;
	public static final int MENU_DELETE = Menu.FIRST + 4;
	public static final int MENU_NEW = Menu.FIRST + 5;
	public static final int MENU_EXPLORER = Menu.FIRST + 6;
	public static final int MENU_SYSTEMSETTINGS = Menu.FIRST + 7;
	public static final int MENU_REFRESH = Menu.FIRST + 8;
	public static final int MENU_SAVE = Menu.FIRST + 9;
	public static final int MENU_SAVEAS = Menu.FIRST + 10;
	public static final int MENU_OPEN = Menu.FIRST + 11;
	public static final int MENU_COPY = Menu.FIRST + 12;
	public static final int MENU_PASTE = Menu.FIRST + 13;
	public static final int MENU_WALLPAPER = Menu.FIRST + 14;
	public static final int MENU_CLEAR = Menu.FIRST + 15;
	public static final int MENU_COPYALL = Menu.FIRST + 16;
	public static final int MENU_PREFERENCES = Menu.FIRST + 17;
	public static final int MENU_REPORTBUG = Menu.FIRST + 18;

	/**
	 * Both receivers are created with the activity, registered in unsafeOnCreate and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver applicationsReceiver = new ApplicationsIntentReceiver();
	private BroadcastReceiver wallpaperReceiver = new WallpaperIntentReceiver();

	/**
	 * Parent view of all desktops; it reports switches back through requestSwitch.
	 */
	private MultiDesktopLayout desktops;
	/**
	 * Current desktop position; switchDesktop updates it together with `layout`.
	 */
	private DesktopEnum desktop = DesktopEnum.CENTER;
	/**
	 * Target of nearly every edit, menu and key action, so it must be kept in step with the
	 * desktop that is showing.
	 */
	private SectorLayout layout; // correct layout as delegate
	private SharedPreferences prefs;
	private BundleTheme bundleTheme;

	/**
	 * Receives every key except back; when it reports a hit, debug mode is toggled.
	 */
	private final KeyDetector kd = new KeyDetector();

	// tied to this activity
	private LayoutFileModel lama;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The whole real setup runs inside one catch of Throwable, so any startup failure is
		// passed to fatalException instead of crashing the launcher.
		Throwable caught = null;
		try {
			// Method tracing started here is stopped the first time onPrepareOptionsMenu runs.
			if (HomeApplication.profileStartup) {
				Debug.startMethodTracing();
			}
			Slog.d(LK, "Enter");
			unsafeOnCreate(savedInstanceState);
			Slog.d(LK, "Exit");
		} catch (Throwable t) {
			caught = t;
		}
		if (caught != null) {
			fatalException(caught);
		}
	}

	@Override
	protected void onDestroy() {
		// The active bundle is saved before super.onDestroy and before the app shuts down, so the
		// current theme survives the restart.
		Slog.d(LK, "enter");
		saveActiveBundle();
		super.onDestroy();

		app.shutdown();
		unregisterReceiver(applicationsReceiver);
		unregisterReceiver(wallpaperReceiver);
		Slog.d(LK, "exit");
	}

	/*
	 * 崩溃时的反馈机制：弹出对话框说明情况，并打开系统设置，可选择反馈Bug
	 */
	public void fatalException(final Throwable caught) {
		// Both buttons open system settings, and "Report Bug" also passes the throwable to
		// Util.reportBug. If building or showing the dialog itself throws, settings are opened
		// directly.
		try {
			Slog.e(LK, "got throwable", caught);
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Fatal Error -- Fallback 1: " + caught.getClass().getName());
			ab.setMessage("Sweeter Home experienced a serious problem.  As a precaution, we will open the Settings application, where you can change your home screen handler if needed.  Please report this bug.");
			ab.setCancelable(true);
			ab.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					systemSettings();
				}
			}).setPositiveButton("Report Bug", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					systemSettings();
					Util.reportBug(HomeActivity.this, caught);
				}
			});
			AlertDialog d = ab.create();
			// Dismissing does nothing. Because the dialog is cancelable, backing out of it opens
			// neither settings nor a bug report.
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			d.show();
		} catch (Throwable t) {
			t.printStackTrace();
			systemSettings();
		}
	}

	// 需要对oncreate进行隔离
	private void unsafeOnCreate(Bundle savedInstanceState) {
		// Receivers are registered before the view exists, which is why onResume and the dispatch
		// methods still check `desktops` for null.
		super.onCreate(savedInstanceState);
		Slog.d(LK, "oncreate=" + "Count=" + count);
		count++;
		registerIntentReceivers();

		app.setLauncher(this);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setWallpaperHints();
		setContentView(R.layout.main);

		BlockManager.applyResources(this);

		// BundleTheme is bound to this view, so bundles loaded later apply to all of its desktops.
		desktops = (MultiDesktopLayout) findViewById(R.id.desktops);
		bundleTheme = new BundleTheme(this, desktops);

		// By default, center is the first visible desktop.
		layout = (SectorLayout) findViewById(R.id.center);

		// intended: default to false
		layout.setEditLayoutMode(false);

		// From here on, desktop switches made inside the view call requestSwitch.
		desktops.setDesktopSwitchListener(this);

		// The marker read by loadDefaultIfNeeded is stored in this file, not in the default
		// preferences.
		prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// A failure in loadAssets is only logged, and close() still runs, so startup continues
		// without those assets.
		lama = new LayoutFileModel(this);
		lama.open();
		try {
			lama.loadAssets(this);
		} catch (Throwable t) {
			Slog.e(LK, "Error loading assets:", t);
		} finally {
			lama.close();
		}

		// refreshApps, called next, does nothing when app or its getAlm() is null.
		app.start(this);

		refreshApps();

		// Switch to the intended desktop.
		desktop = DesktopEnum.CENTER;
		// On first run loadDefaultIfNeeded saves the built-in theme as the active bundle, so
		// tryLoadActiveBundle then reads that theme back. On later runs it reads whatever was
		// saved last.
		applyPreferences();
		loadDefaultIfNeeded();
		tryLoadActiveBundle();
	}

	/**
	 * Uses reflection to reach the wallpaper service: ServiceManager.getService("wallpaper"), then
	 * IWallpaperService$Stub.asInterface, then setDimensionHints(640, 480) on the result. Any
	 * missing class or method ends up in the catch, is logged and is otherwise ignored.
	 */
	private void setWallpaperHints() {
		// TODO: figure out what this hint garbage is.
		try {
			Class k = Class.forName("android.os.ServiceManager");
			Method m = k.getMethod("getService", String.class);
			Object result = m.invoke(null, "wallpaper");
			k = Class.forName("android.app.IWallpaperService$Stub");
			m = k.getMethod("asInterface", IBinder.class);
			Object result1 = m.invoke(null, result);
			k = result1.getClass();
			k.getMethods();
			m = k.getMethod("setDimensionHints", int.class, int.class);
			m.invoke(result1, 640, 480);
		} catch (Throwable e) {
			Slog.e(LK, "设置屏幕提示错误", e);
		}
	}

	/**
	 * Reads two flags from the default preferences (edge arrows default false, cross wallpaper
	 * default true) and writes them back so both keys always exist. For example, a fresh install
	 * commits false and true. The values are then pushed to the desktops, and the final invalidate
	 * is what redraws the wallpaper.
	 */
	public void applyPreferences() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean edgeArrows = prefs.getBoolean(getResources().getString(R.string.prefEdgeArrows), false);
		final boolean crosswall = prefs.getBoolean(getResources().getString(R.string.prefCrossWallpaper), true);
		final SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(getResources().getString(R.string.prefEdgeArrows), edgeArrows);
		e.putBoolean(getResources().getString(R.string.prefCrossWallpaper), crosswall);
		e.commit();
		desktops.setEnableEdgeArrows(edgeArrows);
		desktops.setCrossWallpaper(crosswall);
		// note: needs to redraw to update wallpaper
		desktops.invalidate();
	}

	/**
	 * Looks up the built-in layout named "help" and uses the id of its first row; -1 means no such
	 * row, and then the marker is not set, so the lookup repeats on the next start. If load fails,
	 * the method also returns before setting the marker.
	 */
	public void loadDefaultIfNeeded() {
		lama.open();
		try {
			if (!prefs.contains(PREF_DEFAULT_LOADED)) {
				long defaultLID = -1;
				Cursor c = lama.get("help", LayoutFileModel.TYPE_BUILTIN);
				try {
					if (c.moveToPosition(0))
						defaultLID = c.getLong(LayoutFileModel.COL_ID);
				} finally {
					c.close();
				}
				if (defaultLID != -1) {
					try {
						load(defaultLID);
					} catch (IOException e) {
						app.alertException(this, "Couldn't load default theme", e);
						return;
					}
					saveActiveBundle();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PREF_DEFAULT_LOADED, true);
					editor.commit();
					Toast.makeText(this, "Loaded Initial Theme", Toast.LENGTH_SHORT).show();
				}
			}
		} finally {
			lama.close();
		}

	}

	public void debugToast(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public DesktopEnum getDesktop() {
		return desktop;
	}

	/**
	 * DesktopSwitchListener callback from the desktops view, registered in unsafeOnCreate; it
	 * always passes the current screen orientation.
	 */
	@Override
	public void requestSwitch(final DesktopEnum newDesktop) {
		switchDesktop(newDesktop, getOrientation());
	}

	/*
	 * Keeps the current desktop position and picks the layout for it again.
	 */
	public void switchDesktop(int newOrientation) {
		// Reselects the layout for the desktop position already held.
		switchDesktop(desktop, newOrientation);
	}

	/**
	 * Switch to the desktop enum denoted
	 */
	public void switchDesktop(final DesktopEnum newDesktop, final int newOrientation) {
		// Both fields are replaced together. A null layout from getIntendedDesktop is logged but
		// still stored.
		desktop = newDesktop; // Denotes which position
		layout = desktops.getIntendedDesktop(desktop); // Tries default
														// layout.
		if (layout == null) {
			Slog.e(LK, "Got null sectorlayout!");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation is pushed to the view before `layout` is re-read, so `layout` refers to the
		// view laid out for the new orientation.
		desktops.setOrientation(newConfig.orientation);
		// name is deceiving - we are simply pulling the laid out view.
		layout = desktops.getIntendedDesktop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Slog.d(LK, "onRestoreInstanceState:enter");
		super.onRestoreInstanceState(savedInstanceState);
		Slog.d(LK, "onRestoreInstanceState:exit");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Slog.d(LK, "onSaveInstanceState:enter");
		super.onSaveInstanceState(outState);
		Slog.d(LK, "onSaveInstanceState:exit");
	}

	/**
	 * Load from the database given a row id!
	 */
	public void load(long lid) throws IOException {
		// Opens the model, streams row `lid` into bundleTheme, saves it as the active bundle and
		// reconfigures every desktop. The stream and the model are closed in finally blocks, so an
		// IOException reaches the caller only after both are closed.
		Slog.i(LK, "Loading " + lid);
		lama.open();
		try {
			ObjectInputStream ois = lama.openRead(this, lid);
			try {
				bundleTheme.load(ois);
				saveActiveBundle();
				this.reconfigureAllDesktops();
			} finally {
				ois.close();
			}
			Slog.i(LK, "Loaded " + lid);
			layout.invalidate();
			layout.requestLayout();
		} finally {
			lama.close();
		}
	}

	public void importFromSD(String sdname) throws IOException {
		// Unlike load, this does not open or close lama around the SD read; otherwise it follows
		// the same steps: load, save as active, reconfigure, redraw.
		Slog.i(LK, "Loading from SD: " + sdname);
		ObjectInputStream ois = lama.openSDRead(this, sdname);
		try {
			bundleTheme.load(ois);
			saveActiveBundle();
		} finally {
			ois.close();
		}
		this.reconfigureAllDesktops();
		Slog.i(LK, "Loaded from SD: " + sdname);
		layout.invalidate();
		layout.requestLayout();
	}

	public void exportBundle(final String name) throws IOException {
		// Writes the current bundle to the SD file `name`; the stream is closed even when writing
		// throws.
		ObjectOutputStream oos = lama.openSDWrite(this, name);
		try {
			bundleTheme.saveBundle(oos);
		} finally {
			oos.close();
		}
	}

	/**
	 * Returns true only if opening, loading and reconfiguring all succeed. Any Throwable,
	 * including a missing active bundle on a first run, quietly returns false.
	 */
	public boolean tryLoadActiveBundle() {
		boolean done = false;
		try {
			ObjectInputStream ois = lama.openActiveBundleRead(this);
			try {
				Slog.d(LK, "正在加载活动的包");
				bundleTheme.load(ois);
				this.reconfigureAllDesktops();
				Slog.d(LK, "已加载");
			} finally {
				ois.close();
			}
			done = true;
		} catch (Throwable e) {
		}
		return done;
	}

	/**
	 * Same steps as tryLoadActiveBundle, but a failure is shown through app.alertException instead
	 * of being ignored.
	 */
	public void loadActiveBundle() {
		try {
			ObjectInputStream ois = lama.openActiveBundleRead(this);
			try {
				Slog.d(LK, "Loading active bundle");
				bundleTheme.load(ois);
				this.reconfigureAllDesktops();
				Slog.d(LK, "Loaded");
			} finally {
				ois.close();
			}
		} catch (Throwable e) {
			app.alertException(this, "Couldn't load active theme", e);
		}
	}

	/**
	 * Errors are shown through alertException and never thrown, so callers such as onDestroy and
	 * toggleEditLayout carry on after a failed save.
	 */
	public void saveActiveBundle() {
		try {
			ObjectOutputStream oos = lama.openActiveBundleWrite(this);
			try {
				Slog.d(LK, "Saving active bundle");
				bundleTheme.saveBundle(oos);
				Slog.d(LK, "Saved");
			} finally {
				oos.close();
			}
		} catch (Throwable e) {
			app.alertException(this, "Couldn't save active theme", e);
		}
	}

	public void saveBundle(long lid) throws IOException {
		// Overwrites database row `lid` with the current bundle; the stream and then the model are
		// closed in finally blocks.
		lama.open();
		try {
			ObjectOutputStream oos = lama.openWrite(this, lid);
			try {
				bundleTheme.saveBundle(oos);
			} finally {
				oos.close();
			}
		} finally {
			lama.close();
		}
	}

	/**
	 * Rebuilds the menu each time it is shown, depending on the edit layout
	 * mode and the active block.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Showing the menu for the first time ends any trace started in onCreate.
		if (HomeApplication.profileStartup)
			Debug.stopMethodTracing();
		try {
			// The menu is rebuilt on every showing. In edit mode with a selected block it offers
			// configure, delete and copy; with no selection it offers new, paste, save as, clear,
			// copy all and refresh. Outside edit mode it offers the normal launcher items. The
			// debug console is added in either mode.
			boolean eventConsumed = super.onCreateOptionsMenu(menu);
			menu.clear();
			if (layout.isEditLayoutMode()) {
				menu.add(0, MENU_SETUP, 0, "退出布局");
				if (layout.getActiveChild() != null) {
					menu.add(0, MENU_CONFIGURE, 0, "编辑");
					menu.add(0, MENU_DELETE, 0, "删除");
					menu.add(0, MENU_COPY, 0, "复制");
				} else {
					menu.add(0, MENU_NEW, 0, "新建");
					menu.add(0, MENU_PASTE, 0, "粘贴");
					menu.add(0, MENU_SAVEAS, 0, "另存为...");
					menu.add(0, MENU_CLEAR, 0, "清除布局");
					menu.add(0, MENU_COPYALL, 0, "全部复制");
					menu.add(0, MENU_REFRESH, 0, "硬刷新");
				}
			} else {
				menu.add(0, MENU_SETUP, 0, "编辑布局");
				menu.add(0, MENU_SYSTEMSETTINGS, 0, "系统设置");
				menu.add(0, MENU_PREFERENCES, 0, "首选项");
				menu.add(0, MENU_OPEN, 0, "皮肤...");
				menu.add(0, MENU_WALLPAPER, 0, "壁纸");
				menu.add(0, MENU_REPORTBUG, 0, "反馈Bug");
			}
			if (HomeApplication.isDebug()) {
				menu.add(0, MENU_EXPLORER, 0, "调试控制台");
			}
			return eventConsumed;
		} catch (final Throwable t) {
			// A failure while building the menu goes to fatalException, and the method then
			// returns true.
			fatalException(t);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			switch (item.getItemId()) {
			case MENU_SYSTEMSETTINGS:
				systemSettings();
				return true;
			case MENU_EXPLORER:
				explorer();
				return true;
			case MENU_SETUP:
				toggleEditLayout();
				return true;
			case MENU_NEW:
				itemNew();
				return true;
			case MENU_COPYALL:
				menuCopyAll();
				return true;
			case MENU_CLEAR:
				menuClearAll();
				return true;
			case MENU_COPY:
				itemCopy();
				return true;
			case MENU_PASTE:
				itemPaste();
				return true;
			case MENU_DELETE:
				itemDelete();
				return true;
			case MENU_LEVEL_UP:
				itemLevelUp();
				return true;
			case MENU_LEVEL_DOWN:
				itemLevelDown();
				return true;
			case MENU_CONFIGURE:
				itemConfigure();
				return true;
			case MENU_WALLPAPER:
				startWallpaper();
				return true;
			case MENU_REPORTBUG:
				Util.reportBug(this, null);
				return true;
			case MENU_SAVEAS:
				menuSaveAs();
				return true;
			case MENU_REFRESH:
				refresh();
				return true;
			case MENU_PREFERENCES:
				preferences();
				return true;
			case MENU_OPEN:
				menuOpen();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		} catch (Throwable t) {
			fatalException(t);
		}
		return true;
	}

	public void menuOpen() {
		// The result handler prefers the LAYOUT_ID extra. Only when it is -1 does it try
		// LAYOUT_SDNAME. A null Intent (for example after a cancel) does nothing. The toast also
		// appears when neither extra is present and no load happened.
		Intent i = new Intent(this, OpenLayoutActivity.class);
		launch(i, new IntentFinishedHandler() {
			@Override
			public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
				app.setActiveContext(HomeActivity.this); // allows reset
				if (data != null) {
					long id = data.getLongExtra(OpenLayoutActivity.LAYOUT_ID, -1);
					if (id != -1) { // successful
						try {
							load(id);
						} catch (IOException e) {
							app.alertException(HomeActivity.this, "Couldn't load theme", e);
							return;
						}
						// The SD branch needs no save here because importFromSD already saves the
						// active bundle.
						saveActiveBundle(); // let future sessions know
					} else {
						String sdname = data.getStringExtra(OpenLayoutActivity.LAYOUT_SDNAME);
						if (sdname != null) {
							try {
								importFromSD(sdname);
							} catch (IOException e) {
								app.alertException(HomeActivity.this, "Couldn't load theme", e);
								return;
							}
						}
					}
					Toast.makeText(HomeActivity.this, "已打开 \"" + getBundleName() + "\"", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	public String getBundleName() {
		// Name and description live in bundleTheme.info, so they change whenever a bundle is
		// loaded.
		return bundleTheme.info.name.get();
	}

	public void setBundleName(String bundleName) {
		bundleTheme.info.name.set(bundleName);
	}

	public String getBundleDesc() {
		return bundleTheme.info.desc.get();
	}

	public void setBundleDesc(String bundleDesc) {
		bundleTheme.info.desc.set(bundleDesc);
	}

	public void menuSaveAs() {
		// Saver receives the current name and description as defaults, together with the model,
		// which stays open only for that call.
		final String name = getBundleName();
		final String desc = getBundleDesc();
		Saver s = new Saver(this);
		lama.open();
		try {
			s.saveBundleAs(name, desc, lama);
		} finally {
			lama.close();
		}
	}

	public void refresh() {
		// Reconfigures every desktop, but only the current layout's draw order is rebuilt.
		app.refresh();
		reconfigureAllDesktops();
		layout.rebuildDrawOrder();
		layout.invalidate();
	}

	public void systemSettings() {
		Intent i = new Intent(Settings.ACTION_SETTINGS);
		// Goes through the base class's launch, not startActivity directly.
		launch(i);
	}

	private void explorer() {
		// Started with startActivity, so no result handler runs when it returns.
		Intent i = new Intent(this, ContentExplorerActivity.class);
		startActivity(i);
	}

	private void itemNew() {
		Intent i = new Intent(this, NewBlockActivity.class);
		// The new block is taken from app.getActiveBlock(), not from the result Intent, so it is
		// added only if NewBlockActivity set one.
		launch(i, new IntentFinishedHandler() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				Block newBlock = app.getActiveBlock();
				if (newBlock != null) {
					layout.setActiveChild(newBlock);
					layout.addView(newBlock);
					layout(); // don't use reconfigure here
				}
			}
		});
	}

	private void menuClearAll() {
		// TODO confirm ?
		layout.removeAllViews();
		layout.invalidate();
	}

	private void menuCopyAll() {
		// Non-Block children are skipped, so only blocks reach the clipboard.
		ArrayList<Block> blocks = new ArrayList<Block>();
		for (int i = 0; i < layout.getChildCount(); ++i) {
			View v = layout.getChildAt(i);
			if (v instanceof Block) {
				blocks.add((Block) v);
			}
		}
		BlockManager.copy(blocks, this);
	}

	private void itemCopy() {
		final View ac = layout.getActiveChild();
		if (ac != null) {
			if (ac instanceof Block) {
				final Block block = (Block) ac;
				BlockManager.copy(block, this);
			}
		}
	}

	private void itemPaste() {
		// A null or empty paste does nothing. Otherwise every block is added and the first one
		// becomes the selection. Any Throwable only shows a minor alert.
		try {
			final List<Block> blocks = BlockManager.paste(this);
			if (blocks != null && blocks.size() > 0) {
				for (Block block : blocks) {
					layout.addView(block);
				}
				layout.setActiveChild(blocks.get(0));
				layout();
			}
		} catch (Throwable e) {
			app.alertMinor(this, "Couldn't Paste", "Unable to paste.  Please be sure you copied one or more blocks");
		}
	}

	private void itemDelete() {
		final View ac = layout.getActiveChild();
		if (ac != null) {
			// The selection is cleared after removal so later menu and back-key logic sees no
			// active block.
			layout.removeView(layout.getActiveChild());
			layout.setActiveChild(null);
			layout();
		}
	}

	/**
	 * Redraw and relayout without calling reconfigure on the blocks.
	 */
	public void layout() {
		layout.invalidate();
		layout.requestLayout();
	}

	// Reconfigures the center layout
	public void reconfigure() {
		layout.reconfigure();
	}

	/**
	 * Requests a relayout of the whole view and reconfigures the layout of every DesktopEnum
	 * position, skipping positions that have no layout.
	 */
	public void reconfigureAllDesktops() {
		desktops.invalidate();
		desktops.requestLayout();
		for (DesktopEnum d : DesktopEnum.values()) {
			SectorLayout sl = desktops.getIntendedDesktop(d);
			if (sl != null) {
				sl.reconfigure();
			}
		}
	}

	/**
	 * Changes the block's layer and then rebuilds the draw order so the new stacking shows on the
	 * next draw.
	 */
	private void itemLevelDown() {
		Block ac = (Block) layout.getActiveChild();
		if (ac != null) {
			ac.layerDown();
			layout.rebuildDrawOrder();
			layout.invalidate();
		}
	}

	private void itemLevelUp() {
		Block ac = (Block) layout.getActiveChild();
		if (ac != null) {
			ac.layerUp();
			layout.rebuildDrawOrder();
			layout.invalidate();
		}
	}

	private void itemConfigure() {
		// we set the block, because we want onResult to
		// pass the active block on as it changes. (for changing)
		Block block = (Block) layout.getActiveChild();
		// Stored before launching so ConfigureActivity can work on it; the handler then
		// reconfigures whatever block app.getActiveBlock() holds on return.
		app.setActiveBlock(block);
		Intent i = new Intent(this, ConfigureActivity.class);
		launch(i, new IntentFinishedHandler() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				app.setActiveContext(HomeActivity.this); // allows reset
				app.getActiveBlock().reconfigured();
				layout.requestLayout();
				layout.invalidate();
			}
		});
	}

	public void preferences() {
		// Preferences are reapplied whenever the screen returns, whatever the result code.
		launch(new Intent(this, PreferencesActivity.class), new IntentFinishedHandler() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				applyPreferences();
			}
		});
	}

	public void toggleEditLayout() {
		// The new mode is the negation of the mode `layout` has, set on the intended desktop, and
		// then read back from `layout`, so the two are expected to be the same view. Leaving edit
		// mode saves the active bundle.
		desktops.getIntendedDesktop().setEditLayoutMode(!layout.isEditLayoutMode());
		this.reconfigure();
		desktops.requestLayout();
		layout.invalidate();
		if (!layout.isEditLayoutMode()) {
			saveActiveBundle();
			Toast.makeText(this, "示例团队提示:\n您已离开布局编辑模式", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "示例团队提示:\n您已进入布局编辑模式", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layout.isEditLayoutMode()) {
				if (layout.getActiveChild() != null) {
					layout.setActiveChild(null);
					layout.invalidate();
					return true;
				} else {
					toggleEditLayout();
					return true;
				}
			} else {
				desktops.switchDesktop(DesktopEnum.CENTER.get(getOrientation()));
				return true;
			}
		} else {
			kd.kput(keyCode);
			if (kd.hit()) {
				// secret key sequence toggles debug mode
				HomeApplication.setDebug(this, !HomeApplication.isDebug());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Exposes the current desktop's layout as its SoftViewGroup type.
	 */
	public SoftViewGroup getLayout() {
		return layout;
	}

	/**
	 * Any package add, remove or change reloads the application list.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			refreshApps();
		}
	}

	/**
	 * Marks the cached wallpaper invalid before redrawing, so applyPreferences and the reconfigure
	 * below do not reuse the old wallpaper.
	 */
	private class WallpaperIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			WallpaperManager.markWallpaperInvalid();
			applyPreferences();
			reconfigureAllDesktops();
		}
	}

	private void registerIntentReceivers() {
		// Package broadcasts carry package: URIs, so without this data scheme the filter would not
		// match them.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(applicationsReceiver, filter);

		IntentFilter filter1 = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter1);
	}

	/**
	 * Reloads the application list and reconfigures all desktops once a load
	 * cycle changed something.
	 */
	private void refreshApps() {
		// Does nothing until the app and its list manager exist. The loaded callback may arrive
		// off the UI thread, so reconfiguration is posted to the desktops view, and it runs only
		// when the cycle changed something.
		if (app != null && app.getAlm() != null) {
			app.getAlm().setResourceLoadedListener(new ResourceWatcherListener() {
				public void startingLoad(final CacheableManager cm) {
				}

				public void loaded(final CacheableManager cm, final boolean dirtyCycle) {
					desktops.post(new Runnable() {
						public void run() {
							if (dirtyCycle) {
								reconfigureAllDesktops();
							}
						}
					});
				}
			});
			app.getAlm().refresh();
		}
	}

	private void startWallpaper() {
		final Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		// Shows a chooser over every app that handles ACTION_SET_WALLPAPER.
		startActivity(Intent.createChooser(pickWallpaper, "选择壁纸"));
	}

	@Override
	protected void onResume() {
		Slog.d(LK, "resume");
		// Blocks are resumed before the layout request; desktops can be null if onCreate failed
		// early.
		super.onResume();
		dispatchBlockResume();
		if (desktops != null)
			desktops.requestLayout();
	}

	@Override
	protected void onPause() {
		Slog.d(LK, "pause");
		// Pause is passed on to blocks on every desktop, not only the current one.
		super.onPause();
		dispatchBlockPause();
	}

	protected void dispatchBlockResume() {
		if (desktops != null) {
			desktops.dispatchBlockResume();
		}
	}

	protected void dispatchBlockPause() {
		if (desktops != null) {
			desktops.dispatchBlockPause();
		}
	}

	/**
	 * Looks up a block by its view id across all desktops.
	 */
	public Block getBlock(int targetBlock) {
		// Searches one level deep: only direct SectorLayout children of the desktops view and
		// their direct Block children. The first block whose view id matches is returned, or null
		// if none does.
		for (int i = 0; i < desktops.getChildCount(); i++) {
			View v = desktops.getChildAt(i);
			if (v instanceof SectorLayout) {
				SoftViewGroup sl = (SoftViewGroup) v;
				for (int j = 0; j < sl.getChildCount(); j++) {
					v = sl.getChildAt(j);
					if (v instanceof Block) {
						Block block = (Block)v;
						if (block.getId() == targetBlock) {
							return block;
						}
					}
				}
			}
		}
		return null;
	}
}
