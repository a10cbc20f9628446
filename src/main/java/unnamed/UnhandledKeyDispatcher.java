/*
 * Searches a view tree for a target of unhandled key events, using a weak map of attached views as
 * the gate for which views are visited. findUnhandledTarget recurses depth-first and returns the
 * first non-null result from a child.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import app.belleto.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyDispatcher {
    public static final ArrayList listeners = new ArrayList();
    public WeakReference activeView;

    public SparseArray viewTags;

    public WeakHashMap attachedViews;

    public final View findUnhandledTarget(View view) {
        // A null map or a view not in it ends the search there, so the subtrees of such views are
        // never examined.
        if (attachedViews == null || !attachedViews.containsKey(view)) {
            return null;
        }

        if (view instanceof ViewGroup group) {
            // Children are tried from the highest index down to 0, so later children take
            // precedence.
            for (int i = group.getChildCount() - 1; i >= 0; --i) {
                View candidate = findUnhandledTarget(group.getChildAt(i));
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        ArrayList registered = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
        if (registered != null) {
            int last = registered.size() - 1;
            if (last >= 0) {
                RemoteDataLoader.throwClassCast();
            }
        }

        return null;
    }
}
