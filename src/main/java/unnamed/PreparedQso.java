/*
 * Holds one QSO transmission that is ready to send: target station, message text, start time,
 * transmit slot, waveform, start policy and an optional listener. The full constructor requires a
 * start policy, and the short one fills in TimeSlotMode.ROUTINE with no listener. describe() turns
 * these into a multi-line summary.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

public final class PreparedQso
{
    public final Rr73Message listener;
    public final TimeSlotMode startPolicy;
    public final CqMessage target;
    public final String message;
    public final long startTime;
    public final OperatorId slot;
    public final SessionAdapter waveform;

    public PreparedQso( CqMessage target, String message, long startTime, OperatorId txSlot, SessionAdapter waveform, TimeSlotMode startPolicy, Rr73Message listener )
    {
        this.listener = listener;
        if ( startPolicy == null )
        {
            // A null policy is reported through throwIllegalMessage; the throw null after it makes
            // sure construction still stops if that call returns.
            RemoteDataLoader.throwIllegalMessage( "Transmit start policy is required." );
            throw null;
        }
        this.startPolicy = startPolicy;
        this.target = target;
        this.message = message;
        this.startTime = startTime;
        this.slot = txSlot;
        this.waveform = waveform;
    }

    public PreparedQso( CqMessage target, String message, long startTime, OperatorId txSlot, SessionAdapter waveform )
    {
        this( target, message, startTime, txSlot, waveform, TimeSlotMode.ROUTINE, null );
    }

    public String describe()
    {
        // The time is formatted in UTC to the second, so startTime 0 prints as 00:00:00Z. The
        // waveform shows as prepared only once its target future has completed, and the cast
        // assumes target is a CompletableFuture.
        SimpleDateFormat time = new SimpleDateFormat( "HH:mm:ss'Z'", Locale.US );
        time.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return "Prepared QSO: target=" + target.callsign + " mode=" + target.mode.label
                + " txSlot=" + slot.label
                + " txAt=" + time.format( new Date( startTime ) )
                + " offset=" + target.offsetHz + "Hz\nMessage: " + message
                + "\nTX waveform: " + ( ( ( CompletableFuture ) waveform.target ).isDone() ? "prepared" : "preparing" );
    }
}
