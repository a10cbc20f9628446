/*
 * Handles two kinds of input for the activation dialog controller. For action 0 it takes a LatLon,
 * shows a loading toast, and builds a program-filter query plus a bounding box of about 20 km
 * around the point. It then submits a CallbackTask with both to the activity's background tasks.
 * Every other action treats the input as a ProgramId and opens the workspace for it.
 */
package unnamed;

import android.widget.Toast;

import app.belleto.app.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public final class CachedLocationsConsumer implements Consumer {

    public final int action;
    public final ActivationDialogController owner;

    public CachedLocationsConsumer(final ActivationDialogController owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void accept(final Object n) {
        switch (this.action) {
        case 0:
            final LatLon transport = (LatLon) n;
            final ActivationDialogController owner = this.owner;
            final AppSupport context = owner.sessionAlt;
            // A null or invalid position ends the call before the lock is acquired or anything is
            // shown.
            if (transport == null || !transport.isValid()) {
                break;
            }
            context.acquireLock();
            Toast.makeText(
                    owner
                            .activity,
                    R.string.loading_cached_activation_locations, Toast.LENGTH_SHORT).show();
            final Set<ActivationReference> cached;
            cached = Collections.emptySet();
            final Set<ProgramId> programs;
            programs = Collections.emptySet();
            final ItemList query = new ItemList();
            final LinkedHashSet<ProgramId> selected = new LinkedHashSet<>();
            if (programs != null) {
                for (final ProgramId program : programs) {
                    if (program != null) {
                        selected.add(program);
                    }
                }
            }
            final HashSet<ProgramId> copied = new HashSet<>(selected.size());
            for (final ProgramId program : selected) {
                Objects.requireNonNull(program);
                copied.add(program);
            }
            // The filter is an unmodifiable set of the non-null programs. Because it is built from
            // a HashSet, their order is not kept.
            query.items = Collections.unmodifiableSet(copied);
            // Starts true and is cleared when the box stays inside -180 to 180 or covers every
            // longitude.
            boolean crossesDateline = true;
            query.position = 1;
            final double latitude = transport.latitude;
            if (transport.isValid() && Double.isFinite(20.0)) {
                // Longitude half-width for a 20 km radius at this latitude
                final double cosine = Math.abs(Math.cos(Math.toRadians(latitude)));
                final double deltaLon;
                if (cosine < 1e-06) {
                    deltaLon = 180.0;
                } else {
                    // Uses 111.32 km per degree of longitude at the equator, scaled by the cosine
                    // of the latitude. At 60° the cosine is 0.5, so the half-width is 20 / 55.66,
                    // about 0.36°. Near the poles the cosine drops below 1e-06 and the box spans
                    // every longitude.
                    deltaLon = Math.min(180.0, 20.0 / (cosine * 111.32));
                }
                final double longitude = transport.longitude;
                double minLon = longitude - deltaLon;
                double maxLon = longitude + deltaLon;
                if (!(minLon < -180.0) && !(maxLon > 180.0)) {
                    crossesDateline = false;
                }
                if (deltaLon >= 180.0) {
                    crossesDateline = false;
                    maxLon = 180.0;
                    minLon = -180.0;
                } else {
                    // Out-of-range edges wrap by 360, so a box across the antimeridian has minLon
                    // greater than maxLon. At longitude 179.9 with a half-width of 0.36, maxLon
                    // 180.26 becomes -179.74.
                    if (minLon < -180.0) {
                        minLon += 360.0;
                    }
                    if (maxLon > 180.0) {
                        maxLon -= 360.0;
                    }
                }
                // The constant equals 20 / 111.32 degrees, giving the same 20 km half-height in
                // latitude, clamped at the poles.
                final double southLatitude = Math.max(-90.0, latitude - 0.17966223499820339);
                final double northLatitude = Math.min(90.0, latitude + 0.17966223499820339);
                final double centerLatitude = transport.latitude;
                final double locationLongitude = transport.longitude;
                final GeoBounds query2 = new GeoBounds(southLatitude, northLatitude,
                        minLon, maxLon, crossesDateline, centerLatitude, locationLongitude);
                // The CallbackTask with mode 3 carries both the box and the filter query, and it
                // runs on the activity's background tasks under the given name.
                final CallbackTask apply = new CallbackTask(owner, query2,
                        query, transport, 3);
                ((MainActivityBridge) context.primary)
                        .activity.backgroundTasks.submit(apply,
                                "shared-activation-locations");
            } else {
                RemoteDataLoader.throwIllegalMessage("A valid center and half extent are required");
            }
            break;
        default:
            // Any other action code treats the input as a ProgramId and passes null as the second
            // argument.
            this.owner.showWorkspace((ProgramId) n, null);
            break;
        }
    }
}
