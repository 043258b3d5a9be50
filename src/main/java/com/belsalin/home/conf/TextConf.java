/*
 * String setting edited in an EditText. The text field pushes each edit into the value and calls
 * reconfigured. The value is serialised as a String object, and the line count only affects the
 * editor's minimum height.
 */
package com.belsalin.home.conf;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belsalin.home.ActivityLauncher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextConf extends ValuedConfigurable<String>
{
    private String value;
    /**
     * Only values above 1 are applied, as the editor's minimum line count, and setLines must be
     * called before addVisual to have any effect.
     */
    private int lines = 1;
    
    public TextConf(ConfigurableContainer container, String key)
    {
        super(container, key);
    }

    
    @Override
    public void addVisual(ViewGroup target, ActivityLauncher launcher)
    {
        EditText text = new EditText(target.getContext());
        // The value is null until set or read, which gives an empty field.
        text.setText(value);
        if(lines > 1)
        {
            text.setMinLines(lines);
        }
        text.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                set(s.toString());
                // onTextChanged and afterTextChanged both store the text and call reconfigured, so
                // one edit notifies twice.
                reconfigured();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                set(s.toString());
                reconfigured();
            }

        });
        target.addView(text, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public String get()
    {
        return value;
    }

    @Override
    public void read(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        value = (String)is.readObject();
    }

    @Override
    public void set(String value)
    {
        this.value = value;
    }

    @Override
    public void write(ObjectOutputStream os) throws IOException
    {
        os.writeObject(value);
    }
    
    public int getLines()
    {
        return lines;
    }

    public void setLines(int lines)
    {
        this.lines = lines;
    }
}
