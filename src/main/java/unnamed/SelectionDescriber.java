package unnamed;

/**
 * Turns a stored selection detail into a readable sentence about who picked the station
 * and whether the selected decode was recorded.
 */
public final class SelectionDescriber {
    public static String describeSelection(String detail) {
        // Only an exact match is described; any other text, including null, gives the generic
        // message.
        if (detail != null && detail.matches("SELECTION\\|SOURCE=(?:OPERATOR|AUTOMATIC_INBOUND|AUTOMATIC_CQ)\\|DECODE=(?:AVAILABLE|UNAVAILABLE)")) {
            // Index 1 is the SOURCE= field. AUTOMATIC_CQ is the remaining case in the ternary
            // below.
            String selectionToken = detail.split("\\|")[1].substring("SOURCE=".length());
            String actorText = selectionToken.equals("AUTOMATIC_INBOUND") ? "Automation accepted this directed reply" : selectionToken.equals("OPERATOR")
                    ? "Operator selected this station" : "Automation selected this CQ candidate";
            // Only the UNAVAILABLE form can end with that suffix, since the AVAILABLE form ends in
            // AVAILABLE alone.
            return actorText + (detail.endsWith("UNAVAILABLE") ? "; original selected decode unavailable" : "; selected decode recorded");
        }
        return "Selection detail unavailable";
    }

    /** Who picked the station: 1 the operator, 2 an automatic inbound reply, 3 an automatic CQ pick. */
    public int origin;

    /** Whether the selected decode is known and recorded with the exchange. */
    public boolean hasCandidate;

    public int count;

    public boolean pending;
}
