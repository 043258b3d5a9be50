/*
 * A picker that lists the application's blocks: each row shows the block's title, name and id with
 * its type's icon. Tapping a row wraps the block in a SpringboardAction, returns it under
 * EX_ACTIONABLE and finishes. On creation the activity registers itself as the active context and
 * clears the active block.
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

import com.belsalin.home.Block;
import com.belsalin.home.drag.SpringboardAction;

import java.util.List;

public class AddBlockShortcutActivity extends ListActivity {
    public static final String EX_ACTIONABLE = "com.belsalin.home.actionable";
    public static final String EX_BLOCKS = "com.belsalin.home.blocks";

    private HomeApplication app;
    PackageManager pm;
    private List<Block> blocks;

    public class BlockShortcutAdapter extends ArrayAdapter<Block> {
        LayoutInflater inflater = LayoutInflater.from(AddBlockShortcutActivity.this);

        public BlockShortcutAdapter() {
            // The adapter wraps blocks directly, so onCreate loads them before constructing it.
            super(AddBlockShortcutActivity.this, 0, blocks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.row_shortcut, parent, false);
            } else {
                view = convertView;
            }

            Block block = blocks.get(position);

            TextView text = (TextView) view;
            // For example, a block titled "Notes" named "list" with id 4 is shown as "Notes (list
            // #4)".
            CharSequence mLabel = block.title.get() + " (" + block.getName() + " #" + block.getId() + ")";
            Drawable mIcon = block.getBlockType().getIcon(AddBlockShortcutActivity.this);
            text.setText(mLabel);
            // Intrinsic bounds size the icon by its own dimensions, unlike the fixed 48x48 in the
            // application picker.
            text.setCompoundDrawablesWithIntrinsicBounds(mIcon, null, null, null);
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = HomeApplication.get(this);
        // Fetched before the adapter is created, which needs the list.
        blocks = app.getBlocks();
        setTitle(R.string.add_block_shortcut_title);
        setContentView(R.layout.blockshortcutlist);

        BlockShortcutAdapter adapter = new BlockShortcutAdapter();
        setListAdapter(adapter);

        app.setActiveBlock(null);
        app.setActiveContext(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The action is built at click time from the block at the tapped position.
        SpringboardAction action = new SpringboardAction(blocks.get(position));
        data.putExtra(EX_ACTIONABLE, action);
        this.setResult(RESULT_OK, data);
        finish();
    }
}
