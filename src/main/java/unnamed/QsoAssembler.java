package unnamed;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Puts an exchange together from decoded messages: the report they sent us, their grid, and
 * whether they closed with RRR, RR73 or 73. restore starts from the details saved with a draft,
 * which also carry the report we sent and the station's name and location.
 */
public final class QsoAssembler {
    private static final Pattern REPORT = Pattern.compile("R?[+-]\\d{2}");
    private static final Pattern GRID = Pattern.compile("[A-R]{2}\\d{2}([A-X]{2})?");

    public String theirCall = "";
    public String theirGrid = "";
    public String sentReport = "";
    public String receivedReport = "";
    public String name = "";
    public String location = "";
    public boolean closed;

    public void restore(QsoAssembler details) {
        if (details == null) {
            return;
        }
        this.theirCall = details.theirCall;
        this.theirGrid = details.theirGrid;
        this.sentReport = details.sentReport;
        this.receivedReport = details.receivedReport;
        this.name = details.name;
        this.location = details.location;
        this.closed = details.closed;
    }

    /**
     * Reads every decode of the batch that comes from the station (any station while none is
     * known yet). With requireAll, a batch with a decode from another station is ignored.
     */
    public void accept(DecodeBatch batch, boolean requireAll) {
        if (batch == null || batch.decodes == null) {
            return;
        }
        List decodes = batch.decodes;
        if (requireAll) {
            for (Object o : decodes) {
                DecodedMessage decode = (DecodedMessage) o;
                if (!theirCall.isEmpty() && !theirCall.equalsIgnoreCase(decode.callsign)) {
                    return;
                }
            }
        }
        for (Object o : decodes) {
            DecodedMessage decode = (DecodedMessage) o;
            if (decode.callsign == null) {
                continue;
            }
            if (theirCall.isEmpty()) {
                theirCall = decode.callsign.toUpperCase(Locale.US);
            } else if (!theirCall.equalsIgnoreCase(decode.callsign)) {
                continue;
            }
            readText(decode.text);
        }
    }

    private void readText(String text) {
        if (text == null) {
            return;
        }
        String[] tokens = text.trim().toUpperCase(Locale.US).split("\\s+");
        if (tokens.length == 0) {
            return;
        }
        String last = tokens[tokens.length - 1];
        if (REPORT.matcher(last).matches()) {
            receivedReport = last.startsWith("R") ? last.substring(1) : last;
        } else if (GRID.matcher(last).matches() && !"RR73".equals(last)) {
            theirGrid = last;
        } else if ("RRR".equals(last) || "RR73".equals(last) || "73".equals(last)) {
            closed = true;
        }
    }

    /** Both reports are known and they closed the exchange. */
    public boolean isComplete() {
        return !receivedReport.isEmpty() && !sentReport.isEmpty() && closed;
    }
}
