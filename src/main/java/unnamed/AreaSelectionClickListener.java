/*
 * Handles a dialog item click in one of two ways, chosen by kind, with the six Object fields cast
 * to different types in each branch. With kind 0 it disables a send button and passes a QSO
 * record, together with a ReplyHandler, to a BiConsumer. With any other kind it stores the chosen
 * AwardScope in a shared one-slot array. It then builds, once per scope, overlay data that tallies
 * the contacts by US state or by DXCC entity and matches them to shapes from a raw resource,
 * caching the result in an EnumMap. After that it refreshes the map, fits the camera to the path
 * layer when allowed, clears the dialog dim and dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.belleto.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONException;

public final class AreaSelectionClickListener implements DialogInterface.OnClickListener {
   public final Object host;
   public final Object button;
   public final Object areaMap;
   public final Object contacts;
   public final Object label;
   public final Object controller;
   /**
    * Picks the branch in onClick: 0 is the send path, and every other value is the area-selection
    * path.
    */
   public final int kind;

   public AreaSelectionClickListener(Object host, Object button, Object areaMap, Object contacts, Object label, Object controller, int kind) {
      this.kind = kind;
      this.host = host;
      this.button = button;
      this.areaMap = areaMap;
      this.contacts = contacts;
      this.label = label;
      this.controller = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0: {
            LogbookView logbook = (LogbookView) this.host;
            View sendButton = (Button) this.button;
            BiConsumer consumer = (BiConsumer) this.areaMap;
            QsoRecord2 qso = (QsoRecord2) this.contacts;
            TextView statusLabel = (TextView) this.label;
            DispatchRunnable dispatcher = (DispatchRunnable) this.controller;
            // The button is disabled before the consumer runs, and the same button is handed to
            // the ReplyHandler along with the label and dispatcher.
            sendButton.setEnabled(false);
            consumer.accept(qso, new ReplyHandler(logbook, statusLabel, dispatcher, sendButton, 4));
            return;
         }
         default: {
            QrzLogbookPanel panel = (QrzLogbookPanel) this.host;
            AwardScope[] selection = (AwardScope[]) this.button;
            EnumMap overlays = (EnumMap) this.areaMap;
            List contactList = (List) this.contacts;
            MapViewUpdater updater = (MapViewUpdater) this.label;
            MapView mapView = (MapView) this.controller;
            // which is used as an ordinal, so the dialog items must follow the declaration order
            // of AwardScope.
            AwardScope chosen = AwardScope.values()[which];
            // Slot 0 of the shared array holds the current choice; the cache key and the camera
            // check below read it back from there.
            selection[0] = chosen;
            AwardScope grids = AwardScope.GRIDS;
            AwardScope none = AwardScope.NONE;
            // Area overlays are computed once per kind and cached in the map.
            if (chosen != grids && chosen != none && !overlays.containsKey(chosen)) {
               AwardScope selected = selection[0];
               int ordinal = selected.ordinal();
               int areaKind;
               // Ordinal 1 gives area kind 1 (US states) and ordinal 2 gives area kind 2 (DXCC);
               // any other scope that is neither GRIDS nor NONE reaches Checks.fail.
               if (ordinal != 1) {
                  if (ordinal != 2) {
                     Checks.fail("No geographic areas for view");
                     return;
                  }
                  areaKind = 2;
               } else {
                  areaKind = 1;
               }
               LinkedHashMap<String, AreaTally> tallies = new LinkedHashMap<>();
               int unmatched;
               if (contactList != null) {
                  unmatched = 0;
                  for (QsoRecord2 qso : (List<QsoRecord2>) contactList) {
                     if (qso != null) {
                        long time = qso.timestamp;
                        Map stateCodes = AreaCodes.stateCodes;
                        String countryName = qso.country;
                        String stateName = qso.state;
                        String country = AreaCodes.normalize(countryName);
                        // An area key that stays empty counts the contact as unmatched.
                        String areaKey = "";
                        // Country normalisation: an empty name stays empty, the four US spellings
                        // become "US", an existing two-letter code is kept, and any other name is
                        // looked up in countryCodes, defaulting to "" when not found.
                        if (country.isEmpty()) {
                           country = "";
                        } else if (!country.equals("UNITED STATES") && !country.equals("UNITED STATES OF AMERICA")
                              && !country.equals("USA") && !country.equals("U.S.A.")) {
                           if (!country.matches("[A-Z]{2}")) {
                              country = (String) AreaCodes.countryCodes.getOrDefault(country, "");
                           }
                        } else {
                           country = "US";
                        }
                        resolve: {
                           if (areaKind == 2) {
                              // DXCC entity: explicit entity first, then derived from country and state.
                              String dxcc = qso.dxcc;
                              String entity;
                              if (dxcc == null) {
                                 entity = "";
                              } else {
                                 entity = dxcc.trim();
                              }
                              // A non-empty entity that is not in knownEntities leaves the key
                              // empty, because the fallback rules below run only when no entity
                              // was given.
                              if (DxccCodes.knownEntities.contains(entity)) {
                                 areaKey = entity;
                              } else if (entity.isEmpty()) {
                                 // For US contacts the state code picks a fixed key for AK, for HI
                                 // or for any other known state; PR and unknown states fall
                                 // through to the country lookup.
                                 if ("US".equals(country)) {
                                    String state = (String) stateCodes.getOrDefault(AreaCodes.normalize(stateName), "");
                                    if ("AK".equals(state)) {
                                       areaKey = "6";
                                       break resolve;
                                    }
                                    if ("HI".equals(state)) {
                                       areaKey = "110";
                                       break resolve;
                                    }
                                    if (!state.isEmpty() && !"PR".equals(state)) {
                                       areaKey = "291";
                                       break resolve;
                                    }
                                 }
                                 String province;
                                 // Canadian contacts with a known province other than NS share key
                                 // "1"; everything else takes its key from byCountryCode, or ""
                                 // when the country is not listed.
                                 if ("CA".equals(country)
                                       && !(province = (String) AreaCodes.provinceCodes.getOrDefault(AreaCodes.normalize(stateName), ""))
                                       .isEmpty() && !"NS".equals(province)) {
                                    areaKey = "1";
                                 } else {
                                    areaKey = (String) DxccCodes.byCountryCode.getOrDefault(country, "");
                                 }
                              }
                           } else if ("US".equals(country)) {
                              String state = AreaCodes.normalize(stateName);
                              if (state.startsWith("US-")) {
                                 state = state.substring(3);
                              }
                              String code = (String) stateCodes.getOrDefault(state, "");
                              if (!code.isEmpty()) {
                                 areaKey = "US-".concat(code);
                              }
                           }
                        }
                        if (areaKey.isEmpty()) {
                           unmatched++;
                        } else {
                           AreaTally previous = tallies.get(areaKey);
                           // Callsign and time are replaced only by a strictly later contact. For
                           // example, K1A at t=100 followed by K1B at t=100 gives count 2,
                           // callsign K1A and time 100.
                           boolean newer = !(previous != null && time <= previous.latestTime);
                           int count = previous == null ? 1 : previous.count + 1;
                           String callsign = newer ? qso.callsign : previous.callsign;
                           long latest = newer ? time : previous.latestTime;
                           tallies.put(areaKey, new AreaTally(count, latest, areaKey, callsign));
                        }
                     }
                  }
               } else {
                  unmatched = 0;
               }
               // The read-only copy keeps the insertion order of first appearance, which sets the
               // order of the geometry list built below.
               Map areasByKey = Collections.unmodifiableMap(new LinkedHashMap<>(tallies));
               Resources resources = ((Activity) panel.deps).getResources();
               Set keys = areasByKey.keySet();
               AreaLoadResult loaded;
               // With no keys, no resource is read and the result is empty but not marked as
               // failed.
               if (keys.isEmpty()) {
                  loaded = new AreaLoadResult(Collections.EMPTY_MAP, false);
               } else {
                  int kindIndex = AreaKinds.indexOf(areaKind);
                  int[] resourceIds;
                  if (kindIndex != 0) {
                     if (kindIndex != 1) {
                        Checks.fail("Unknown area kind");
                        return;
                     }
                     resourceIds = new int[]{R.raw.worked_dxcc};
                  } else {
                     resourceIds = new int[]{R.raw.worked_us_states};
                  }
                  LinkedHashMap shapes = new LinkedHashMap<>();
                  // Any load error throws away every shape loaded so far and marks the result
                  // failed, so every tally then counts as unmatched.
                  try {
                     for (int resourceId : resourceIds) {
                        AreaShapeLoader.load(resources, resourceId, keys, shapes);
                     }
                     loaded = new AreaLoadResult(shapes, false);
                  } catch (IOException | JSONException | RuntimeException e) {
                     loaded = new AreaLoadResult(Collections.EMPTY_MAP, true);
                  }
               }
               ArrayList geometries = new ArrayList<>();
               Map loadedShapes = (Map) loaded.areas;
               // Tallies with no loaded shape add their full count to unmatched. The total is
               // therefore the contacts with no key plus the contacts whose key has no shape; null
               // list entries are not counted.
               for (Object value : areasByKey.values()) {
                  AreaTally tally = (AreaTally) value;
                  AreaShape shape = (AreaShape) loadedShapes.get(tally.key);
                  if (shape == null) {
                     unmatched += tally.count;
                     continue;
                  }
                  geometries.add(shape.geometry);
               }
               ReadOnlyList collection = new ReadOnlyList((List) geometries);
               overlays.put(selected, new AreaOverlayData(collection, areasByKey, loadedShapes, unmatched, loaded.failed));
            }
            // The updater runs on every click, including GRIDS, NONE and scopes whose overlay is
            // already cached.
            updater.run();
            if (selection[0] != none) {
               boolean userMoved = mapView.viewport.locked;
               MapCamera camera = mapView.viewport;
               // The camera is refitted only when the viewport is not locked, the path layer has
               // items and the view has been laid out with a non-zero size.
               if (!userMoved && !mapView.pathLayer.items.isEmpty() && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                  camera.setState(camera.latitude, camera.longitude, camera.zoom, false);
                  camera.fitBounds(mapView.pathLayer, mapView.getWidth(), mapView.getHeight());
                  mapView.syncRenderers();
               }
            }
            // The dim is cleared before dismissing; a dialog with no window is simply dismissed.
            Window window = ((AlertDialog) dialog).getWindow();
            if (window != null) {
               window.setDimAmount(0.0F);
            }
            dialog.dismiss();
            return;
         }
      }
   }
}
