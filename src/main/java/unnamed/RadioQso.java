/*
 * Holds all that is known about one remote station: the last applied spot and the fields derived
 * from it, the latest CQ, POTA and SOTA activity, PSK reports, a bounded log and per-mode report
 * samples. applySpot is the main input. It updates the derived fields only when a spot is at least
 * as new as the last one applied, but it always updates CQ data, first and last heard times, the
 * receive count and the log, and it forwards the spot to the active transmission. acceptSpot
 * separately keeps the newest spot chosen by adjusted time. copy and copyWithSpot build a fresh
 * instance through applySpot and then overwrite selected fields from this one.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;

public final class RadioQso
{

    public final String callsign;
    /**
     * Taken from the spot's reference in applySpot, except for RR73, RRR and 73 messages, and
     * passed to the geography lookup.
     */
    public String callsignKey;
    /**
     * Numeric country code resolved by applyLookup, or empty when none resolves.
     */
    public String notice;
    public double primaryScore;
    public int retries;
    public long latestTimeMillis;
    public FtMode ftMode;
    public Band band;
    public CallType callType;
    public MessageType mode;
    public String label;
    public String comment;
    public FrameKind messageType;
    public OperatorId operatorId;
    public OperatorId operatorSnapshot;
    public Candidate latestSpot;
    public Candidate lastSpot;   // spot last applied by applySpot
    /**
     * Adjusted time of the last applied spot; Long.MIN_VALUE until the first one.
     */
    public long lastSpotOrder;
    public double secondaryScore;
    public Candidate latestCqSpot;
    public String cqText;
    public String cqCallsign;
    public long cqTime;
    public double cqFreq;
    /**
     * Suffixes from the last applyLookup, replaced as a whole on each lookup.
     */
    public final ArrayList<String> lookupResults;
    public long lastSpotTime;
    public long lastTime;
    public Band lastDecode;
    public long lastReplyTime;
    public long lastCqTime;
    public int retryCount;
    public boolean hasReport;
    public boolean hasAck;
    public long lastHeardTime;
    /** Time of the earliest spot applied (0 = none yet). */
    public long firstSeenMs;
    // The last time this station was worked, kept across reply-list changes.
    public long lastWorkedTime;
    // End of the window after a worked QSO in which a report from this station still belongs to
    // that QSO rather than starting a fresh reply; set when the station is recorded as worked
    // (0 = none).
    public long priorityDeadline;
    // The logbook QSO of this call, set by QsoQueueManager.applyLogbookMatch (null = none found).
    public LogbookMatch logbookMatch;
    public boolean hasSignalReport;
    public int rxCount;
    public int cqCount;
    public OperatorId lastStation;
    public boolean hasLastStation;
    public boolean hasPriorityCall;
    public SpotInfo2 primaryWindow;
    public SpotRecord2 secondaryWindow;
    public String lastText;
    public String lastCallText;
    public QrzRecord locator;
    public String lastGrid;
    public long cqSnr;
    public int pskCount;
    public SpotMessage pskReport;
    /**
     * Latest time passed to setPskReport; it never decreases.
     */
    public long pskTime;
    /** Most recent POTA CQ spot time (0 = none). */
    public long potaSpotTime;
    /** Most recent SOTA CQ spot time (0 = none). */
    public long sotaSpotTime;
    public String modeLabel;
    public final ArrayList<QsoSession2> transmissions;
    public final ArrayList<Object> pendingMessages;
    /**
     * Capped at 192 entries, with the oldest dropped first.
     */
    public final ArrayList<SpotRecord5> logEntries;
    /**
     * Its four deques hold parallel report samples, and applySpot also uses it as the lock while
     * updating them.
     */
    public final RadioReportHistory reportHistory;
    public final EventQueue sentQueue;
    public final EventQueue receivedQueue;

    public RadioQso(String callsign)
    {
        this.callsign = callsign;
        notice = "";
        comment = "";
        lookupResults = new ArrayList<>();
        mode = MessageType.OTHER;
        messageType = FrameKind.BP;
        lastSpotOrder = Long.MIN_VALUE;
        modeLabel = "DIRECT";
        transmissions = new ArrayList<>();
        pendingMessages = new ArrayList<>();
        logEntries = new ArrayList<>();
        reportHistory = new RadioReportHistory();
        sentQueue = new EventQueue();
        receivedQueue = new EventQueue();
    }

    /**
     * Subtracts secondaryScore, scaled by 1000 and rounded, from the timestamp; for example,
     * timestamp 10000 with secondaryScore 0.4 gives 10000 - 400 = 9600.
     */
    public static long adjustedTime(Candidate r)
    {
        long score = Math.round(r.secondaryScore * 1000.0);
        return r.timestamp - score;
    }

    /**
     * The label depends on the enum's declaration order, so reordering MessageType changes the
     * labels. Ordinals 3 and 5 both map to step 4/6, and null or any ordinal above 8 gives
     * "DIRECT".
     */
    public static String modeLabel(MessageType msgType)
    {
        if(msgType == null)
            return "DIRECT";
        // step label by position of the message type
        switch(msgType.ordinal())
        {
            case 0:
                return "1/6 CQ";
            case 1:
            case 2:
                return "2/6 CALL";
            case 3:
                return "4/6 R GRID";
            case 4:
                return "3/6 RPT";
            case 5:
                return "4/6 RRPT";
            case 6:
                return "5/6 RRR";
            case 7:
                return "5/6 RR73";
            case 8:
                return "6/6 DONE";
            default:
                return "DIRECT";
        }
    }

    /**
     * Only the last transmission is checked; if it is COMPLETED, null is returned even when
     * earlier ones are not.
     */
    public QsoSession2 activeTransmission()
    {
        if(!transmissions.isEmpty())
        {
            QsoSession2 last = (QsoSession2)transmissions.get(transmissions.size() - 1);
            if(last.state != ProgressState2.COMPLETED)
                return last;
        }
        return null;
    }

    /**
     * Returns null until a spot was taken (accepted, else applied). applySpot runs first on the
     * fresh copy, adding one RX log entry and one to rxCount. The assignments below then overwrite what it
     * set. Windows, locator and pskReport are shared references, not duplicated. notice, comment,
     * lookupResults and transmissions start empty.
     */
    public RadioQso copy()
    {
        // A station that never called us (a CQ) is copied from the spot applySpot last took, as
        // CqMessage falls back to it.
        Candidate heard = latestSpot != null ? latestSpot : lastSpot;
        if(heard == null)
            return null;
        RadioQso copy = new RadioQso(callsign);
        copy.applySpot(heard);
        copy.primaryScore = primaryScore;
        copy.lastSpotOrder = lastSpotOrder;
        copy.latestSpot = latestSpot;
        copy.lastSpotTime = lastSpotTime;
        copy.band = band;
        copy.lastDecode = lastDecode;
        copy.lastReplyTime = lastReplyTime;
        copy.lastCqTime = lastCqTime;
        copy.retryCount = retryCount;
        copy.hasReport = hasReport;
        copy.hasAck = hasAck;
        copy.lastHeardTime = lastHeardTime;
        copy.firstSeenMs = firstSeenMs;
        copy.lastWorkedTime = lastWorkedTime;
        copy.priorityDeadline = priorityDeadline;
        copy.hasSignalReport = hasSignalReport;
        copy.primaryWindow = primaryWindow;
        copy.potaSpotTime = potaSpotTime;
        copy.secondaryWindow = secondaryWindow;
        copy.sotaSpotTime = sotaSpotTime;
        copy.lastGrid = lastGrid;
        copy.cqText = cqText;
        copy.cqCallsign = cqCallsign;
        copy.locator = locator;
        copy.pskReport = pskReport;
        copy.pskTime = pskTime;
        copy.pskCount = pskCount;
        copy.reportHistory.copyFrom(reportHistory);
        return copy;
    }

    /**
     * Sets comment and lookupResults from the geography group and resolves notice. An exact
     * callsign entry in the extra table is tried first. A PREFIX/CALL form looks up the text
     * before the slash in the pinned table. Any other call uses its longest prefix found in the
     * pinned table. A code found but not listed in NUMERIC_CODES leaves notice empty.
     */
    @SuppressWarnings("unchecked")
    public void applyLookup(Geography geography)
    {
        TagGroup result = geography.resolveGroup(callsign, callsignKey);
        comment = result.name;
        PinnedDxccTable table = (PinnedDxccTable)geography.audioOrDxcc;
        Map<String, String> pinnedIdentities = (Map<String, String>)table.pinned;
        Map<String, String> extraIdentities = (Map<String, String>)table.extra;
        String upper = BelletoUtils.normalizeUpper(callsign);
        String resolved = "";
        if(BelletoUtils.isPlausibleCallsign(upper))
        {
            if(extraIdentities.containsKey(upper))
            {
                String prefix = (String)extraIdentities.get(upper);
                if(CountryCodeTables.NUMERIC_CODES.contains(prefix))
                    resolved = prefix;
            }
            else
            {
                int slashIdx = upper.indexOf('/');
                if(slashIdx >= 0)
                {
                    String prefix = upper.substring(0, slashIdx);
                    String suffix = upper.substring(slashIdx + 1);
                    // Only one slash, a prefix of at most four characters and a callsign-shaped
                    // suffix qualify; a second slash or a longer prefix leaves notice empty.
                    if(suffix.indexOf('/') < 0 && prefix.length() <= 4)
                        if(BelletoUtils.hasCallsignShape(suffix) && pinnedIdentities.containsKey(prefix))
                        {
                            String num = (String)pinnedIdentities.get(prefix);
                            if(CountryCodeTables.NUMERIC_CODES.contains(num))
                                resolved = num;
                        }
                }
                else
                {
                    int maxLen = table.maxKeyLength;
                    int len = Math.min(maxLen, upper.length());
                    // Tries prefixes from min(maxKeyLength, length) down to one character; for
                    // example, with maxKeyLength 4 and a six-letter call it tries 4, 3, 2 and 1
                    // characters. The search stops at the first key found even if its code is
                    // rejected, so shorter prefixes are not tried.
                    for(; len > 0; --len)
                    {
                        String prefix = upper.substring(0, len);
                        if(pinnedIdentities.containsKey(prefix))
                        {
                            String id = (String)pinnedIdentities.get(prefix);
                            if(CountryCodeTables.NUMERIC_CODES.contains(id))
                                resolved = id;
                            break;
                        }
                    }
                }
            }
        }
        notice = resolved;
        lookupResults.clear();
        lookupResults.addAll(result.suffixes);
    }

    public boolean isInPrimaryWindow(long atMs)
    {
        return primaryWindow != null && primaryWindow.isFresh(atMs);
    }

    public boolean isInSecondaryWindow(long atMs)
    {
        return secondaryWindow != null && secondaryWindow.isFresh(atMs);
    }

    /**
     * 600000 ms is ten minutes; a time of 0 means none was seen, and an atMs earlier than the spot
     * still counts as recent.
     */
    public boolean isPotaRecent(long atMs)
    {
        return potaSpotTime > 0 && (atMs - potaSpotTime) <= 600000L;
    }

    public boolean isSotaRecent(long atMs)
    {
        return sotaSpotTime > 0 && (atMs - sotaSpotTime) <= 600000L;
    }

    /**
     * True only when the last accepted spot and the last applied spot share the same timestamp.
     */
    public boolean hasNewestTime()
    {
        return lastSpotTime > 0 && lastSpotTime == latestTimeMillis;
    }

    public boolean isRecentlyActive(long atMs)
    {
        return isInPrimaryWindow(atMs) || isPotaRecent(atMs);
    }

    /**
     * The queue manager sets lastReplyTime when this station answers our call and clears it when
     * the reply is dropped, so a positive value means the station is calling us.
     */
    public boolean isCallingMe()
    {
        return lastReplyTime > 0L;
    }

    /** The "Called you" test under the queue manager's name. */
    public boolean hasCalledMe()
    {
        return isCallingMe();
    }

    public boolean isRecentlyHeard(long atMs)
    {
        return isInSecondaryWindow(atMs) || isSotaRecent(atMs);
    }

    /**
     * hasSignalReport is set before the acceptance test, so a rejected spot can still set it. The
     * spot is compared by adjusted time against latestSpot, or by raw timestamp against
     * lastSpotTime when there is none; ties are accepted.
     */
    public boolean acceptSpot(Candidate r)
    {
        if(r == null)
            return false;
        long timestamp = r.timestamp;
        MessageType msgType = MessageType.classify(r);
        if(msgType.isDirected() || msgType == MessageType.SIGNAL_REPORT || msgType.isReport())
            hasSignalReport = true;
        long adjusted = adjustedTime(r);
        boolean accept;
        if(latestSpot != null)
            accept = adjusted >= adjustedTime(latestSpot);
        else
            accept = timestamp >= lastSpotTime;
        if(!accept)
            return false;
        lastSpotTime = timestamp;
        latestSpot = r;
        return true;
    }

    /**
     * pskCount grows on every call, even when the same report repeats. The log text is "PSK", the
     * reporter and the report, followed by details when there are any.
     */
    public void setPskReport(SpotMessage r, long atMs)
    {
        pskReport = r;
        pskTime = Math.max(pskTime, atMs);
        ++pskCount;
        String text = "PSK " + r.reporter + " " + r.report;
        String info = r.details();
        if(!info.isEmpty())
            text += " " + info;
        addLogEntry(atMs, LogChannel.CONTEXT, text);
    }

    /**
     * Drops empty text and an entry equal to the last one in time, channel and text; only
     * consecutive duplicates are caught.
     */
    public void addLogEntry(long timestamp, LogChannel type, String text)
    {
        SpotRecord5 entry = new SpotRecord5(timestamp, type, text);
        if(entry.text.isEmpty())
            return;
        if(!logEntries.isEmpty())
        {
            SpotRecord5 last = (SpotRecord5)logEntries.get(logEntries.size() - 1);
            if(last.value == timestamp && last.kind == entry.kind && last.text.equals(entry.text))
                return;
        }
        logEntries.add(entry);
        if(logEntries.size() > 192)
            logEntries.remove(0);
    }

    /**
     * Like copy, but built from the given spot. callsignKey is copied before applySpot, which may
     * replace it with the spot's reference. latestSpot, lastSpotTime, firstSeenMs, lastWorkedTime,
     * priorityDeadline and the CQ text fields are not copied. With apply true, acceptSpot on the
     * snapshot sets latestSpot and lastSpotTime from r.
     */
    public RadioQso copyWithSpot(Candidate r, boolean apply)
    {
        if(r == null)
            return null;
        RadioQso snapshot = new RadioQso(callsign);
        snapshot.callsignKey = callsignKey;
        snapshot.applySpot(r);
        snapshot.primaryScore = primaryScore;
        snapshot.lastSpotOrder = lastSpotOrder;
        snapshot.band = band;
        snapshot.lastDecode = lastDecode;
        snapshot.lastReplyTime = lastReplyTime;
        snapshot.lastCqTime = lastCqTime;
        snapshot.retryCount = retryCount;
        snapshot.hasReport = hasReport;
        snapshot.hasAck = hasAck;
        snapshot.lastHeardTime = lastHeardTime;
        snapshot.hasSignalReport = hasSignalReport;
        snapshot.primaryWindow = primaryWindow;
        snapshot.potaSpotTime = potaSpotTime;
        snapshot.secondaryWindow = secondaryWindow;
        snapshot.sotaSpotTime = sotaSpotTime;
        snapshot.lastGrid = lastGrid;
        snapshot.locator = locator;
        snapshot.pskReport = pskReport;
        snapshot.pskTime = pskTime;
        snapshot.pskCount = pskCount;
        snapshot.reportHistory.copyFrom(reportHistory);
        if(apply)
            snapshot.acceptSpot(r);
        return snapshot;
    }

    /**
     * A spot counts as newer when its adjusted time is at least that of lastSpot. With no
     * lastSpot, it counts when latestTimeMillis is unset or the spot's adjusted time is at least
     * latestTimeMillis minus the rounded, scaled secondaryScore.
     */
    public void applySpot(Candidate r)
    {
        if(r == null)
            throw new NullPointerException("spot");
        MessageType msgType = MessageType.classify(r);
        boolean newer;
        if(lastSpot != null)
            newer = adjustedTime(r) >= adjustedTime(lastSpot);
        else
            newer = latestTimeMillis <= 0L || adjustedTime(r) >= latestTimeMillis - Math.round(secondaryScore * 1000.0);
        if(newer)
        {
            synchronized(reportHistory)
            {
                // Samples are kept only for non-actionable spots whose secondaryScore is finite
                // and within ±2.5 and whose retries lie between 100 and 4000 inclusive; for
                // example, a secondaryScore of 3.0 is skipped.
                if(!r.isActionable() && Double.isFinite(r.secondaryScore) && !(Math.abs(r.secondaryScore) > 2.5))
                {
                    int retryValue = r.retries;
                    if(retryValue >= 100 && retryValue <= 4000)
                    {
                        FtMode previousMode = (FtMode)reportHistory.fifth;
                        if(previousMode != null && previousMode != r.qso)
                        {
                            // mode changed: drop the samples kept for the previous mode
                            reportHistory.fifth = null;
                            ((ArrayDeque)reportHistory.first).clear();
                            ((ArrayDeque)reportHistory.second).clear();
                            ((ArrayDeque)reportHistory.third).clear();
                            ((ArrayDeque)reportHistory.fourth).clear();
                        }
                        reportHistory.fifth = r.qso;
                        ((ArrayDeque)reportHistory.first).addLast(r.secondaryScore);
                        ((ArrayDeque)reportHistory.second).addLast(r.retries);
                        ((ArrayDeque)reportHistory.third).addLast(r.primaryScore);
                        ((ArrayDeque)reportHistory.fourth).addLast(r.timestamp);
                        // Each deque is trimmed to its 12 newest samples; since all four are
                        // appended and cleared together, their positions stay aligned.
                        while(((ArrayDeque)reportHistory.first).size() > 12)
                            ((ArrayDeque)reportHistory.first).removeFirst();
                        while(((ArrayDeque)reportHistory.second).size() > 12)
                            ((ArrayDeque)reportHistory.second).removeFirst();
                        while(((ArrayDeque)reportHistory.third).size() > 12)
                            ((ArrayDeque)reportHistory.third).removeFirst();
                        while(((ArrayDeque)reportHistory.fourth).size() > 12)
                            ((ArrayDeque)reportHistory.fourth).removeFirst();
                    }
                }
            }
            latestTimeMillis = r.timestamp;
            ftMode = r.qso;
            callType = r.kind;
            operatorId = r.source;
            operatorSnapshot = r.source;
            primaryScore = r.primaryScore;
            secondaryScore = r.secondaryScore;
            retries = r.retries;
            if(r.reference != null && msgType != MessageType.RR73 && msgType != MessageType.RRR && msgType != MessageType.SEVENTY_THREE)
                callsignKey = r.reference;
            label = r.label;
            mode = msgType;
            messageType = r.tier;
            lastSpotOrder = adjustedTime(r);
            lastSpot = r;
            lastText = r.text;
            lastCallText = r.text;
            modeLabel = modeLabel(MessageType.classify(r));
        }
        // CQ state has its own freshness test, independent of the newer check, so an older non-CQ
        // spot cannot block a newer CQ.
        if(r.kind == CallType.CQ)
            if(latestCqSpot != null ? adjustedTime(r) >= adjustedTime(latestCqSpot) : r.timestamp >= cqTime)
            {
                latestCqSpot = r;
                cqText = r.text;
                cqCallsign = r.reference;
                cqTime = r.timestamp;
                cqFreq = r.primaryScore;
                lastStation = r.source;
                hasLastStation = r.isActionable();
                hasPriorityCall = r.tier == FrameKind.AP_POLICY;
            }
        // Matches "CQ POTA" as the first two words, ignoring case and extra spaces; potaSpotTime
        // only moves forward.
        if(r.kind == CallType.CQ && r.text != null)
        {
            String[] words = r.text.trim().toUpperCase(java.util.Locale.US).split("\\s+");
            if(words.length >= 2 && "CQ".equals(words[0]) && "POTA".equals(words[1]))
                potaSpotTime = Math.max(potaSpotTime, r.timestamp);
        }
        if(r.kind == CallType.CQ && r.text != null)
        {
            String[] words = r.text.trim().toUpperCase(java.util.Locale.US).split("\\s+");
            if(words.length >= 2 && "CQ".equals(words[0]) && "SOTA".equals(words[1]))
                sotaSpotTime = Math.max(sotaSpotTime, r.timestamp);
        }
        // Spots may arrive out of order, so the earliest timestamp is kept.
        if(firstSeenMs <= 0L || r.timestamp < firstSeenMs)
            firstSeenMs = r.timestamp;
        // The newest time the station was heard, in or out of order: the queue's expiry and reply
        // checks read it.
        lastHeardTime = Math.max(lastHeardTime, r.timestamp);
        // Counted and logged for every spot, including older ones that left the derived fields
        // unchanged.
        ++rxCount;
        addLogEntry(r.timestamp, LogChannel.RX, r.text);
        // Forwarded only while the last transmission is not completed.
        QsoSession2 txRetry = activeTransmission();
        if(txRetry != null)
            txRetry.observeReceived(r);
    }

}
