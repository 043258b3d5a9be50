/*
 * Integer setting bounded by a lower and an upper limit, edited with a NumberPicker spanning that
 * range. Picker changes store the new value and call reconfigured. up and down step by one within
 * the limits without notifying, and set and read store values without checking them.
 */
package com.belsalin.home.conf;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.android.NumberPicker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RangedIntegerConf extends ValuedConfigurable<Integer>
{
    private int lower, upper;
    private Integer value;
    
    public RangedIntegerConf(ConfigurableContainer block, String key, int lower, int upper)
    {
        super(block, key);
        this.lower = lower;
        this.upper = upper;
        // Starts at the lower bound.
        value = lower;
    }

    @Override
    public void addVisual(ViewGroup target, ActivityLauncher launcher)
    {
        NumberPicker np = new NumberPicker(target.getContext());
        np.setOrientation(LinearLayout.HORIZONTAL);
        np.setRange(lower, upper);
        np.setCurrent(value);
        np.setOnChangeListener(new NumberPicker.OnChangedListener()
        {
            
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal)
            {
                // The value is stored before reconfigured runs, so anything it triggers sees the
                // new value.
                value = newVal;
                reconfigured();
            }
        });
        target.addView(np, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Integer get()
    {
        return value;
    }

    @Override
    public void read(ObjectInputStream is) throws IOException
    {
        // Stored as a primitive int, and the bounds are not reapplied on reading.
        value = is.readInt();
    }

    @Override
    public void set(Integer value)
    {
        this.value = value;
    }

    @Override
    public void write(ObjectOutputStream os) throws IOException
    {
        os.writeInt(value);
    }
    
    public void up()
    {
        // Example with a range of 0 to 10: up at 10 leaves 10, and down at 0 leaves 0.
        if(value < upper)
        {
            value = value + 1;
        }
    }
    
    public void down()
    {
        if(value > lower)
        {
            value = value - 1;
        }
    }

}
