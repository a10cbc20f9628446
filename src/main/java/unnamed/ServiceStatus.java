/*
 * Holds one of three sets of values, chosen by the constructor: a radio readiness summary, an
 * activity with its bridge and two picker launchers, or a workspace page entry with empty item and
 * callback lists. The fields are untyped, so readers must cast them to what that constructor
 * stored.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServiceStatus {

    public boolean enabled;
    public final Object callbacks;
    public final Object items;
    public final Object owner;
    public final Object source;

    /**
     * Blockers are joined with " · " into items, and an unverified control state is reported only
     * when USB works. For example, RX ok with TX and USB down gives "TX audio unavailable · USB
     * control unavailable".
     */
    public ServiceStatus(RadioStatus3 status, QsoRecord2 onReady,
                          List onError, OperatingMode type,
                          boolean unifiedSnrMethod) {
        this.owner = onReady;
        this.callbacks = type;
        this.enabled = unifiedSnrMethod;
        ArrayList<String> blockers = new ArrayList<>();
        if (!status.rxOk) {
            blockers.add("RX audio unavailable");
        }
        if (!status.txOk) {
            blockers.add("TX audio unavailable");
        }
        if (!status.usbOk) {
            blockers.add("USB control unavailable");
        } else if (!status.controlOk) {
            blockers.add("Radio identity or CAT state not verified");
        }
        this.items = String.join(" · ", blockers);
        // source keeps its own unmodifiable copy, so later changes to onError do not show here.
        this.source = Collections.unmodifiableList(new ArrayList<>(onError));
    }

    public ServiceStatus(Activity activity, MainActivityBridge state, PickerLauncher input,
                          PickerLauncher emit) {
        this.items = activity;
        this.callbacks = state;
        this.owner = input;
        this.source = emit;
    }

    public ServiceStatus(WorkspaceController workspaceController, WorkspacePage page) {
        this.source = workspaceController;
        this.owner = page;
        this.items = new ArrayList<>();
        this.enabled = false;
        // A CopyOnWriteArrayList lets callbacks be iterated while others are added or removed,
        // without a ConcurrentModificationException.
        this.callbacks = new CopyOnWriteArrayList<>();
    }
}
