package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset.
 */
public class DialogHost {
    public Object openDialog;
    public AppSupport support;
    public Activity activity;
    public MainActivityBridge bridge;
    public boolean paused;
    public Context context;
    public Object activeDialog;
    public Object searchTarget;
    public Object activationSearch;
    public java.util.Collection items;
    public Object handle;
    public Object launcher;
    public Object locations;
    /** True while a location search of the add-location dialog runs. */
    public boolean searching;
    public Button addButton;
    public Object searchDialog;

}
