/*
 * Holds a title, an icon source and a launch target, kept as an intent URI plus an optional
 * flattened component name and flags, and starts that app when activated. setIntent or setActivity
 * fills the launch fields, and getIntent prefers the component and falls back to parsing the URI.
 * getIcon resolves the icon lazily: a hard icon wins, and otherwise a soft-cached one is reused or
 * reloaded. Open is the only verb, and a drag pickup returns a field copy.
 */
package com.belsalin.home.drag;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.belsalin.home.CachedBitmapDrawable;
import com.belsalin.home.Slog;
import com.belsalin.home.conf.IconStyleConf;
import com.belsalin.home.res.RemoteResourceCacher;
import com.belsalin.home.res.ResourceTypes;
import com.belsalin.preview1.HomeApplication;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * ApplicationAction bundles structured information about an application launch
 * action.   It is also suitable as an action point on a Block.
 */
public class ApplicationAction implements Actionable
{
	/**
	 * Draggable makes instances serializable, and the transient fields serial and iconRef are not
	 * written, so they come back as 0 and null after deserialization.
	 */
	private static final long serialVersionUID = 3L;
	
	public static final String V_OPEN = "open";

	private transient long serial = 2;
	
	/**
	 * One fixed-size list shared by all instances and returned directly by getVerbs.
	 */
	private static List<String> verbs = Arrays.asList(V_OPEN);
    private String title;

	public static final String LK = "AA";
	
    private int iconid = -1;
    
    //====================================================
	
	public ApplicationAction() {
		// do nothing -- everything is null here
	}

	/**
	 * Copies the launch and icon fields only, so iconRef starts null and the copy loads its own
	 * soft-cached icon on first use; title must be non-null.
	 */
	public ApplicationAction(ApplicationAction info) {
		this.title = info.title.toString();
		this.intentUri = info.intentUri;
		this.iconResourceUri = info.iconResourceUri;
		this.icon = info.icon;
		this.intentComponent = info.intentComponent;
		this.intentFlags = info.intentFlags;
	}

	/**
	 * Storing the built intent through setIntent records both its URI and its flattened component,
	 * so getIntent later takes the component branch.
	 */
	public final void setActivity(ComponentName className, int launchFlags) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
		setIntent(intent);
	}
    
	//====================================================
	//-- Properties here  ----------
	
    /** URI */
    private String intentUri;
    
    /**
     * When set, getIntent rebuilds a launcher intent from this and intentFlags instead of parsing
     * intentUri.
     */
    private String intentComponent;
    
    private int intentFlags;
    
    /** URI */
    private String iconResourceUri;

    /** Hard icon -- when set, it is used instead of loading one */
    private CachedBitmapDrawable icon = null;
    /**
     * The GC may clear this under memory pressure, and setIconResourceUri drops it when the URI
     * changes.
     */
    private transient SoftReference<CachedBitmapDrawable> iconRef = null;

    /**
     * Set the intent for this shortcut
     * 
     * @param intent The intent for this shortcut.
     */
    public void setIntent(Intent intent) {
        this.intentUri = intent.toURI();
        // The value is null when the intent names no component, which makes getIntent fall back to
        // the URI.
        this.intentComponent = (null == intent.getComponent() ? null : intent.getComponent().flattenToString());
        this.intentFlags = intent.getFlags();
    }


    /**
     * Return the intent that this shortcut launches.
     *
     * @return Intent - the intent that this shortcut launches
     */
    public Intent getIntent()
    {
    	Intent i;
    	
    	// Without a stored component, rebuild the intent from its URI
    	if (intentComponent == null) {
    		i = getIntentFromURI();
    	} else {
            i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(intentFlags);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setComponent(ComponentName.unflattenFromString(intentComponent));
    	}
    	
        return i;
    }
    
    public Intent getIntentFromURI() {
    	Intent i;
    	
		try {
			// On a syntax error the raw string becomes the data of a plain MAIN intent, so a
			// launch is still attempted.
			i = Intent.getIntent(intentUri);
		} catch (URISyntaxException e) {
			Log.e("ApplicationAction.getIntentFromURI","Error making intent",e);
			i = new Intent(Intent.ACTION_MAIN, Uri.parse(intentUri));
		}
		
		return i;
    }

    
    @Override
    public String toString() {
    	return title.toString();
    }
    
    @Override
    public boolean equals(Object o) {
    	if (this == o) {
    		return true;
    	}
    	if (!(o instanceof ApplicationAction)) {
    		return false;
    	} else {
    		ApplicationAction aa = (ApplicationAction)o;
    		// Only title and intentUri take part, matching hashCode; icon and component fields are
    		// ignored.
    		return (title.equals(aa.title) && intentUri.equals(aa.intentUri));
    	}
    }
    
    @Override
    public int hashCode() {
    	int result = (null == title ? 0 : this.title.hashCode());
    	
    	// Null fields contribute 0; for example, a null title and a URI hashing to 5 give 31*0+5 =
    	// 5.
    	result = 31 * result + (null == intentUri ? 0 : this.intentUri.hashCode());
    			
    	return result;
    }



	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}



	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}



	/**
	 * @return the serial
	 */
	public long getSerial() {
		return serial;
	}



	/**
	 * @param serial the serial to set
	 */
	public void setSerial(long serial) {
		this.serial = serial;
	}



	/**
	 * @return the intentUri
	 */
	public String getIntentUri() {
		return intentUri;
	}



	/**
	 * @param intentUri the intentUri to set
	 */
	public void setIntentUri(String intentUri) {
		this.intentUri = intentUri;
	}



	/**
	 * @return the iconResourceUri
	 */
	public String getIconResourceUri() {
		return iconResourceUri;
	}



	/**
	 * @param iconResourceUri the iconResourceUri to set
	 */
	public void setIconResourceUri(String iconResourceUri) {
		// A value that differs from the stored reference drops the cached icon, so the next
		// getIcon reloads from the new URI.
		if (iconResourceUri != this.iconResourceUri) {
			this.iconRef = null;
		}
		this.iconResourceUri = iconResourceUri;
	}



	/**
	 * @return the icon
	 */
	public CachedBitmapDrawable getIcon(Context context) {
		if (icon != null) {
			return icon;
		}
		
		CachedBitmapDrawable hard = null;
        if (iconRef != null) {
        	hard = iconRef.get();
        }
        
		// A reload happens when nothing is cached or the soft reference was cleared; with no URI
		// the package manager's default activity icon is used.
		if (iconRef == null || hard == null) {
			RemoteResourceCacher rrc = HomeApplication.get(context).getCacher();
			Slog.d(LK, "Reloading app icon");
			if (iconResourceUri == null) {
				hard = new CachedBitmapDrawable(
						context.getPackageManager().getDefaultActivityIcon());
			} else {
				hard = new CachedBitmapDrawable(
						rrc.getResource(iconResourceUri, ResourceTypes.APPICON_BITMAP));
			}
			if (hard != null) {
				Slog.d(LK, "Loaded app icon");
				iconRef = new SoftReference<CachedBitmapDrawable>(hard);
			} else {
				Slog.d(LK, "Failed to load app icon");
				iconRef = null;
			}
		}
    
        return hard;
	}
	
    public void setHardIcon(CachedBitmapDrawable hardIcon) {
    	this.icon = hardIcon;
    }

	//====================================================
	
	/**
	 * Take this action!
	 */
	@Override
	public void activate(Context context, String verb, DragTarget container) {
        try {
            // Any failure to start the activity is caught and shown as a minor alert instead of
            // propagating; the verb and the container are not consulted.
            context.startActivity(getIntent());
        } catch (Throwable t) {
        	HomeApplication.get(context).alertMinor(context, "Couldn't Launch","Couldn't lauch:"+t.getMessage());
        }
	}



	@Override
	public void attach(DragTarget dropTo) {
		// nop
	}


	@Override
	public String getDefaultVerb() {
		return V_OPEN;
	}


	@Override
	public List<String> getVerbs() {
		return verbs;
	}

	@Override
	public boolean isValid(Context context)
	{
		return true;		
	}


	@Override
	public View getView(Context context, IconStyleConf iconStyle) {
		// Building the view resolves the icon, which may load it.
		return iconStyle.createView(context, getIcon(context), getTitle());
	}

	@Override
	public Draggable pickupCopy(DragTarget pickupFrom) {
		return new ApplicationAction(this);
	}

	@Override
	public void pickupSelf(DragTarget pickupFrom, DragManager container) {
		// Currently nothing
	}

	@Override
	public void remove(DragTarget removeFrom) {
		// Currently nothing
	}
	
	@Override
	public boolean isAlwaysSelected() {
		return false;
	}


	//====================================================
	
}
