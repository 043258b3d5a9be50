/*
 * A picker that lists the application's apps: each row shows an app title with its icon scaled to
 * 48x48, and tapping a row returns that item under EX_ACTIONABLE and finishes. On creation the
 * activity also registers itself as the active context and clears the active block.
 */
package com.belsalin.preview1;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.home.CachedBitmapDrawable;
import com.belsalin.home.drag.ApplicationAction;
import com.belsalin.home.drag.Draggable;

import java.util.List;

public class AddApplicationShortcutActivity extends ListActivity {
    private static final int RQ_SHORTCUT = 11;
    /**
     * Key under which the chosen item is returned; AddBlockShortcutActivity uses the same string.
     */
    public static final String EX_ACTIONABLE = "com.belsalin.home.actionable";

    private HomeApplication app;
    PackageManager pm;
    private List<Draggable> shortcuts;

    public class ShortcutAdapter extends ArrayAdapter<Draggable> {
        LayoutInflater inflater = LayoutInflater.from(AddApplicationShortcutActivity.this);

        public ShortcutAdapter() {
            // The resource id is 0 because getView inflates rows itself; the adapter is backed by
            // the shortcuts list, which must be assigned before construction.
            super(AddApplicationShortcutActivity.this, 0, shortcuts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as is, and the row layout's root must be a TextView for the
            // cast below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.row_shortcut, parent, false);
            } else {
                view = convertView;
            }

            Draggable info = shortcuts.get(position);

            TextView text = (TextView) view;
            // Every list item is cast to ApplicationAction, so the list may hold only that
            // Draggable type.
            CharSequence mLabel = ((ApplicationAction) info).getTitle();
            Drawable mIcon = ((ApplicationAction) info).getIcon(AddApplicationShortcutActivity.this);

            // Fixed 48x48 bounds are set because setCompoundDrawables draws with the drawable's
            // bounds exactly as given.
            CachedBitmapDrawable cbd = new CachedBitmapDrawable(mIcon);
            cbd.setBounds(0, 0, 48, 48);
            text.setText(mLabel);
            text.setCompoundDrawables(cbd, null, null, null);
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_shortcut_title);
        setContentView(R.layout.shortcutlist);

        // Assigned before the adapter is built, because the adapter wraps this list.
        shortcuts = HomeApplication.get(this).getAlm().getAppList();

        ShortcutAdapter adapter = new ShortcutAdapter();
        setListAdapter(adapter);

        app = HomeApplication.get(this);
        app.setActiveBlock(null);
        app.setActiveContext(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The Draggable itself is placed in the result Intent.
        data.putExtra(EX_ACTIONABLE, shortcuts.get(position));
        this.setResult(RESULT_OK, data);
        finish();
    }
}
