package unnamed;

/**
 * One row of a queue snapshot's recent activity: a station heard calling CQ, the text of its last
 * CQ, and the queue's description of it. Selecting the row acts on its callsign.
 */
public final class QueueActivity {
    public final String callsign;
    public final String text;
    public final String description;

    public QueueActivity(String callsign, String text, String description) {
        this.callsign = callsign == null ? "" : callsign;
        this.text = text == null ? "" : text;
        this.description = description == null ? "" : description;
    }
}
