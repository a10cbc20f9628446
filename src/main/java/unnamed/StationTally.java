package unnamed;

import java.util.HashMap;

/**
 * Counts of one decode pass over the station list: new CQs, refreshed stations, replies, CQ
 * candidates and replies to our CQ, stations seen, and what was decided for each callsign.
 */
public final class StationTally {
    public int newCq;
    public int refreshed;
    public int replies;
    public int cqCandidates;
    public int cqReplies;
    public int stations;
    public final HashMap<String, String> dispositions = new HashMap<>();
}
