/*
 * Applies one of three power-capability updates to a PowerSwrMonitor, chosen by the action code.
 * Code 0 marks power unavailable and republishes. Code 1 marks it available and resets the stored
 * readings without republishing. Any other code only republishes.
 */
package unnamed;

public final class ConnectionStateTask implements Runnable {
    public final int action;
    public final PowerSwrMonitor monitor;

    public ConnectionStateTask(PowerSwrMonitor powerSwrMonitor, int i) {
        this.action = i;
        this.monitor = powerSwrMonitor;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        PowerSwrMonitor powerSwrMonitor = this.monitor;
        switch (i) {
            case 0:
                powerSwrMonitor.powerCapabilityAvailable = false;
                AudioLevelSettings audioLevelSettings = powerSwrMonitor.powerMeter;
                // The loaded flag is changed while holding the meter object's own lock, the same
                // object case 1 locks, so writes from the two cases don't interleave.
                synchronized (audioLevelSettings) {
                    audioLevelSettings.loaded = false;
                }
                powerSwrMonitor.republish();
                return;
            case 1:
                powerSwrMonitor.powerCapabilityAvailable = true;
                powerSwrMonitor.latest.value = null;
                AudioLevelSettings audioLevelSettings2 = powerSwrMonitor.powerMeter;
                synchronized (audioLevelSettings2) {
                    audioLevelSettings2.loaded = true;
                    audioLevelSettings2.ratio = null;
                    audioLevelSettings2.updatedAt = 0L;
                }
                return;
            default:
                powerSwrMonitor.republish();
                return;
        }
    }
}
