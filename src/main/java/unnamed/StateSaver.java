package unnamed;

import android.os.Bundle;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds a Bundle from its payload. Kind 0 saves a MainActivity's component state, and any other
 * kind saves a RadioOperatingController's stored maps.
 */
public final class StateSaver implements BundleProvider {
	public final Object payload;
	public final int kind;

	public StateSaver(final int kind, final Object payload) {
		super();
		this.kind = kind;
		this.payload = payload;
	}

	@Override
	public final Bundle toBundle() {
		switch (this.kind) {
			default: {
				final RadioOperatingController host = (RadioOperatingController)this.payload;
				final LinkedHashMap values = (LinkedHashMap)host.fourth;
				Map valueSnapshot;
				// Each map is copied before the loop, so the loop walks a fixed set of entries
				// even if putValue changes the live map. Empty and single-entry maps skip the full
				// copy.
				switch (values.size()) {
					case 0: {
						valueSnapshot = Defaults3.empty;
						break;
					}
					case 1: {
						final Map.Entry entry = (Map.Entry)values.entrySet().iterator().next();
						valueSnapshot = Collections.singletonMap(entry.getKey(), entry.getValue());
						break;
					}
					default: {
						valueSnapshot = new LinkedHashMap(values);
					}
				}
				final Iterator iterator = valueSnapshot.entrySet().iterator();
				while (iterator.hasNext()) {
					final Map.Entry entry = (Map.Entry)iterator.next();
					// Stores each buffer's current value under its key.
					host.putValue(((Buffer)entry.getValue()).getValue(), (String)entry.getKey());
				}
				final LinkedHashMap providers = (LinkedHashMap)host.second;
				Map providerSnapshot;
				switch (providers.size()) {
					case 0: {
						providerSnapshot = Defaults3.empty;
						break;
					}
					case 1: {
						final Map.Entry entry = (Map.Entry)providers.entrySet().iterator().next();
						providerSnapshot = Collections.singletonMap(entry.getKey(), entry.getValue());
						break;
					}
					default: {
						providerSnapshot = new LinkedHashMap(providers);
					}
				}
				for (final Map.Entry entry : (Set<Map.Entry>)providerSnapshot.entrySet()) {
					// Each provider adds a nested Bundle under its key.
					host.putValue(((BundleProvider)entry.getValue()).toBundle(), (String)entry.getKey());
				}
				// Read after both putValue loops; the pairs keep the map's insertion order.
				final LinkedHashMap regular = (LinkedHashMap)host.first;
				ObjectPair[] pairs;
				if (regular.isEmpty()) {
					pairs = new ObjectPair[0];
				}
				else {
					final ArrayList list = new ArrayList(regular.size());
					for (final Map.Entry entry : (Set<Map.Entry>)regular.entrySet()) {
						list.add(new ObjectPair((String)entry.getKey(), entry.getValue()));
					}
					pairs = (ObjectPair[])list.toArray(new ObjectPair[0]);
				}
				return BundleFactory.fromPairs(Arrays.copyOf(pairs, pairs.length));
			}
			case 0: {
				final MainActivity activity = (MainActivity)this.payload;
				final Bundle bundle = new Bundle();
				final ComponentState state = activity.componentState;
				final LinkedHashMap registered = state.registeredCodes;
				// Codes and keys come from the same map in the same order, so index i of the two
				// lists belongs to the same registration.
				bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(registered.values()));
				bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(registered.keySet()));
				bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(state.launchedKeys));
				// A copy of the pending results is stored, not the live Bundle.
				bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(state.pendingResults));
				return bundle;
			}
		}
	}
}
