package com.belsalin.home;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import com.belsalin.preview1.HomeActivity;

import java.io.IOException;

/**
 * Runs the save-as flow for HomeActivity: it shows the dialog and, once the dialog closes, saves
 * or exports the bundle under the chosen name.
 */
public class Saver
{
    private HomeActivity ha;
    
    public Saver(HomeActivity ha)
    {
        this.ha = ha;
    }
    
    public void saveBundleAs(String codename, String description, final LayoutFileModel lama)
    {
        final SaveAsDialog sad = new SaveAsDialog(ha, codename, description);
        sad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            // Runs on every dismissal but saves only after Save. The entered name and description
            // become the activity's bundle name before anything is written.
            public void onDismiss(DialogInterface dialog) {
                String name = sad.getChosenName();
                if (name != null)
                {
                    String desc = sad.getChosenDescription();
                    ha.setBundleName(name);
                    ha.setBundleDesc(desc);
                    if (sad.getSaveto() == SaveAsDialog.SAVETO_DEVICE)
                    {
                        // get a bundle ID for the codename we were given; the caller closed the model
                        // once the dialog was shown, and saveBundle closes it again
                        lama.open();
                        long lid;
                        // Reuses the existing row for this codename, so a re-save writes to the
                        // same ID and only refreshes its description. Otherwise a new row supplies
                        // the ID.
                        if (lama.exists(name, LayoutFileModel.TYPE_LOCALFILE))
                        {
                            Cursor c = lama.get(name, LayoutFileModel.TYPE_LOCALFILE);
                            lid = c.getLong(LayoutFileModel.COL_ID);
                            c.close();
                            // update the description
                            lama.updateLayoutDescription(lid, desc);
                        }
                        else
                            lid = lama.newLayout(name, LayoutFileModel.TYPE_LOCALFILE, desc);
                        
                        // and write it:
                        try {
                            ha.saveBundle(lid);
                        } catch (IOException e) {
                            // Errors are reported through the app's alert instead of being thrown
                            // out of the listener.
                            ha.app.alertException(ha, "Couldn't save theme", e);
                            return;
                        }
                    }
                    else
                    {
                        try {
                            // Any choice other than SAVETO_DEVICE exports by name and leaves the
                            // layout table untouched.
                            ha.exportBundle(name);
                        } catch (IOException e) {
                            ha.app.alertException(ha, "Couldn't export theme", e);
                            return;
                        }
                    }
                    // toast that we've saved
                    Toast.makeText(ha, "Saved " + name, Toast.LENGTH_LONG).show();
                }
            }
        });
        sad.show();
    }

}
