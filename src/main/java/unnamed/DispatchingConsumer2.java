/*
 * Consumer whose constructor picks one of two behaviours through mode; accept then casts the
 * shared Object fields back to the types that constructor stored. Mode 0 handles a location search
 * result. On failure or no items it writes a status line to the text view. When enabled it offers
 * up to ten nearest matching locations in a dialog whose choice reaches the callback, otherwise it
 * passes all locations to the map view. Mode 1 handles the Boolean outcome of a settings save,
 * acting only while a shared flag is set, and then forwards the outcome to the listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class DispatchingConsumer2
       implements java.util.function.Consumer {
   /**
    * The fields are typed Object because the two constructors store different types in them, so a
    * field's meaning depends on which constructor ran and accept must cast to match.
    */
   public final Object holder;
   public final Object model;
   public final Object extra;
   public final boolean enabled;
   public final Object view;
   public final Consumer callback;
   public final int mode;

   /**
    * Mode 0 constructor: the session, program and coordinates are used once a location search
    * completes, and the text view receives the status messages.
    */
   public DispatchingConsumer2(ActivationSession2 holder, ProgramId model, boolean enabled, LatLon extra, TextView view, Consumer callback) {
      mode = 0;
      this.holder = holder;
      this.model = model;
      this.enabled = enabled;
      this.extra = extra;
      this.view = view;
      this.callback = callback;
   }

   @Override
   public final void accept(Object value) {
      switch (mode) {
         case 0x0:
             Object holder2 = this.holder;
             ProgramId programId = (ProgramId) model;
             boolean flag = enabled;
             LatLon latLon = (LatLon) extra;
             TextView textView = (TextView) view;
             Consumer consumer = callback;
             ActivationSession2 activationSession = (ActivationSession2) holder2;
             LocationSearchResult locationSearchResult = (LocationSearchResult) value;

             AppSupport appSupport = (AppSupport) activationSession.firstFeed;
             ThemeColors themeColors = (ThemeColors) activationSession.settings;
             Activity activity = (Activity) activationSession.owner;
             List locations = locationSearchResult.items;
             CatalogLookupResult remotePage = locationSearchResult.status;
             int statusCode = remotePage.status;
             String statusMessage = remotePage.message;
             // Any status other than 1 ends here, and so does status 1 with an empty list; the
             // text turns orange, an empty server message falls back to a fixed text, and any
             // other message gets the manual-entry suffix.
             if (statusCode != 1 || locations.isEmpty()) {
                textView.setText(statusMessage.isEmpty() ? "No matching cached locations; manual entry remains available."
                      : statusMessage + "; manual entry remains available.");
                textView.setTextColor(themeColors.orange);
                return;
             }
             // When enabled, a list dialog is shown. Otherwise every location, with the given
             // coordinates, goes to the map view, whose picks reach the callback through
             // KindedBiConsumer.
             if (flag) {
              // A null program yields an empty list and so the no-match message. Records with NaN,
              // infinite or negative distance are dropped, equal distances are ordered by country
              // and then name, and at most ten are kept; distances 2.0, 0.5 and 0.5 put the two
              // 0.5 records first, ordered by country.
              List<ActivationRecord> selectedLocations = programId == null ? Collections.emptyList() : ((List<ActivationRecord>) locations).stream()
                      .filter(Objects::nonNull)
                      .filter(record -> Double.isFinite(record.distanceKm) && record.distanceKm >= 0D)
                      .filter(record -> record.getPrograms().contains(programId))
                      .sorted(Comparator.comparingDouble((ActivationRecord record) -> record.distanceKm)
                              .thenComparing(record -> record.country)
                              .thenComparing(record -> record.name))
                      .limit(10L).collect(Collectors.toUnmodifiableList());
             if (selectedLocations.isEmpty()) {
                textView.setText(R.string.no_matching_cached_activation_locations);
                textView.setTextColor(themeColors.orange);
             } else {
                 String[] labels = selectedLocations.stream()
                         .map(record -> {
                             // The measurement system is read again for each label, so every label
                             // uses the current setting.
                             MeasurementSystem measurement =
                                     ((MainActivityBridge) appSupport.primary).getCapabilities();
                             if (record == null) {
                                 return "Activation location unavailable";
                             }
                             String name = record.name;
                             if (programId == null) {
                                 return "Activation location unavailable";
                             }
                             // Only references belonging to this program are collected; they are
                             // sorted with KindedComparator and joined on a second line of the
                             // label.
                             List<String> refs = new ArrayList<>();
                             for (ActivationReference ref : (List<ActivationReference>) record.getReferences()) {
                                 if (programId.equals(ref.program)) {
                                     refs.add(ref.reference);
                                 }
                             }
                             refs.sort(new KindedComparator(0));
                             // Distances are kept in km, so the imperial case divides by 1.609344;
                             // 16.09344 km gives 10 before formatNumber, followed by "mi".
                             return (name.isEmpty() ? "Activation location" : name)
                                     + (refs.isEmpty() ? "" : "\n" + String.join(" · ", refs))
                                     + " · " + MeasurementSystem.formatNumber(
                                     measurement == MeasurementSystem.METRIC
                                             ? record.distanceKm
                                             : record.distanceKm / 1.609344D, 1)
                                     + " " + (measurement == MeasurementSystem.METRIC
                                     ? "km" : "mi");
                         }).toArray(String[]::new);
          // The title uses the program's display name when findByKey knows the program, and the
          // raw id otherwise.
          ActivityMode activityMode = ActivationPrograms.findByKey(programId);
                // The click listener receives the same selectedLocations list the labels came
                // from, so labels and list entries must stay in the same order for a tapped row to
                // map to its record.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                         .setTitle(activity.getString(R.string.nearby_locations_title,
                                 activityMode == null ? programId.id
                                         : activityMode.displayName))
                         .setItems(labels, new DialogClickListener2(
                                 0, consumer, selectedLocations))
                         .setNegativeButton(R.string.action_cancel, null)
                         .create();
                // The dialog is stored on the session before it is shown, and the dismiss listener
                // receives both the session and this particular dialog.
                activationSession.dialog = dialog;
                dialog.setOnDismissListener(new DismissListener3(
                        1, activationSession, dialog));
                dialog.show();
                ((AppSupport) activationSession.secondFeed).showDialog(dialog);
             }
             } else {
                ((ActivationLocationMap) activationSession.host)
                      .showMap(activity.getString(R.string.cached_locations_title,
                            programId.id),
                            locations, latLon, Double.NaN,
                            ((ActivityBinding) appSupport.secondary).isNetworkAvailable(),
                            new KindedBiConsumer(consumer, 0), null, null, false);
             }
             return;
         default:
            // Mode 1 path: the value is the Boolean outcome of a save, and the fields hold the
            // shared flag, the one-element pending-save array and the poller.
            Object holder3 = this.holder;
            AtomicBoolean flag2 = (AtomicBoolean) model;
            boolean savingFlag = enabled;
            boolean[] pendingSave = (boolean[]) extra;
            PollTask poller = (PollTask) view;
            Boolean nextEnabled = (Boolean) value;
            CheckedChangeConsumer listener = (CheckedChangeConsumer) callback;
            SpotsController spotsController = (SpotsController) holder3;
            Context context = spotsController.activity;
            // Once the shared flag is false, nothing happens at all, not even the listener call.
            if (flag2.get()) {
                // A false outcome shows an error. A true one records savingFlag in the shared
                // array slot and activates or pauses the poller to match.
                if (!nextEnabled) {
                    spotsController.host.showError(
                            context.getString(R.string.spots_nws_weather_status),
                            context.getString(R.string.spots_nws_settings_save_failed));
                }
                else {
                    pendingSave[0] = savingFlag;
                    poller.setActive(savingFlag);
                }
                listener.accept(nextEnabled);
            }
            return;
      }
   }

   /**
    * Mode 1 constructor; its arguments come in a different order from the mode 0 constructor's,
    * with the array before the boolean.
    */
   public DispatchingConsumer2(SpotsController holder, AtomicBoolean model, boolean[] extra, boolean enabled, PollTask view, CheckedChangeConsumer callback) {
      mode = 1;
      this.holder = holder;
      this.model = model;
      this.extra = extra;
      this.enabled = enabled;
      this.view = view;
      this.callback = callback;
   }
}
