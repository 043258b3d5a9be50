/*
 * Holds a list of Draggable items and is hidden from embedding, with no editor. The list is
 * serialised whole. removeInvalid drops items that no longer pass isValid for a given context, and
 * merge folds the stored items into a caller's list and then adopts that list.
 */
package com.belsalin.home.conf;

import android.content.Context;
import android.view.ViewGroup;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.Slog;
import com.belsalin.home.drag.Draggable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrayValuesConf extends ValuedConfigurable<List<Draggable>>
{
    private static final String LK = "TVC";
    private List<Draggable> value = new ArrayList<Draggable>();
    
    public TrayValuesConf(ConfigurableContainer container, String key)
    {
        super(container, key);
        setEmbedMode(EmbedMode.HIDDEN);
    }
    
    public void addVisual(ViewGroup target, ActivityLauncher launcher)
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void read(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        value = (List<Draggable>)is.readObject();
    }

    public void removeInvalid(Context context)
    {
        Slog.d(LK, "removeInvalid");
        // Removal goes through the iterator so the list can change while it is walked; the list
        // must support removal.
        Iterator<Draggable> it = value.iterator();
        while(it.hasNext())
        {
            Draggable draggable = it.next();
            if(!draggable.isValid(context))
            {
                Slog.d(LK, "removing an invalid draggable");
                it.remove();
            }
        }
    }

    public void merge(List<Draggable> startList)
    {
        Slog.d(LK, "merging");
        // When both are the same list there is nothing to add.
        if(this.value == startList)
        {
            return;
        }
        // Example: stored [A, B] and startList [B, C] make startList [B, C, A]. Duplicates are
        // judged by equals, and the caller's list is changed in place and then kept as the value.
        for(Draggable draggable : this.value)
        {
            if(!startList.contains(draggable))
            {
                startList.add(draggable);
            }
        }
        this.value = startList;
    }
    
    @Override
    public void write(ObjectOutputStream os) throws IOException
    {
        os.writeObject(value);
    }

    @Override
    public List<Draggable> get()
    {
        return value;
    }

    @Override
    public void set(List<Draggable> value)
    {
        this.value = value;
    }
}
