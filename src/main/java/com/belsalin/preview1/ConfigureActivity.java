/*
 * Shows the configuration view of the block the application currently marks as active, using the
 * app field inherited from BaseHomeActivity. The block builds its view with this activity as
 * context, and the given click listener closes the activity. An active block must be set before
 * launch.
 */
package com.belsalin.preview1;

import android.os.Bundle;
import android.view.View;

import com.belsalin.home.BaseHomeActivity;
import com.belsalin.home.Block;

public class ConfigureActivity extends BaseHomeActivity {

    private Block block;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.configure_block_title);
        block = app.getActiveBlock();
        block.createConfigureView(this, this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        setContentView(block.getConfigureView());
    }
}
