package unnamed;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operating screen's command queue (MainActivity.controllers.commandQueue): commands run in
 * the screen's background scope under their name until they start, operator messages go to the
 * status line, diagnostic lines to the log, and the status it reports is the station callsign, as
 * the Club Log job's link reports it.
 */
public final class ScreenCommandQueue implements CommandQueue {
    public final ActivityBinding binding;
    /** Names of the commands submitted and not yet started; cancel withdraws one. */
    private final Set<String> waiting = ConcurrentHashMap.newKeySet();

    public ScreenCommandQueue(ActivityBinding binding) {
        this.binding = binding;
    }

    /** Whether the services can be reached: the device has a validated network (the Club Log
     * uploader asks it before it sends, as the job's link answers it). */
    @Override
    public boolean isBusy() {
        return binding.isOnline();
    }

    @Override
    public void cancel(String commandName) {
        waiting.remove(commandName);
    }

    @Override
    public String getStatus() {
        return binding.bridge.stationCallsign();
    }

    @Override
    public void setStatus(String status) {
        binding.log(status);
    }

    @Override
    public boolean submit(Runnable command, String commandName) {
        waiting.add(commandName);
        return binding.activity.scopedTasks.submit(() -> {
            // A command cancelled before it starts does not run.
            if (waiting.remove(commandName)) {
                command.run();
            }
        }, commandName);
    }

    @Override
    public void scanAndWait(String message) {
        binding.showStatus(message);
    }
}
