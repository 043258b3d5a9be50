/*
 * Shows every block type sorted by name. When the user picks one, it creates a block of that type,
 * stores it as the application's active block and closes. The active block is cleared on entry, so
 * leaving without a choice leaves it null.
 */
package com.belsalin.preview1;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.home.BlockType;
import com.belsalin.home.res.BlockManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewBlockActivity extends ListActivity {
    private List<BlockType> blockTypes;
    private HomeApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.new_block_title);
        blockTypes = BlockManager.getTypes();
        // The adapter is built from this same sorted list, so a clicked position indexes
        // blockTypes directly.
        Collections.sort(blockTypes, new Comparator<BlockType>() {

            @Override
            public int compare(BlockType object1, BlockType object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });

        ArrayAdapter<BlockType> adapter = new BlockAdapter(this, blockTypes);

        setContentView(R.layout.newblocklist);
        setListAdapter(adapter);

        app = HomeApplication.get(this);
        app.setActiveBlock(null);
        app.setActiveContext(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        BlockType blockType = blockTypes.get(position);
        app.setActiveBlock(blockType.create(this));  
        finish();
    }   

    /**
     * Binds each BlockType to a blockrow layout showing its name and description. The resource id
     * passed to super is 0 because getView inflates rows itself.
     */
    public class BlockAdapter extends ArrayAdapter<BlockType> {

        LayoutInflater inflater;

        public BlockAdapter(Context context, List<BlockType> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BlockType type = getItem(position);

            // A recycled row view is reused as is; both text fields are overwritten, so nothing
            // from the previous item remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.blockrow, parent, false);
            }

            String name = type.getName();
            String desc = type.getDescription();

            TextView t = (TextView) convertView.findViewById(R.id.blockname);
            t.setText(name);

            t = (TextView) convertView.findViewById(R.id.blockdescription);
            t.setText(desc);

            return convertView;
        }
    }
}
