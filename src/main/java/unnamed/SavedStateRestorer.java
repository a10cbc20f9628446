/*
 * Saved-state provider registered under androidx.savedstate.Restarter. It writes its set of class
 * names to restore, in insertion order, as the classes_to_restore string list.
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public final class SavedStateRestorer implements BundleProvider {
    public final LinkedHashSet classesToRestore;

    public SavedStateRestorer(RuntimeServiceHub appServices) {
        this.classesToRestore = new LinkedHashSet();
        appServices.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = BundleFactory.create(Arrays.copyOf(new ObjectPair[0], 0));
        List restoreList = CollectionsUtil.toList(this.classesToRestore);
        // The list is used as is when it is already an ArrayList and is copied into one otherwise,
        // since putStringArrayList takes only an ArrayList.
        bundle.putStringArrayList("classes_to_restore", restoreList instanceof ArrayList ? (ArrayList<String>) restoreList : new ArrayList<>(restoreList));
        return bundle;
    }

}
