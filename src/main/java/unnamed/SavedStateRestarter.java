/*
 * Attaches a saved-state registry to the activity's lifecycle exactly once, and only while that
 * lifecycle is still INITIALIZED.
 */
package unnamed;

import android.os.Bundle;

import app.belleto.app.MainActivity;

import java.util.LinkedHashMap;

public final class SavedStateRestarter {
        public final MainActivity activity;
        public final ActivityInitializer registry;
        public final SpotSupport pendingQueue;
        public final LinkedHashMap restorers;

        public boolean enabled;
        public boolean restored;
        public boolean registered;
        public Bundle savedState;

        /**
         * Starts enabled, with a SpotSupport of 24 and an insertion-ordered map of restorers.
         */
        public SavedStateRestarter(MainActivity activity, ActivityInitializer registry) {
            this.activity = activity;
            this.registry = registry;
            this.pendingQueue = new SpotSupport(24);
            this.restorers = new LinkedHashMap();
            this.enabled = true;
        }

        /**
         * Outside the INITIALIZED state it raises a state error. The first valid call creates the
         * registry, registers a LifecycleObserver holding this restarter and marks it registered;
         * any later call raises an already-attached error.
         */
        public final void attach() {
            LifecycleRegistry lifecycle = this.activity.lifecycle;
            if (lifecycle.currentState != LifecycleState.INITIALIZED) {
                StateChecks.raiseStateMessage("Restarter must be created only during owner's initialization stage");
                return;
            }
            if (!this.registered) {
                this.registry.create();
                lifecycle.addObserver(new LifecycleObserver(2,this));
                this.registered = true;
                return;
            }
            StateChecks.raiseStateMessage("SavedStateRegistry was already attached.");

        }
    }
