/*
 * Keeps the set of launcher activities as a map keyed by intent URI plus a title-sorted list, and
 * caches it in a private file with Java serialization. start reads the cache and then runs a
 * low-priority daemon Loader. The loader scans the package manager at once only if the cache gave
 * no apps, and otherwise when refresh or hardRefresh unpauses it. Each scan stamps entries with a
 * new serial and drops any entry not stamped. Additions, changes and removals set the dirty flag,
 * which stop uses to decide whether to rewrite the file. Results reach the CacheableManager base
 * through resourceLoaded, whose flag says whether anything changed.
 */
package com.belsalin.home.res;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.belsalin.home.BackgroundTask;
import com.belsalin.home.Slog;
import com.belsalin.home.drag.ApplicationAction;
import com.belsalin.home.drag.Draggable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationListManager extends CacheableManager {

	private Context context = null;
	/**
	 * Set by any scan that adds, replaces or removes an entry, and cleared only by writeIfNeeded
	 * after a write.
	 */
	private boolean dirtied = false;
	/**
	 * This map is the main store, keyed by intent URI. The loader thread updates it while other
	 * threads rebuild appList from it.
	 */
	private final ConcurrentHashMap<String, ApplicationAction> apps = new ConcurrentHashMap<String, ApplicationAction>();
	/**
	 * A sorted snapshot rebuilt from apps by mapToList; its monitor also guards reads and writes
	 * of the cache file.
	 */
	private final List<Draggable> appList = new ArrayList<Draggable>();
	private boolean loaded = false;
	/**
	 * This starts at the current time and goes up by one per scan. Entries that still hold an
	 * older value after a scan are removed.
	 */
	private long serial = System.currentTimeMillis();
	private final Loader loader = new Loader();
	
	/**
	 * Only the first call marks the manager loaded and reports it; later calls do nothing.
	 */
	private synchronized void loaded() {
		if (!isLoaded()) {
			setLoaded(true);
			resourceLoaded(true);
		}
	}
	
	private final String filename = "applist.cache";
	
	
	
	private class Loader extends BackgroundTask {

		public Loader() {
			super();
			setCycleMode(CycleMode.PAUSE);
			setFailMode(CycleMode.CONTINUOUS);
			
		}

		@Override
		public void work() throws Exception {
			Slog.d("ApplicationListManager.work", "enter");
			resourceStarted();
			long startTime = System.currentTimeMillis();
			boolean dirtyCycle = false;
			PackageManager manager = getContext().getPackageManager();
			// ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a home screen shows as app
			// icons.
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        List<ResolveInfo> result = manager.queryIntentActivities(mainIntent, 0);
	        if (result != null) {
	        	// This gives the scan a fresh stamp, so entries not seen in it can be found
	        	// afterwards.
	        	serial++;
	        	int count = result.size();
	        	Slog.d("ApplicationListManager.work", "got list, size=" + count);
				for (int i = 0; i < count; i++) {
					ApplicationAction application = new ApplicationAction();
					ResolveInfo info = result.get(i);
					application.setTitle(info.loadLabel(manager).toString());
					application.setActivity(
						new ComponentName(
							info.activityInfo.applicationInfo.packageName,
							info.activityInfo.name
						), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					);
					String uri = application.getIntentUri();
    				ApplicationAction ai = apps.get(uri);
    				// An icon id of 0 means the activity has none of its own, so the application's
    				// icon id is used instead.
    				int iconid = info.activityInfo.icon;
    				if (iconid == 0) {
    					iconid = info.activityInfo.applicationInfo.icon;
    				}
    				String packageName = info.activityInfo.packageName;
    				String iconuri = AppIconResource.getUri(packageName, iconid);
    				application.setIconResourceUri(iconuri);
	        		application.setSerial(serial);
    	    		// A known URI is replaced only when the new entry is not equal to it;
    	    		// otherwise the old object is kept and given the new serial.
    	    		if (ai != null) { 

    		    		if (!ai.equals(application)) {
    		    			apps.put(uri, application);
    		    			Slog.d("ApplicationListManager.work", "Changed, Dirtied:" + application.getTitle());
    		    			setDirtied(true);
    		    			dirtyCycle = true;
    		    		} else {
    		    			ai.setSerial(serial);
    		    		}
    	    		} else {
		    			Slog.d("ApplicationListManager.work", "New, Dirtied:" + application.getTitle());
    	    			apps.put(uri, application);
	    				setDirtied(true);
    	    			dirtyCycle = true;
    	    		}
	        	}
	    		// Every entry not restamped in this scan belongs to an activity that is no longer
	    		// listed.
	    		Iterator<ApplicationAction> iter = apps.values().iterator();
	    		while (iter.hasNext()) {
	    			ApplicationAction ai = iter.next();
	    			// Removals dirty the cache too, so the removed app is not restored from it.
	    			if (ai.getSerial() != serial) {
		    			Slog.d("ApplicationListManager.work", "removing:" + ai.getTitle());
	    				iter.remove();
	    				setDirtied(true);
	    				dirtyCycle = true;
	    			}
	    		}
    			Slog.d("ApplicationListManager.work", "calling resourceLoaded, dirtyCycle=" + dirtyCycle);
    			// This is reached only when the query returned a list, and it reports true only if
    			// this scan changed something.
    			resourceLoaded(dirtyCycle);
    			Slog.d("ApplicationListManager.work", "called resourceLoaded");
	        }
	        
			Slog.d("ApplicationListManager.work", "exit, time=" + (System.currentTimeMillis() - startTime));

		}
	}
	/**
	 * When true, read throws after opening the file, which sends it down the failure path that
	 * purges the cache.
	 */
	private boolean fakeCantRead = false;
	

	
	public ApplicationListManager(Context context) {
		super();
		setContext(context);
	}
	
	public synchronized Context getContext() {
		return context;
	}
	public synchronized void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void start() {
		Slog.d("ApplicationListmanager.start", "enter");
		// The cache is read first, because the size of appList decides whether a scan starts
		// immediately.
		read();
		Thread thread = new Thread(loader, "ApplicationList.Loader");
		thread.setPriority(Thread.MIN_PRIORITY);
		if (appList.size() < 1) {
			loader.setPaused(false);
			Slog.d("ApplicationListmanager.start", "Doing first-time app scan");
		} else {
			loader.setPaused(true);
		}
		// A daemon thread does not keep the process alive when other threads finish.
		thread.setDaemon(true);
		thread.start();
		Slog.d("ApplicationListmanager.start", "exit");
	}
	
	public void refresh() {
		Slog.d("ApplicationListmanager.refresh", "enter");
		loader.setPaused(false);
	}
	
	public void hardRefresh() {
		Slog.d("ApplicationListmanager.hardrefresh", "enter");
		// With both collections empty, every app found by the next scan counts as new, so the list
		// is dirtied and rewritten.
		appList.clear();
		apps.clear();
		loader.setPaused(false);
		Slog.d("ApplicationListmanager.hardrefresh", "exit");
	}
	
	public void stop() {
		Slog.d("ApplicationListmanager.stop", "enter");
		// Pending changes are written before the loader is disabled.
		writeIfNeeded();
		loader.setEnable(false);
		Slog.d("ApplicationListmanager.stop", "exit");
	}
	
	public void resourceLoaded(boolean dirty) {
		Slog.d("ApplicationListManager.resourceLoaded", "enter");
		super.resourceLoaded(dirty);
		Slog.d("ApplicationListManager.resourceLoaded", "exit");
	}
	
	/**
	 * This deletes the cache file so the next start finds no cached apps and scans at once; errors
	 * are only printed.
	 */
	public void purge() {
		Slog.d("ApplicationListManager.purge", "enter");
		try {
			getContext().deleteFile(filename);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		Slog.d("ApplicationListManager.purge", "exit");
	}
	

	/// File caching of the app list.
	private void listToMap(List<Draggable> applist) {
		// Every element is cast to ApplicationAction; a ClassCastException here ends up in read's
		// catch and purges the file.
		for (Draggable aai : applist) {
			ApplicationAction ai = (ApplicationAction)aai;
			String uri = ai.getIntentUri();
			apps.put(uri, ai);
		}
	}
	public void mapToList() {
		// The list is cleared and refilled under its own lock, so readers that hold the lock never
		// see it half built.
		synchronized (appList) {
			appList.clear();
			for (ApplicationAction ai : apps.values()) {
				appList.add(ai);
			}
			// The sort compares titles case-insensitively, so "b", "A", "c" becomes "A", "b", "c".
			Collections.sort(appList, new Comparator<Draggable>() {
				@Override
				public int compare(Draggable object1, Draggable object2) {
					return ((ApplicationAction)object1).getTitle().compareToIgnoreCase(
		    		((ApplicationAction)object2).getTitle());
				}
			});
		}
		
	}
	
	public void read() {
		Slog.d("ApplicationListManager.read", "enter");
		// Any failure (missing file, bad data, wrong element type or the fakeCantRead flag) prints
		// the stack trace and purges the file.
		try {
			synchronized (appList) {
				FileInputStream is = getContext().openFileInput(filename);
				List<ApplicationAction> list;
				try {
					ObjectInputStream ois = new ObjectInputStream(is);
					try {
						if (fakeCantRead) throw new RuntimeException("Fake exception -- can't load list");
						// XXX This could probably be safely cast, but not yet
						// XXX -- add a type/version code to the object that 
						// XXX has been written.
						list = (List<ApplicationAction>)ois.readObject();
					} finally {
						ois.close();
					}
				} finally {
					is.close();
				}	
				// appList is replaced only after the whole object has been read, so a failed read
				// leaves it as it was.
				appList.clear();
				appList.addAll(list);
				listToMap(appList);
				// Entries are added to apps without clearing it first, and the reload is always
				// reported as a change.
				resourceLoaded(true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			purge();
		}
        Slog.d("ApplicationListManager.read", "exit");
	}
	
	
	public void writeIfNeeded () {
		Slog.d("ApplicationListManager.writeIfNeeded", "enter");
		// The check and reset of dirtied happen under one lock, so a setDirtied(true) from the
		// loader cannot fall between them.
		synchronized (this) {
			if (isDirtied()) {
				write();
				setDirtied(false);
			}
		}
		Slog.d("ApplicationListManager.writeIfNeeded", "exit");
	}
	
	public void write() {
		Slog.d("ApplicationListManager.write", "enter");
		try {
			synchronized (appList) {
				// The file always holds the current map contents sorted by title.
				mapToList();
				FileOutputStream os = getContext().openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(os);
					try {
						oos.writeObject(appList);
					} finally {
						oos.close();
					}
				} finally {
					os.close();
				}	
			}
		} catch (IOException t) {
			t.printStackTrace();
			purge();
		}
		Slog.d("ApplicationListManager.write", "exit");
	}



	/**
	 * This returns the internal list object itself, and every call rebuilds it. Callers that
	 * iterate without holding appList's lock may see it change under them.
	 */
	public List<Draggable> getAppList() {
		synchronized (appList) {
			mapToList();
			return appList;
		}
	}
	
	/**
	 * This copies the current sorted entries into the caller's list under the lock.
	 */
	public void getAppList(List<Draggable> addto) {
		synchronized (appList) {
			mapToList();
			addto.addAll(appList);
		}
	}
	
	public synchronized boolean isLoaded() {
		return loaded;
	}
	public synchronized void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	public synchronized boolean isDirtied() {
		return dirtied;
	}
	public synchronized void setDirtied(boolean dirtied) {
		Slog.d("ApplicationListManager.setDirtied", "dirtied=" + dirtied);
		this.dirtied = dirtied;
	}
	
	/**
	 * This returns the first entry, in title order, whose title matches exactly (case-sensitive),
	 * or null if none matches.
	 */
	public ApplicationAction getByTitle(String title) {
		List<Draggable> list = getAppList();
		for (Draggable d : list) {
			ApplicationAction aa = (ApplicationAction)d;
			if (aa.getTitle().equals(title)) {
				return aa;
			}
		}
		return null;
	}
}
