/*
 * Runs a two-step shortcut picker: it lists activities that handle ACTION_CREATE_SHORTCUT,
 * launches the tapped one for a result, then returns whatever that activity gave back as its own
 * result and finishes. In onCreate, buildList sets pm and shortcuts before the adapter is built,
 * since getView reads both.
 */
package com.belsalin.preview1;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AddShortcutActivity extends ListActivity {
    private static final int RQ_SHORTCUT = 11;

    /**
     * Set to the tapped entry just before the shortcut maker is launched.
     */
    ResolveInfo activeInfo;
    private HomeApplication app;

    PackageManager pm;
    private List<ResolveInfo> shortcuts;

    public class ShortcutAdapter extends ArrayAdapter<ResolveInfo> {
        LayoutInflater inflater = LayoutInflater.from(AddShortcutActivity.this);

        public ShortcutAdapter() {
            super(AddShortcutActivity.this, 0, shortcuts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.row_shortcut, parent, false);
            } else {
                view = convertView;
            }

            ResolveInfo info = shortcuts.get(position);

            TextView text = (TextView) view;
            CharSequence mLabel = info.loadLabel(pm);
            if (mLabel == null) {
                // Without a label, the row falls back to the activity's class name.
                mLabel = info.activityInfo.name;
            }
            Drawable mIcon = info.loadIcon(pm);
            text.setText(mLabel);
            text.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
            return view;
        }
    }

    private void buildList() {

        pm = getPackageManager();
        Intent mCreateShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        shortcuts = findTargetsForIntent(mCreateShortcutIntent, pm);
    }

    private List<ResolveInfo> findTargetsForIntent(Intent intent, PackageManager packageManager) {
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null) {
            int N = list.size();
            // A list with zero or one entry is returned unchanged.
            if (N > 1) {
                // Only display the first matches that are either of equal
                // priority or have asked to be default options.
                ResolveInfo r0 = list.get(0);
                for (int i = 1; i < N; i++) {
                    ResolveInfo ri = list.get(i);
                    // Once an entry differs from the first in priority or isDefault, it and every
                    // later entry are removed, leaving only the leading run that matches the
                    // first. For example, priorities 5, 5, 0, 5: at i = 2 both remaining entries
                    // are removed, N becomes 2, and two entries are kept.
                    if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
                        while (i < N) {
                            list.remove(i);
                            N--;
                        }
                    }
                }
                // Sorting by display name happens only after trimming.
                Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));
            }
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_shortcut_title);
        setContentView(R.layout.shortcutlist);

        buildList();

        ShortcutAdapter adapter = new ShortcutAdapter();
        setListAdapter(adapter);

        app = HomeApplication.get(this);
        app.setActiveBlock(null);
        app.setActiveContext(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

        ActivityInfo activityInfo = shortcuts.get(position).activityInfo;
        // The explicit component makes the tapped shortcut maker, not a chooser, handle the
        // request.
        intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));

        activeInfo = shortcuts.get(position);

        // The result comes back through onActivityResult with RQ_SHORTCUT.
        startActivityForResult(intent, RQ_SHORTCUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other request code is ignored and the activity stays open.
        if (requestCode == RQ_SHORTCUT) {
            // The maker's result code is forwarded with its data, which may be null.
            this.setResult(resultCode, data);
            finish();
        }
    }
}
