/*
 * Shows a dropdown of the block types from BlockManager and, on OK, builds a Block of the selected
 * type and appends it to the given layout. The dialog keeps no state beyond its spinner.
 */
package com.belsalin.home;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belsalin.SoftViewGroup;
import com.belsalin.home.res.BlockManager;
import com.belsalin.preview1.R;

public class NewBlockDialog extends Dialog {

    public NewBlockDialog(final Context context, final SoftViewGroup layout) {
        super(context);
    
        setContentView(R.layout.newblock);
        final Spinner list = (Spinner) findViewById(R.id.blockTypeList);
        final ArrayAdapter<BlockType> adapter = new ArrayAdapter<BlockType>(
                context, android.R.layout.simple_spinner_dropdown_item,
                BlockManager.getTypes());
        list.setAdapter(adapter);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() { 
         
            public void onClick(View v)
            {
                // The choice is read when OK is pressed, so whatever the spinner shows at that
                // moment is used.
                BlockType bt = (BlockType) list.getSelectedItem();
                Block b = bt.create(context);
                layout.addView(b);
                // Both the redraw and the new measure pass are requested so the added block shows
                // up at once.
                layout.invalidate();
                layout.requestLayout();
                NewBlockDialog.this.dismiss();
            }
        });

        setTitle("New Block");
    }
  
}
