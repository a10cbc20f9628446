package unnamed;

import android.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.function.BiConsumer;

/**
 * What a map of activation locations needs when a spot is tapped: the controller that owns the
 * map dialog, the locations by spot id, the map dialog itself, the action that starts an
 * activation at a chosen location, and whether the user picks the program (proposal map) or the
 * first one is taken.
 */
public final class ActivationSession {
    public final ActivationLocationMap controller;
    public final LinkedHashMap<String, ActivationRecord> locationsBySpotId;
    public final AlertDialog parentDialog;
    public final BiConsumer onStart;
    public final boolean multiSelect;

    public ActivationSession(ActivationLocationMap controller, LinkedHashMap<String, ActivationRecord> locationsBySpotId,
            AlertDialog parentDialog, BiConsumer onStart, boolean multiSelect) {
        this.controller = controller;
        this.locationsBySpotId = locationsBySpotId;
        this.parentDialog = parentDialog;
        this.onStart = onStart;
        this.multiSelect = multiSelect;
    }
}
