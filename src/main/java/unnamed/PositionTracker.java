/*
 * Throttles position-driven tile requests. A new position is recorded only when it is the first,
 * lies in a different region or is at least 25 km from the last one, and at most one request is
 * dispatched at a time, guarded by inFlight. generation changes on every recorded position,
 * activation change and close, and each dispatched request carries the value current at dispatch.
 * A dispatch failure sets failed, which blocks requests until a new position or a reactivation
 * clears it. Nothing here clears inFlight after a successful dispatch, so whoever handles the
 * update must do it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PositionTracker implements AutoCloseable {
    public final ActionConsumer3 dispatcher;
    public final SwitchFunction switchFunction;
    public final ConditionSupplier isBusy;
    public final TaskRunner2 taskRunner;
    public final AtomicBoolean inFlight = new AtomicBoolean();
    public boolean active;
    public boolean closed;
    public TileIterator pendingRequest;
    public GridPosition lastPosition;
    public long generation;
    public boolean failed;

    public PositionTracker(ActionConsumer3 dispatcher, SwitchFunction switchFunction,
                           ConditionSupplier isBusy, TaskRunner2 taskRunner) {
        this.dispatcher = dispatcher;
        this.switchFunction = switchFunction;
        this.isBusy = isBusy;
        this.taskRunner = taskRunner;
    }

    public void setActive(boolean active) {
        // Does nothing when closed or when the state is unchanged. Activating with a known
        // position queues a fresh request for it and clears failed.
        if (closed || this.active == active) {
            return;
        }
        this.active = active;
        generation++;
        if (active && lastPosition != null) {
            pendingRequest = new TileIterator(lastPosition);
            failed = false;
        }
        scheduleRequest();
    }

    public void updatePosition(double latitude, double longitude) {
        if (closed) {
            return;
        }
        GridPosition position = new GridPosition(latitude, longitude);
        GridPosition previous = lastPosition;
        // The distance test runs only within the same region; a region change always records the
        // new position.
        if (previous != null && previous.region == CodeUtils.classifyPoint(latitude, longitude)) {
            double previousLatitude = previous.latitude;
            double previousLongitude = previous.longitude;
            double latitudeTerm = Math.pow(Math.sin(Math.toRadians(latitude - previousLatitude) / 2.0), 2.0);
            double cosPrevious = Math.cos(Math.toRadians(previousLatitude));
            double cosProduct = Math.cos(Math.toRadians(latitude)) * cosPrevious;
            // haversine distance in km (12742.0176 = Earth's mean diameter)
            double distanceKm = Math.asin(Math.sqrt(Math.min(1.0,
                    Math.pow(Math.sin(Math.toRadians(longitude - previousLongitude) / 2.0), 2.0) * cosProduct
                            + latitudeTerm))) * 12742.0176;
            // The negated test also treats a NaN distance as close. For example, a 10 km move
            // within a region keeps the old position and only retries scheduling.
            if (!(distanceKm >= 25.0)) {
                scheduleRequest();
                return;
            }
        }
        lastPosition = position;
        pendingRequest = new TileIterator(position);
        generation++;
        failed = false;
        scheduleRequest();
    }

    public void scheduleRequest() {
        // compareAndSet is the last test, so inFlight is claimed only after every other condition
        // passes; a busy or inactive tracker leaves it false.
        if (closed || !active || failed || pendingRequest == null || isBusy.getAsBoolean() || !inFlight.compareAndSet(false, true)) {
            return;
        }
        TileIterator request = pendingRequest;
        long currentGeneration = generation;
        try {
            dispatcher.accept(new UiUpdate(this, request, currentGeneration, 11));
        } catch (RuntimeException | LinkageError e) {
            // Releases the claim, since no request went out.
            inFlight.set(false);
            failed = true;
        }
    }

    @Override
    public void close() {
        // inFlight is left as it is, and generation moves past the value sent with any request
        // still running.
        closed = true;
        active = false;
        generation++;
        pendingRequest = null;
    }

}
