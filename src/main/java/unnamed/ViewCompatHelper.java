/*
 * Compatibility helpers for reading a view's accessibility pane title and routing unhandled key
 * events below API 28. Key routing keeps a per-view UnhandledKeyDispatcher in a view tag. The
 * dispatcher remembers the last key event it saw and maps key codes to weak references of target
 * views.
 */
package unnamed;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import app.belleto.app.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class ViewCompatHelper {
    public static Field reflectedField;
    public static boolean reflectionChecked;

    static {
        new WeakHashMap<>();
    }

    public static CharSequence getAccessibilityPaneTitle(View view) {
        Object title;
        // From API 28 the platform getter is used. Older versions read a view tag and return null
        // for anything that is not a CharSequence.
        if (Build.VERSION.SDK_INT >= 28) {
            title = ViewApi28.getAccessibilityPaneTitle(view);
        } else {
            title = view.getTag(R.id.tag_accessibility_pane_title);
            if (!CharSequence.class.isInstance(title)) {
                title = null;
            }
        }
        return (CharSequence) title;
    }

    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        // From API 28 the platform handles this, so the helper reports the event as not handled.
        if (Build.VERSION.SDK_INT >= 28)
            return false;
        ArrayList arrayList = UnhandledKeyDispatcher.listeners;
        UnhandledKeyDispatcher result = (UnhandledKeyDispatcher) view.getTag(R.id.tag_unhandled_key_event_manager);
        // The dispatcher is created lazily on the first event for this view and stored in its tag.
        if (result == null) {
            result = new UnhandledKeyDispatcher();
            result.attachedViews = null;
            result.viewTags = null;
            result.activeView = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, result);
        }
        Reference weakReference = result.activeView;
        // The same event object arriving again returns false, so one event is not processed twice.
        if (weakReference != null && weakReference.get() == keyEvent) {
            return false;
        } else {
            result.activeView = new WeakReference(keyEvent);
            SparseArray sparseArray = result.viewTags;
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                result.viewTags = sparseArray;
            }
            weakReference = null;
            // Action 1 is KeyEvent.ACTION_UP. On key up, the key code's entry is taken and
            // removed, so a down/up pair uses the mapping once.
            if (keyEvent.getAction() == 1) {
                int index = sparseArray.indexOfKey(keyEvent.getKeyCode());
                if (index >= 0) {
                    weakReference = (WeakReference) sparseArray.valueAt(index);
                    sparseArray.removeAt(index);
                }
            }
            if (weakReference == null) {
                // Other actions read the mapping without removing it. If the key code has no
                // mapping, the event is not handled.
                weakReference = (WeakReference) sparseArray.get(keyEvent.getKeyCode());
                if (weakReference == null) {
                    return false;
                }
            }
            View view3 = (View) weakReference.get();
            // When the target view has been collected or detached, or has no listeners, the method
            // falls through and returns true.
            if (view3 != null && view3.isAttachedToWindow()) {
                ArrayList arrayList2 = (ArrayList) view3.getTag(R.id.tag_unhandled_key_listeners);
                if (arrayList2 != null) {
                    int i = arrayList2.size() - 1;
                    if (i >= 0) {
                        // The last registered listener cannot be invoked here.
                        arrayList2.get(i);
                        RemoteDataLoader.throwClassCast();
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
