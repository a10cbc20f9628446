/*
 * Runnable that writes one diagnostic log line about a requested CQ response auto-start. The mode,
 * stage, response window end and reply count are fixed at construction, while the CQ worker's
 * liveness and the TX lock state are read only when run executes.
 */
package unnamed;

public final class CqAutoStartLogger
implements Runnable
{
    public final QsoActionPanel host;
    public final FtMode mode;
    public final SlotKind stage;
    public final long responseWindow;
    public final int replyCount;

    public CqAutoStartLogger( QsoActionPanel owner, FtMode modeValue, SlotKind currentStage, long responseEnd, int replies )
    {
        host = owner;
        mode = modeValue;
        stage = currentStage;
        responseWindow = responseEnd;
        replyCount = replies;
    }

    @Override public final void  run()
    {
        MainActivityBridge activity =
            (MainActivityBridge)( host.host );
        // The casts assume the panel's host is a MainActivityBridge and its queue button a
        // TxCoordinator; any other type fails here with a ClassCastException.
        activity.logByKind(
            "CQ response auto-start requested: mode=" + mode.label
            + " stage=" + stage.name()
            + " responseWindow=" + QsoActionPanel.formatUtcTime( responseWindow )
            + " replies=" + replyCount 
            + " cqWorkerAlive="
            + ((TxCoordinator)host.queueButton ).worker.isWorkerAlive()
            + " txLocked="
            + ((ClockHost)activity.activity.controllers.clockHost ).isTxLocked() );
    }
}
