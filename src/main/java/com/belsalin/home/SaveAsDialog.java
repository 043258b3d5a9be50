/*
 * Collects a name, description and save target, in one of two layouts: a theme-bundle form, or a
 * screen form that also offers a save type and default-desktop options. Each constructor sets its
 * content view before setup finds the views, fills the text boxes and wires Save to dismiss and
 * Cancel to cancel. Callers read the choices through the getters once the dialog closes, and a
 * null name tells a cancel apart from Save.
 */
package com.belsalin.home;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsalin.preview1.R;

public class SaveAsDialog extends Dialog
{
    /**
     * These are spinner positions: getSaveto returns the selected index, so 0 is the first entry
     * of the savetos array and 1 the second.
     */
    public static int SAVETO_DEVICE = 0;
    public static int SAVETO_SD = 1;

    /**
     * Same scheme for the savetypes spinner, which only the five-argument constructor fills.
     */
    public static int SAVETYPE_THIS = 0;
    public static int SAVETYPE_BUNDLE = 1;

    Spinner savetoSpinner;
    Spinner savetypeSpinner;

    EditText nameText = (EditText) findViewById(R.id.codename);
    EditText descText = (EditText) findViewById(R.id.description);

    CheckBox defaultDesktopCheck;
    CheckBox defaultOrientationCheck;

    /**
     * Set only by cancel(); Save dismisses without touching it, so after Save it stays false.
     */
    private boolean cancelled;

    public SaveAsDialog(Context context, String codename, String description)
    {
        super(context);

        setContentView(R.layout.savebundle);
        setTitle("Save Theme");
        
        setup(codename, description);
    }

    public SaveAsDialog(Context context, String codename, String description, DesktopEnum desktop, int orientation)
    {
        super(context);

        setContentView(R.layout.saveas);
        setTitle("Save Screen...");

        defaultDesktopCheck = (CheckBox) findViewById(R.id.default_desktop);
        defaultOrientationCheck = (CheckBox)findViewById(R.id.default_orientation);

        // customize some elements
        defaultDesktopCheck.setText("Make default for " + desktop.toString() + " desktop");
        // Any value other than ORIENTATION_LANDSCAPE, such as ORIENTATION_PORTRAIT or
        // ORIENTATION_UNDEFINED, is labelled portrait.
        String orientstr = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
        defaultOrientationCheck.setText("But only when in " + orientstr + " orientation");
        // The orientation option starts disabled and follows the desktop box's checked state; only
        // its enabled state changes, its own check is left as it is.
        defaultOrientationCheck.setEnabled(false);
        defaultDesktopCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
           defaultOrientationCheck.setEnabled(isChecked);
        }});

        setup(codename, description);

        // setup the savetypeSpinner..
        savetypeSpinner = (Spinner) findViewById(R.id.savetype_spinner);
        ArrayAdapter<CharSequence> savetypeAdapter = ArrayAdapter.createFromResource(getContext(), 
                R.array.savetypes, android.R.layout.simple_spinner_item);
        savetypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        savetypeSpinner.setAdapter(savetypeAdapter);
        savetypeSpinner.setSelection(SAVETYPE_THIS);
    }
    
    /**
     * Must run after setContentView, since every view is looked up in the layout just inflated.
     */
    protected void setup(String codename, String description) {
        nameText = (EditText) findViewById(R.id.codename);
        descText = (EditText) findViewById(R.id.description);
        nameText.setText(codename);
        descText.setText(description);
        
        findViewById(R.id.save).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Save only dismisses, leaving any dismiss listener to read the chosen
                        // values from this dialog.
                        SaveAsDialog.this.dismiss();
                    }
                });

        findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        SaveAsDialog.this.cancel();
                    }
                });

        // setup the savetoSpinner..
        savetoSpinner = (Spinner)findViewById(R.id.saveto_spinner);
        ArrayAdapter<CharSequence> savetosAdapter = ArrayAdapter.createFromResource(getContext(), R.array.savetos, android.R.layout.simple_spinner_item);
        savetosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        savetoSpinner.setAdapter(savetosAdapter);
        savetoSpinner.setSelection(SAVETO_DEVICE);
    }

    public int getSaveto()
    {
        return savetoSpinner.getSelectedItemPosition();
    }

    /**
     * savetypeSpinner and both checkboxes are assigned only by the five-argument constructor, so
     * this and the two checkbox getters apply only to that dialog.
     */
    public int getSavetype()
    {
        return savetypeSpinner.getSelectedItemPosition();
    }

    /**
     * Null once Cancel or Back has cancelled the dialog.
     */
    public String getChosenName()
    {
        return cancelled ? null : nameText.getText().toString();
    }

    @Override
    public void cancel()
    {
        // Set before super.cancel so the flag is already true when the cancel and dismiss handlers
        // run.
        cancelled = true;
        super.cancel();
    }

    /**
     * Unlike getChosenName, this returns the text even after a cancel.
     */
    public String getChosenDescription()
    {
        return descText.getText().toString();
    }
    
    public boolean isDefaultDesktop()
    {
        return defaultDesktopCheck.isChecked();
    }
    
    public boolean isDefaultOrientation()
    {
        return defaultOrientationCheck.isChecked();
    }
}
