/*
 * Works out the map's visible latitude and longitude bounds from the view size and camera, then
 * asks in the background for the activation locations inside them. Nothing is requested until the
 * view has a nonzero size and the dialog is still showing. Each request raises a generation number
 * kept in a shared one-element array. The consumer gets both that number and the array, along with
 * the dialog, map view and display options it needs for the results.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.LinkedHashMap;

public final class ActivationLocationsTask implements Runnable {
   public final ActivationLocationMap host;
   public final MapView mapView;
   public final AlertDialog dialog;
   /**
    * One-element array shared by reference; run raises element 0 by one each time bounds exist and
    * the dialog is showing.
    */
   public final int[] counter;
   public final MapContext mapContext;
   public final LinkedHashMap extras;
   public final String tag;
   public final GeoPoint sink;
   public final boolean showAll;

   public ActivationLocationsTask(ActivationLocationMap host, MapView mapView, AlertDialog dialog, int[] counter, MapContext mapContext, LinkedHashMap extras, String tag, GeoPoint sink, boolean showAll) {
      this.host = host;
      this.mapView = mapView;
      this.dialog = dialog;
      this.counter = counter;
      this.mapContext = mapContext;
      this.extras = extras;
      this.tag = tag;
      this.sink = sink;
      this.showAll = showAll;
   }

   public final void run() {
      MapView view = this.mapView;
      MapCamera camera = view.viewport;
      int width = view.getWidth();
      int height = view.getHeight();
      GeoBounds bounds;
      // A width or height of zero means the view has no size yet, so the bounds stay null and no
      // request is made.
      if (width > 0 && height > 0) {
         GeoPoint topLeft = camera.screenToLatLng(0.0D, 0.0D, width, height);
         double firstLatitude = topLeft.latitude;
         double screenWidth = (double)width;
         GeoPoint bottomRight = camera.screenToLatLng(screenWidth, (double)height, width, height);
         double secondLatitude = bottomRight.latitude;
         // When the view is at least as wide as the whole world, the longitude span is the full range.
         boolean wholeWorld;
         if (screenWidth >= MapCamera.zoomToScale(camera.zoom)) {
            wholeWorld = true;
         } else {
            wholeWorld = false;
         }

         double west;
         if (wholeWorld) {
            west = -180.0D;
         } else {
            west = topLeft.longitude;
         }

         double east;
         if (wholeWorld) {
            east = 180.0D;
         } else {
            east = bottomRight.longitude;
         }

         boolean crossesDateLine;
         // The left edge lying east of the right edge, for example west 170 and east -170, means
         // the visible span crosses the 180° meridian.
         if (!wholeWorld && west > east) {
            crossesDateLine = true;
         } else {
            crossesDateLine = false;
         }

         // Min and max give a south-to-north latitude range whichever corner lies north; the
         // camera's centre is passed on as well.
         bounds = new GeoBounds(Math.min(firstLatitude, secondLatitude), Math.max(firstLatitude, secondLatitude), west, east, crossesDateLine, camera.latitude, camera.longitude);
      } else {
         bounds = null;
      }

      if (bounds != null && this.dialog.isShowing()) {
         int[] counter = this.counter;
         // The generation is raised before the null check on the map context, so it still advances
         // when no task is submitted.
         int generation = counter[0] + 1;
         counter[0] = generation;
         MapContext context = this.mapContext;
         if (context != null) {
            ActivationLocationMap host = this.host;
            AlertDialog dialog = this.dialog;
            LinkedHashMap extras = this.extras;
            String tag = this.tag;
            GeoPoint sink = this.sink;
            boolean showAll = this.showAll;
            LocationListConsumer consumer = new LocationListConsumer(host, generation, counter, dialog, extras, view, tag, sink, showAll);
            ActivationDialogController refresher = (ActivationDialogController)context.dialogController;
            ItemList items = (ItemList)context.items;
            LatLon origin = (LatLon)context.origin;
            AppSupport support = refresher.sessionAlt;
            // The consumer built above carries the new generation, so the results can be matched
            // to this request.
            CheckTask task = new CheckTask(refresher, bounds, items, origin, consumer, 0);
            ((MainActivityBridge)support.primary).activity.backgroundTasks.submit(task, "activation-locations-in-map");
         }
      }

   }
}
