package unnamed;

/**
 * One teardown or pause step of the activity, run against its bridge. The kind selects the step; the
 * labels that MainActivity logs for each are the names of the bridge methods called here.
 */
public final class HostAction implements Runnable {
    public final MainActivityBridge host;
    public final int kind;

    public HostAction(MainActivityBridge host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> host.stopHunter();
            case 1 -> host.closeQsoInteraction();
            case 2 -> host.cancelManual73();
            case 3 -> host.closeWatchUi();
            case 4 -> host.dismissWaterfall();
            case 5 -> host.clearTxOffsetToast();
            case 6 -> host.clearCqResponse();
            case 7 -> host.clearInboundCloseoutRetry();
            case 8 -> host.consumeCqResponseWindow();
            case 9 -> host.retainWaterfall();
            case 10 -> host.clearWaterfall();
            case 11 -> host.closeRuntime();
            case 12 -> host.markDestroying();
            case 13 -> host.closeStationOnboarding();
            case 14 -> host.closeReadinessWizard();
            case 15 -> host.closeLogbookUi();
            case 16 -> host.closeMainMenu();
            case 17 -> host.closeAudioSlotFinder();
            case 18 -> host.closeSafetyAlerts();
            case 20 -> host.setSpotMonitoring(false);
            case 21 -> host.pauseClock();
            default -> throw new IllegalStateException("Unknown teardown step " + kind);
        }
    }
}
