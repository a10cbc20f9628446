/*
 * Shows a list of activation locations on a map dialog that fills the window, and formats the
 * detail text for one location. buildRows turns each record into a map row and fills an id-keyed
 * lookup. showMap hands that lookup to the ActivationSession so a tap on the map can be matched
 * back to its record. describeLocation builds the detail text from the record's verified
 * candidates. The map dialog is held in mapDialog and a secondary dialog in listDialog, and
 * dismissDialogs takes both down. After close() sets closed, showMap only runs its finish callback
 * and showDialog does nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

public final class ActivationLocationMap implements AutoCloseable {

    public final DialogController buttonStyler;
    public final HistoryImporter mapSettings;
    public AlertDialog mapDialog;
    public AlertDialog listDialog;
    public final Activity activity;
    public final ThemeColors mapTheme;
    public final DialogController listener;
    public boolean closed;

    public ActivationLocationMap(
            Activity activity,
            ThemeColors mapTheme,
            DialogController listener,
            DialogController buttonStyler,
            HistoryImporter settings
    ) {
        // The theme is the only dependency checked here. The activity, listener and buttonStyler
        // are stored as given.
        if (mapTheme == null) {
            RemoteDataLoader.throwIllegalMessage("Activation location map UI is required");
            throw null;
        }
        this.activity = activity;
        this.mapTheme = mapTheme;
        this.listener = listener;
        this.buttonStyler = buttonStyler;
        // A null settings argument is replaced by a HistoryImporter built from nulls, so
        // mapSettings is never null after construction.
        this.mapSettings = settings != null
                ? settings
                : new HistoryImporter((SharedPreferences) null, null, null);
    }

    /**
     * Builds multi-line text in a fixed order: an optional distance line, the coordinates to five
     * decimals, the location type, then one bullet per candidate that is non-null and
     * active-verified, and a closing line based on how many candidates qualified. For example, a
     * distanceKm of 12.34 gives "12.3 km from your position"; a NaN or infinite distance drops
     * that line.
     */
    public static String describeLocation(ActivationRecord record) {
        int eligible = 0;
        double distance = record.distanceKm;
        StringBuilder details = new StringBuilder();
        if (Double.isFinite(distance)) {
            details.append(String.format(Locale.US, "%.1f km from your position\n", distance));
        }
        details.append(String.format(Locale.US, "Coordinates: %.5f, %.5f\n", record.latitude, record.longitude));
        details.append("Location type: ")
                .append(record.locationType == PointType.POINT ? "Point" : "Unspecified");
        for (ScoredCandidate candidate : (List<ScoredCandidate>) record.candidates) {
            if (candidate == null || !candidate.isActiveVerified()) {
                continue;
            }
            // The post-increment compares the count before it is raised, so the heading is added
            // only before the first qualifying candidate.
            if (eligible++ == 0) {
                details.append("\n\nActivation references:");
            }
            ActivationReference entry = candidate.source;
            ProgramId identifier = entry.program;
            String note = entry.note;
            String grid = entry.gridSquare;
            String area = entry.label;
            // When no program definition matches, the bullet falls back to the raw program id.
            ActivityMode definition = ActivationPrograms.findByKey(identifier);
            details.append("\n• ")
                    .append(definition != null ? definition.displayName : identifier.id)
                    .append(' ')
                    .append(entry.reference);
            // The area label is skipped when it is empty or equals the record name ignoring case,
            // so the name is not repeated on the bullet.
            if (!area.isEmpty() && !area.equalsIgnoreCase(record.name)) {
                details.append(" — ").append(area);
            }
            if (!grid.isEmpty()) {
                details.append(" · ").append(grid);
            }
            details.append("\n  ");
            // CONTAINED_IN and OVERLAPS get their own wording; every other scope reads as verified
            // at this location.
            details.append(
                    candidate.scope == RelationType.CONTAINED_IN
                            ? "Reference applies at this point"
                            : candidate.scope == RelationType.OVERLAPS
                            ? "References overlap at this point"
                            : "Verified at this location"
            );
            if (candidate.kind == LocationConfidence.DETERMINISTIC_MAPPING) {
                details.append(" · catalog cross-reference");
            } else if (candidate.kind == LocationConfidence.EXACT_NAME_MATCH) {
                details.append(" · exact name match");
            } else if (candidate.kind == LocationConfidence.OPERATOR_CONFIRMED) {
                details.append(" · remembered by operator");
            }
            if (!note.isEmpty()) {
                details.append(" · ").append(note);
            }
        }
        // Zero qualifying candidates and more than one each get a closing sentence; exactly one
        // gets none.
        if (eligible == 0) {
            details.append("\n\nNo verified active references are selectable.");
        } else if (eligible > 1) {
            details.append("\n\nThis location supports a multi-program activation.");
        }
        return details.toString();
    }

    /**
     * Clears output before filling it, so output holds only this call's records, keyed by id. A
     * null list gives no rows and an empty map. Null entries are skipped. If two records share an
     * id, both get rows but output keeps only the later one.
     */
    public static ArrayList buildRows(List<ActivationRecord> locations, LinkedHashMap<String, ActivationRecord> output) {
        output.clear();
        ArrayList<Spot2> rows = new ArrayList<>();
        if (locations == null) {
            return rows;
        }
        for (ActivationRecord place : locations) {
            if (place == null) {
                continue;
            }
            output.put(place.id, place);
            List<String> programs = new ArrayList<>();
            List<String> references = new ArrayList<>();
            for (ActivationReference value : (List<ActivationReference>) place.entries()) {
                programs.add(value.program.id);
                references.add(value.program.id + " " + value.reference);
            }
            // Both lists are sorted with the same comparator before they are joined into the row's
            // reference and program text.
            programs.sort(new EntryComparator(0));
            references.sort(new EntryComparator(0));
            String distance = Double.isFinite(place.distanceKm)
                    ? String.format(Locale.US, "%.1f km away", place.distanceKm)
                    : "";
            // Type 6 covers records with zero or several programs, or a single program not matched
            // below; for example, a record whose only program is SOTA gets 3, and one whose only
            // program is CANPARKS stays at 6.
            int programType = 6;
            Set<ProgramId> programIds = place.programIds();
            if (programIds.size() == 1) {
                ProgramId program = programIds.iterator().next();
                if (ProgramId.POTA.equals(program)) {
                    programType = 2;
                } else if (ProgramId.SOTA.equals(program)) {
                    programType = 3;
                } else if (ProgramId.WWFF.equals(program)) {
                    programType = 4;
                } else if (ProgramId.WWBOTA.equals(program)) {
                    programType = 5;
                }
            }
            // An empty place name is shown as "Activation location". References are joined with "
            // · " and program ids with " / ". The blank fields and false flags are fixed for every
            // row.
            Spot2 row = new Spot2(
                    programType,
                    place.id,
                    place.name.isEmpty() ? "Activation location" : place.name,
                    String.join(" · ", references),
                    place.name,
                    String.join(" / ", programs),
                    "",
                    "",
                    "",
                    "",
                    distance,
                    place.latitude,
                    place.longitude,
                    false,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    false
            );
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the dialog in steps: a toolbar with title, recenter and close buttons over a map
     * view, then the map data, then the listeners, then show. The cleanup task is shared by the
     * dismiss listener, the close button and the show-failure path.
     */
    public void showMap(
            String title,
            List<ActivationRecord> locations,
            LatLon observer,
            double currentKilometers,
            boolean recenter,
            BiConsumer<ActivationRecord, ProgramId> onSelect,
            MapContext inspect,
            DispatchRunnable4 finish,
            boolean isProposalMap
    ) {
        // On any early exit, finish is still run so the caller's completion step happens even when
        // no map is shown.
        if (closed || activity.isFinishing() || activity.isDestroyed() || locations == null) {
            if (finish != null) {
                finish.run();
            }
            return;
        }
        // Any dialog still shown is taken down first, so this controller never leaves an earlier
        // map or list dialog open behind the new one.
        dismissDialogs();
        LinkedHashMap<String, ActivationRecord> map = new LinkedHashMap<>();
        ArrayList<Spot2> spots = buildRows(locations, map);
        // Single-element arrays give the viewport task and the cleanup task a shared, mutable
        // pending count and completion flag.
        int[] pendingTasks = new int[1];
        boolean[] completed = new boolean[1];
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mapTheme.surfaceAlt);
        // The minimum size is set to the visible window bounds so the dialog content covers the
        // whole window.
        Rect window = SchedulerSupport.visibleWindowBounds(activity);
        root.setMinimumWidth(window.width());
        root.setMinimumHeight(window.height());
        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(toPixels(12), toPixels(6), toPixels(8), toPixels(6));
        toolbar.setBackgroundColor(mapTheme.surfaceHover);
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextColor(mapTheme.primaryText);
        heading.setTextSize(20f);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTag("activation-location-map-title");
        toolbar.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button recenterButton = new Button(activity);
        recenterButton.setText(R.string.recenter_activation_location_map);
        recenterButton.setTag("activation-location-map-recenter");
        recenterButton.setContentDescription(
                activity.getString(R.string.recenter_activation_location_map_description)
        );
        // Recentering needs a valid observer position, so the button is disabled otherwise.
        recenterButton.setEnabled(observer != null && observer.isValid());
        buttonStyler.styleButton(recenterButton);
        toolbar.addView(recenterButton);
        Button closeButton = new Button(activity);
        closeButton.setText(R.string.close_activation_location_map);
        closeButton.setTag("activation-location-map-close");
        buttonStyler.styleButton(closeButton);
        // Index 0 puts the close button before the title, at the toolbar's start.
        toolbar.addView(closeButton, 0);
        root.addView(toolbar);
        MapView map1 = AdifParser.createMapView(
                activity,
                new TileBitmapCache(activity.getApplicationContext()),
                mapSettings,
                true
        );
        map1.setTag("activation-location-results-map");
        map1.setContentDescription(activity.getString(R.string.activity_map_description));
        // A zero height with weight 1 lets the map take all the height left under the toolbar.
        root.addView(map1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(root)
                .create();
        // mapDialog is set before show() so dismissDialogs and close() can reach this dialog.
        mapDialog = dialog;
        recenterButton.setOnClickListener(new ClickDispatcher2(0, map1));
        map1.activationSession = new ActivationSession(this, map, dialog, onSelect, isProposalMap);
        GeoPoint center = observer == null || !observer.isValid() ? null
                : new GeoPoint(observer.latitude, observer.longitude);
        // The observer grid is a 6-character locator, or empty when there is no valid observer.
        String observerGrid = center == null ? "" : ActivationUtils.toGridLocator(center.latitude,
                center.longitude, 6);
        // A focus radius is applied only with a known centre and a finite, positive distance;
        // otherwise the map keeps its default framing.
        if (center != null && Double.isFinite(currentKilometers) && currentKilometers > 0.0) {
            double meters =
                    Double.isFinite(currentKilometers) && currentKilometers > 0.0 ? currentKilometers
                            : Double.NaN;
            // The value is in kilometres, the unit of the map's focus radius.
            map1.focusRadiusKm = meters;
            map1.fitToContent();
            map1.syncRenderers();
        }
        map1.setData(
                spots,
                center,
        Clock.timeSource.getAsLong(),
                !recenter, false, false, false, null, ObserverConditions.defaults()
        );
        ActivationLocationsTask isolatedTask = new ActivationLocationsTask(
                this,
                map1,
                dialog,
                pendingTasks,
                inspect,
                map,
                observerGrid,
                center,
                recenter
        );
        // Viewport changes on the map run the location task, which shares the pending counter with
        // cleanup.
        map1.viewportListener = new TaskRunner2(2, isolatedTask);
        CallbackTask cleanup = new CallbackTask(completed, pendingTasks, map1, finish, 0);
        dialog.setOnDismissListener(
                new DialogDismissListener(
                        this,
                        dialog,
                        cleanup,
                        0
                )
        );
        closeButton.setOnClickListener(new ActionClickListener6(0, dialog, cleanup));
        dialog.setOnShowListener(
                new DialogShowListener(
                        this,
                        dialog,
                        map1,
                        isolatedTask,
                        0
                )
        );
        try {
            // If show() throws, mapDialog is cleared only if it still points to this dialog.
            // Cleanup then runs so finish still fires, and a toast reports that the map is
            // unavailable.
            dialog.show();
        } catch (RuntimeException | LinkageError e) {
            if (mapDialog == dialog) {
                mapDialog = null;
            }
            cleanup.run();
            Toast.makeText(activity, R.string.activation_location_map_unavailable, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void close() {
        // A second close() returns at once, so closing is idempotent.
        if (closed) {
            return;
        }
        closed = true;
        dismissDialogs();
    }

    /** Takes down what is shown now; the controller stays usable until close(). */
    public void shutdown() {
        dismissDialogs();
    }

    /**
     * Each field is cleared before its dialog is dismissed, so any callback run during the dismiss
     * sees no tracked dialog. A failing dismiss is ignored, so the second dialog is still tried.
     */
    public void dismissDialogs() {
        Dialog listDialog = this.listDialog;
        this.listDialog = null;
        if (listDialog != null) {
            try {
                listDialog.dismiss();
            } catch (RuntimeException | LinkageError ignore) {
            }
        }
        Dialog mapDialog = this.mapDialog;
        this.mapDialog = null;
        if (mapDialog != null) {
            try {
                mapDialog.dismiss();
            } catch (RuntimeException | LinkageError ignore) {
            }
        }
    }

    public int toPixels(int value) {
        // Converts dp to pixels with the display density and rounds; for example, 12 dp at density
        // 2.75 gives 33 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the tracked list dialog. The new dialog is stored before the old one is dismissed,
     * then the new one is shown and passed to listener.dismissDialog. Nothing happens for a null
     * dialog, after close(), or while the activity is finishing or destroyed.
     */
    public void showDialog(AlertDialog dialog) {
        if (dialog == null || closed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog listDialog = this.listDialog;
        this.listDialog = dialog;
        if (listDialog != null) {
            try {
                listDialog.dismiss();
            } catch (RuntimeException | LinkageError ignore) {
            }
        }
        dialog.setOnDismissListener(new DismissListener3(0, this, dialog));
        try {
            dialog.show();
            listener.dismissDialog(dialog);
        } catch (RuntimeException | LinkageError e) {
            // If showing fails, the field is reset only if it still points to this dialog, so a
            // dialog tracked in the meantime is kept.
            if (this.listDialog == dialog) {
                this.listDialog = null;
            }
        }
    }
}
