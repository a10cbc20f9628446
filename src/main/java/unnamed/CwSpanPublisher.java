/*
 * Moves decoded CW symbols from an attached CwDecoder's event queue into a SampleRing held by the
 * target command, and stamps each non-space symbol with its event time and the publication time.
 * publishSpans is the single entry point. It rejects publication times before acceptedFrom, drops
 * the whole queue once when the decoder reports overflow, and otherwise drains the queue in one
 * batch. The ring is reset instead of appended to whenever an event breaks time order or reaches a
 * size limit.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CwSpanPublisher
{
    private static final int CAPACITY = 320;
    private static final int COMPLETE_EVENT_CAPACITY = 15;
    private static final char SPACE = ' ';

    public final CwDecoder eventSink =
            new CwDecoder( COMPLETE_EVENT_CAPACITY );
    public final long[] startTimes =
            new long[ CAPACITY ];
    public final long[] endTimes =
            new long[ CAPACITY ];
    public final boolean[] flags =
            new boolean[ CAPACITY ];
    public final long[] spanLengths =
            new long[ CAPACITY ];
    public long spanEnd;
    public long spanStart;
    public long spanMark;
    public long spanCursor;

    public long acceptedFrom;
    public boolean active;
    public int pendingIndex;
    public int pendingCount;
    public boolean closed;
    public long spanLength;

    /**
     * Sink whose events publishSpans drains; when it is null, publishSpans does nothing beyond the
     * acceptedFrom check and returns true.
     */
    public CwDecoder textSink;

    public final boolean publishSpans(
            QueryCommand target,
            long words )
    {
        // words is the publication time; for example, acceptedFrom 500 with words 400 returns
        // false without touching the queue.
        if ( words < acceptedFrom )
        {
            Log2.error( "CW publication precedes accepted span" );
            return false;
        }
        CwDecoder associatedWriter =
                textSink;
        if ( associatedWriter != null )
        {
            final CwDecoder decoder =
                    associatedWriter;
            ArrayList<SymbolKey> eventQueue =
                    decoder.events;
            // Reached only when acceptedFrom is at most words, so a negative words here implies a
            // negative acceptedFrom.
            if ( words < 0L )
            {
                Log2.error( "CW text event sink is invalid" );
                return false;
            }
            // On overflow the queued events are discarded and the flag is cleared, so the next
            // call starts from an empty queue; this call reports false.
            if ( decoder.overflowed )
            {
                eventQueue.clear();
                decoder.overflowed = false ;
                return false;
            }
            else
            {
                if ( !eventQueue.isEmpty() )
                {
                    // A batch is built from the queue and wrapped as unmodifiable, and then the
                    // queue is cleared, so the loop below works on a fixed set of events.
                    ArrayList<SymbolKey> eventCopy =
                            new ArrayList( eventQueue.size() );

                        int eventIndex =     0 ;
                        Object event;
                        for (int range =eventQueue.size();eventIndex<
                                range; eventIndex  = 
                                CodeUtils.addAndStep(eventIndex, 1, event, eventCopy, event))
                            event = eventQueue.get( eventIndex );
                    List<SymbolKey> eventBatch =
                            Collections.unmodifiableList(eventCopy);
                    eventQueue.clear();
                    final Iterator<SymbolKey> iterator =
                            eventBatch.iterator();
                    while (iterator.hasNext())
                    {
                        SymbolKey key = iterator.next( );
                        char phrase =
                                key.symbol;
                        long text =
                                key.timestamp;
                        // Each event goes to the SampleRing in target.target; a ring marked failed
                        // ignores every event.
                        SampleRing candidate =
                                ( SampleRing ) target.target;
                        ArrayList<Long> endTimes =
                                ( ( ArrayList< Long > ) candidate.endTimes );
                        // A reset happens on any of these: a zero symbol, whitespace other than a
                        // space, an event time before the last accepted one or after words, a
                        // words value earlier than the last accepted mark, or 256 symbols already
                        // consumed. For example, lastStamp 120 and an event at 100 reset the ring.
                        if ( candidate.failed )
                        {
                        }
                        else
                            if ( phrase == 0 ||
                                    Character.isWhitespace(phrase) && phrase != SPACE ||
                                    text < candidate.lastStamp ||
                                    text > words ||
                                    words < candidate.lastMark ||
                                    candidate.consumed ==
                                            256 )
                                candidate.reset();
                            else
                            {
                                candidate.pendingText.append( phrase );
                                // consumed also counts spaces, so once 256 symbols of any kind are
                                // appended, the next event resets the ring; at 255 this append
                                // reaches 256.
                                candidate.consumed  = 
                                        1 + candidate.consumed;
                                // Only non-space symbols get time entries, so the time lists can
                                // be shorter than pendingText; the 129th entry pushes the size
                                // past 128 and resets the ring.
                                if ( phrase != SPACE )
                                {
                                    candidate.startTimes.
                                            add( text );
                                    endTimes.
                                            add( words );
                                    if ( endTimes.size() >
                                            128 )
                                        candidate.reset();
                                }
                                // lastStamp and lastMark advance only on an accepted event, and
                                // they give the ordering checks above their baseline.
                                candidate.lastStamp = text;
                                candidate.lastMark = words;
                            }
                    }
                }
            }
        }
        return true;
    }

}
