/*
 * Runs one background fetch of activation spots for one of three programmes, chosen by kind: 0 for
 * SOTA, 1 for WWFF and anything else for POTA. Each branch pulls a list from the matching sink on
 * SpotPoller. It stores the list in the shared spot store with the current clock time and then
 * tells the logger, but only if the generation captured when the task was created is still
 * current. On failure a branch records a programme status, logs the error and refreshes the spot
 * status. Every branch clears its own in-flight flag when it finishes.
 */
package unnamed;

import java.util.List;

public final class SpotPollTask implements Runnable {
    public final int kind;
    public final SpotPoller owner;
    /**
     * The poll generation captured at construction; it is compared with the poller's generation so
     * that results from an older poll cycle are discarded.
     */
    public final int generation;

    public SpotPollTask(SpotPoller owner, int generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                /* SpotPoller lambda */
                {
                    SpotPoller poller = this.owner;
                    int generation = this.generation;
                    try {
                        final List<SpotEntry> spots =
                                poller.sotaSink.d();
                        if (poller.isCurrentGeneration(generation)) {
                            // One timestamp is read and used for both the store and the logger, so
                            // the two agree.
                            final long now = Clock.now.getAsLong();
                            poller.spotStore.setSotaSpots(now, spots);
                            poller.logger.onSotaSpotsUpdated(now);
                        }
                    } catch (final Exception | LinkageError exception) {
                        // Errors are reported only when this task's generation equals the poller's
                        // and polling is still on; a failure from an outdated poll changes nothing
                        // except the in-flight flag cleared below.
                        if (generation == poller.generation && poller.polling) {
                            poller.spotStore.updateProgramStatus(ProgramId.SOTA,
                                    SpotPoller.describeError(exception), Clock.now.getAsLong());
                            // The failure notification is raised only when appState reads false;
                            // the log entry and the status refresh happen either way.
                            if (!poller.appState.getAsBoolean()) {
                                poller.logger.notifyPollFailure("SOTA poll");
                            }
                            poller.logger.logFailure("SOTA spot poll failed: " + exception.getMessage());
                            poller.logger.refreshSpotStatus();
                        }
                    } finally {
                        // Cleared in finally, so the flag never stays set after this run, whether
                        // the fetch succeeded, threw or was stale.
                        poller.sotaInFlight.set(false);
                    }
                }
                return;
            case 1:
                /* SpotPoller lambda */
                {
                    SpotPoller poller = this.owner;
                    int generation = this.generation;
                    try {
                        final List<SpotEntry> spots =
                                poller.wwffSink.d();
                        if (poller.isCurrentGeneration(generation)) {
                            final long now = Clock.now.getAsLong();
                            poller.spotStore.setWwffSpots(now, spots);
                            // Unlike the SOTA and POTA branches, the WWFF update callback takes no
                            // timestamp.
                            poller.logger.onWwffSpotsUpdated();
                        }
                    } catch (final Exception | LinkageError exception) {
                        if (generation == poller.generation && poller.polling) {
                            // The WWFF id is built by name through ProgramId.of, where SOTA and
                            // POTA use constants.
                            poller.spotStore.updateProgramStatus(ProgramId.of("WWFF"),
                                    SpotPoller.describeError(exception), Clock.now.getAsLong());
                            if (!poller.appState.getAsBoolean()) {
                                poller.logger.notifyPollFailure("WWFF poll");
                            }
                            poller.logger.logFailure("WWFF spot poll failed: " + exception.getMessage());
                            poller.logger.refreshSpotStatus();
                        }
                    } finally {
                        poller.wwffInFlight.set(false);
                    }
                }
                return;

            // Any kind other than 0 or 1, including negative values, lands here and polls POTA.
            default:
                /* SpotPoller lambda */
                {
                    SpotPoller poller = this.owner;
                    int generation = this.generation;
                    try {
                        final List<SpotEntry> spots =
                                poller.potaSink.d();
                        if (poller.isCurrentGeneration(generation)) {
                            final long now = Clock.now.getAsLong();
                            poller.spotStore.setPotaSpots(now, spots);
                            poller.logger.onPotaSpotsUpdated(now);
                        }
                    } catch (final Exception | LinkageError exception) {
                        if (generation == poller.generation && poller.polling) {
                            poller.spotStore.updateProgramStatus(ProgramId.POTA,
                                    SpotPoller.describeError(exception), Clock.now.getAsLong());
                            if (!poller.appState.getAsBoolean()) {
                                poller.logger.notifyPollFailure("POTA poll");
                            }
                            poller.logger.logFailure("POTA spot poll failed: " + exception.getMessage());
                            poller.logger.refreshSpotStatus();
                        }
                    } finally {
                        poller.potaInFlight.set(false);
                    }
                }
        }
    }
}
