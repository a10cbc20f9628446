/*
 * Dispatches popup menu clicks for the spots map, but only while the popup, the map panel and the
 * activity are all still current. Some fixed item ids forward to existing panel buttons and
 * checkboxes by simulating a click. One id toggles a preference, and the remaining ids select a
 * map provider by index. Selecting a provider updates the importer's status, notifies each
 * registered releaser and then either saves the choice through a settings task or calls back at
 * once.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;

public final class MenuClickHandler implements PopupMenu.OnMenuItemClickListener {
   public final SpotsController host;
   public final PopupMenu menu;
   public final SpaceWeatherPanel menuItems;
   public final MapProvider[] modes;

   public MenuClickHandler(SpotsController host, PopupMenu menu, SpaceWeatherPanel menuItems, MapProvider[] modes) {
      this.host = host;
      this.menu = menu;
      this.menuItems = menuItems;
      this.modes = modes;
   }

   @Override
   public final boolean onMenuItemClick(final MenuItem item) {
      SpotsController controller = this.host;
      PopupMenu popup = this.menu;
      SpaceWeatherPanel panel = this.menuItems;
      MapProvider[] providers = this.modes;
      // Ignore clicks from a stale popup or after the activity has gone away.
      if (controller.optionsMenu == popup && controller.map != null && controller.spotsPanel == panel && !controller.activity.isFinishing() && !controller.activity.isDestroyed()) {
         // Ids 105 to 107 reuse the panel buttons' own click handling, returning whatever
         // performClick returns.
         if (item.getItemId() == 105) {
            return panel.refreshButton.performClick();
         }

         if (item.getItemId() == 106) {
            return panel.statusButton.performClick();
         }

         if (item.getItemId() == 107) {
            return panel.terrainButton.performClick();
         }

         if (item.getItemId() == 200) {
            // Flips the stored flag, which defaults to false, so the first toggle turns upload on.
            boolean enabled = !controller.host.host.activity.preferences.getBoolean("psk_reporter_upload", false);
            controller.host.host.activity.preferences.edit().putBoolean("psk_reporter_upload", enabled).apply();
            return true;
         }

         View target;
         switch(item.getItemId()) {
         case 100:
            target = panel.dayNightCheck;
            break;
         case 101:
            target = panel.pathCheck;
            break;
         case 102:
            target = panel.horizonCheck;
            break;
         case 103:
            target = panel.alertsCheck;
            break;
         case 104:
            target = panel.radarCheck;
            break;
         default:
            target = null;
            break;
         }

         if (target != null) {
            return target.performClick();
         }

         // Map provider items are numbered from 2 upwards.
         int index = item.getItemId() - 2;
         // For example, id 2 selects providers[0]; ids outside the array's range return false.
         if (index >= 0 && index < providers.length) {
            HistoryImporter importer = controller.units;
            MapProvider requested = providers[index];
            ActionConsumer3 callback = new ActionConsumer3(22, controller);
            MapProvider provider = requested;
            // A null entry in the providers array means AUTOMATIC.
            if (requested == null) {
               provider = MapProvider.AUTOMATIC;
            }

            // When the provider is already both the requested and the running one, the callback
            // gets TRUE without any notification or save.
            if (provider == (MapProvider)importer.status && provider == (MapProvider)importer.running) {
               callback.accept(Boolean.TRUE);
               return true;
            } else {
               importer.status = provider;

               Collection listeners = (LinkedHashSet)importer.context;
               // Listeners are notified from a copy, so changes made to the live set during
               // release do not affect this loop; the HashSet copy does not keep the set's order.
               HashSet snapshot = new HashSet<>(listeners.size());
               for (Object listener : listeners) {
                  Objects.requireNonNull(listener);
                  snapshot.add(listener);
               }

               for (Iterator iterator = Collections.unmodifiableSet(snapshot).iterator(); iterator.hasNext();) {
                  Releaser releaser = (Releaser)iterator.next();
                  // A failing listener must not stop the others from being notified.
                  try {
                     releaser.release();
                  } catch (RuntimeException e) {
                  } catch (LinkageError e) {
                  }
               }

               // Without stored preferences the callback succeeds at once; otherwise the save runs
               // as the "map-source-save" task, and its ResultHandler carries the callback.
               if (((SharedPreferences)importer.source) == null) {
                  callback.accept(Boolean.TRUE);
               } else {
                  ((SettingsTaskRunner)importer.stopFlag)
                     .execute("map-source-save", new CallableTask(3, importer, provider), new ResultHandler(importer, provider, callback, 7), null);
               }

               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
