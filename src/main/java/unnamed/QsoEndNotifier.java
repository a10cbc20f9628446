/*
 * When run, sends one status message about how a QSO ended to owner.showStatus. The flags are
 * checked in priority order: hunterEnded wins over courtesyCanceled, and only when both are false
 * do stoppedImmediately and txStopped choose among four endings.
 */
package unnamed;

public final class QsoEndNotifier implements Runnable
{
    public final ClockHost owner;
    public final boolean hunterEnded;
    public final boolean courtesyCanceled;
    public final boolean stoppedImmediately;
    public final boolean txStopped;

    public QsoEndNotifier( ClockHost owner, boolean hunterEnded, boolean courtesyCanceled, boolean stoppedImmediately, boolean txStopped )
    {
        this.owner = owner;
        this.hunterEnded = hunterEnded;
        this.courtesyCanceled = courtesyCanceled;
        this.stoppedImmediately = stoppedImmediately;
        this.txStopped = txStopped;
    }

    @Override
    public final void run()
    {
        String notice;
        // Example: with stoppedImmediately false and txStopped true, the notice is QSO ended;
        // active transmit stopped.
        if ( this.hunterEnded )
            notice = "Hunter ended this attempt; continuing to the next eligible station.";
        else if ( this.courtesyCanceled )
            notice = "Courtesy 73 canceled; the completed QSO remains logged.";
        else notice = this.stoppedImmediately
                ? ( this.txStopped
                ? "QSO stopped immediately. Selecting a station or starting CQ re-enables TX."
                : "QSO ended. Selecting a station or starting CQ re-enables TX." )
                : ( this.txStopped ? "QSO ended; active transmit stopped." : "QSO ended." );
        this.owner.showStatus( notice );
    }
}
