/*
 * Applies the selected award view to the logbook map. It picks the area layer for the mode, swaps
 * that layer into the MapView with a new select listener, sets the button label, and then fills or
 * hides the summary text using plural-aware counts.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class MapViewUpdater implements Runnable {
   public final QrzLogbookPanel host;
   public final AwardScope[] viewModes;
   public final EnumMap statsByMode;
   public final ReadOnlyList defaultSet;
   public final MapView mapView;
   public final ItemList dataSource;
   public final Button button;
   public final TextView summaryView;

   public MapViewUpdater(QrzLogbookPanel host, AwardScope[] viewModes, EnumMap statsByMode, ReadOnlyList defaultSet, MapView mapView, ItemList dataSource, Button button, TextView summaryView) {
      this.host = host;
      this.viewModes = viewModes;
      this.statsByMode = statsByMode;
      this.defaultSet = defaultSet;
      this.mapView = mapView;
      this.dataSource = dataSource;
      this.button = button;
      this.summaryView = summaryView;
   }

   @Override
   public final void run() {
      ItemList source = this.dataSource;
      Map workedGrids = (Map) source.items;
      QrzLogbookPanel panel = this.host;
      Context context = (Activity) panel.deps;
      AwardScope[] modes = this.viewModes;
      // Only the first element of viewModes is read, so the mode comes from whatever the array
      // holds when run executes.
      AwardScope mode = modes[0];
      EnumMap stats = this.statsByMode;
      AreaOverlayData areaSummary = (AreaOverlayData) stats.get(mode);
      ReadOnlyList areas;
      // GRIDS uses the default set. Other modes take the area list from their stats entry, or
      // nothing if that entry is missing.
      if (mode == AwardScope.GRIDS) {
         areas = this.defaultSet;
      } else if (areaSummary == null) {
         areas = null;
      } else {
         areas = areaSummary.areaList;
      }

      BackgroundTask selectListener = new BackgroundTask(panel, modes, source, stats, 8);
      // A missing layer becomes an empty list, so pathLayer is never set to null.
      ReadOnlyList layer = areas == null ? new ReadOnlyList(Collections.emptyList()) : areas;

      MapView mapView = this.mapView;
      mapView.pathLayer = layer;
      // The cache is cleared after the layer swap so that nothing cached for the previous layer
      // survives into the redraw that invalidate requests.
      mapView.pathCache.clear();
      mapView.spotSelectListener = selectListener;
      mapView.invalidate();
      int labelRes;
      // The label follows the enum ordinal. Any other ordinal logs a warning and returns after the
      // map has already been updated, leaving the button and summary as they were.
      switch (mode.ordinal()) {
         case 0:
            labelRes = R.string.logbook_map_view_worked;
            break;
         case 1:
            labelRes = R.string.logbook_map_view_states;
            break;
         case 2:
            labelRes = R.string.logbook_map_view_countries;
            break;
         case 3:
            labelRes = R.string.logbook_map_view_none;
            break;
         default:
            Log2.warn("Unknown map view");
            return;
      }
      this.button.setText(labelRes);

      TextView summary = this.summaryView;
      // NONE hides the summary and skips the counts.
      if (mode == AwardScope.NONE) {
         summary.setVisibility(View.GONE);
         return;
      }

      summary.setVisibility(View.VISIBLE);
      // For grids, the worked count is the size of the items map and the second phrase uses
      // source.count. For example, 12 map entries and 3 give two plural phrases that are joined by
      // the summary string.
      if (mode == AwardScope.GRIDS) {
         Object[] args = new Object[2];
         args[0] = context.getResources()
               .getQuantityString(R.plurals.logbook_map_worked_grid_count, workedGrids.size(), Integer.valueOf(workedGrids.size()));
         Resources resources = context.getResources();
         int unknownCount = source.count;
         args[1] = resources.getQuantityString(R.plurals.logbook_map_unknown_grid_qso_count, unknownCount, unknownCount);
         summary.setText(context.getString(R.string.logbook_map_summary, args));
         return;
      }

      // With no stats entry for a non-grid mode, the summary stays visible with its previous text.
      if (areaSummary != null) {
         Map workedAreas = areaSummary.workedAreas;
         String text;
         // Missing boundaries replace both counts with a single message.
         if (areaSummary.boundariesUnavailable) {
            text = context.getString(R.string.logbook_map_boundaries_unavailable);
         } else {
            Object[] args = new Object[2];
            args[0] = context.getResources()
                  .getQuantityString(R.plurals.logbook_map_worked_area_count, workedAreas.size(), Integer.valueOf(workedAreas.size()));
            Resources resources = context.getResources();
            int unmappedCount = areaSummary.unmappedQsoCount;
            args[1] = resources.getQuantityString(R.plurals.logbook_map_unmapped_area_qso_count, unmappedCount, unmappedCount);
            text = context.getString(R.string.logbook_map_area_summary, args);
         }
         summary.setText(text);
      }
   }
}
