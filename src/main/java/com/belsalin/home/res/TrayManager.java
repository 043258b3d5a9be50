/*
 * Stores named lists of Draggable items, each in a private file named by toFilename, and keeps
 * every list that is read or written in a map in memory. One shared instance is created by
 * instance on first use. read returns the list from memory when present and otherwise deserializes
 * the file; write replaces the list in memory and rewrites the file. getUniqueName picks a name
 * whose file does not exist yet, and getDefaultTray builds a starter list from the app list.
 */
package com.belsalin.home.res;

import android.content.Context;

import com.belsalin.home.drag.ApplicationAction;
import com.belsalin.home.drag.Draggable;
import com.belsalin.preview1.HomeApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrayManager {
    /**
     * The shared tray manager instance.
     */
    private static TrayManager trayManager = null;

    /**
     * Callers get the stored list objects themselves, so changes they make show up in later reads
     * even without a write.
     */
    private final Map<String, List<Draggable>> sharedLists = new HashMap<String, List<Draggable>>();
    /**
     * Titles matched exactly against ApplicationAction.getTitle in getDefaultTray.
     */
    List<String> defaultTrayApps = Arrays.asList("Browser");

    /**
     * Reference to context that we do stuff with.
     */
    private Context context = null;

    public TrayManager(Context context) {
        this.context = context;
    }

    /**
     * Instance retriever so the manager is not instantiated if not
     * needed.
     *
     * @param context The context used to create the instance.
     * @return The TrayManager instance.
     */
    public synchronized static TrayManager instance(Context context) {
        // The context of the first call is kept; later calls return the same instance, whatever
        // context they pass.
        if (trayManager == null) {
            trayManager = new TrayManager(context);
        }

        return trayManager;
    }

    public static String toFilename(String name) {
        return name + ".try";
    }

    public void write(String name, List<Draggable> items) throws IOException {
        // The map is updated before the file is written, so if the write throws, read still
        // returns the new list for the rest of the process.
        sharedLists.put(name, items);
        String filename = toFilename(name);
        OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try {
            oos.writeObject(items);
        } finally {
            oos.close();
        }
    }

    public List<Draggable> read(String name) throws IOException, ClassNotFoundException {
        List<Draggable> items = sharedLists.get(name);
        if (items == null) {
            String filename = toFilename(name);
            InputStream is = context.openFileInput(filename);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(is);
            } catch (IOException e) {
                is.close();
                throw e;
            }
            try {
                items = (List<Draggable>) ois.readObject();
                // Drop any null entries from the stored list.
                while (items.remove(null)) {
                }
                // The list is cached only after its nulls are gone. remove(null) drops one null
                // per call, which is why the loop above repeats until it returns false.
                sharedLists.put(name, items);
            } finally {
                ois.close();
            }
        }
        return items;
    }

    /**
     * Returns a new list on each call, holding the ApplicationAction entries from the app list
     * whose title is in defaultTrayApps; other Draggable kinds are skipped.
     */
    public List<Draggable> getDefaultTray() {
        ApplicationListManager alm = HomeApplication.get(context).getAlm();
        List<Draggable> acs = new ArrayList<Draggable>();
        List<Draggable> all = alm.getAppList();
        for (Draggable a : all) {
            if (a instanceof ApplicationAction) {
                ApplicationAction aa = (ApplicationAction) a;
                String title = aa.getTitle();
                if (defaultTrayApps.contains(title)) {
                    acs.add(aa);
                }
            }
        }
        return acs;
    }

    /**
     * Tries prefix1, prefix2 and so on against the current file list and returns the first name
     * whose file is absent. For example, with tray1.try and tray2.try present, the prefix "tray"
     * gives "tray3".
     */
    public String getUniqueName(String prefix) {
        String files[] = context.fileList();
        for (int i = 1; true; i++) {
            String name = prefix + i;
            String filename = toFilename(name);
            boolean matched = false;
            for (String f : files) {
                if (f.equals(filename)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return name;
            }

        }
    }
}
