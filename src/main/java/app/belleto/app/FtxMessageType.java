/*
 * Classifies a decoded spot into one FtxMessageType, whose label is display text. from checks in a
 * fixed order: CQ kind first, then the spot's report, then the message's last token, then a
 * directed spot with a grid, and otherwise OTHER; a null spot is OTHER.
 */
package app.belleto.app;

import java.util.Locale;

/** Structured classification for received FTx spots. */
enum FtxMessageType {
    CQ("CQ"),
    DIRECTED_GRID("directed grid/call"),
    SIGNAL_REPORT("signal report"),
    R_SIGNAL_REPORT("R-signal report"),
    RRR("RRR"),
    RR73("RR73"),
    SEVENTY_THREE("73"),
    OTHER("other");

    final String label;

    FtxMessageType(String label) {
        this.label = label;
    }

    static FtxMessageType from(DecodedSpot spot) {
        if (spot == null) return OTHER;
        if (spot.kind == SpotKind.CQ) return CQ;
        String report = spot.report == null ? "" : spot.report.trim().toUpperCase(Locale.US);
        // The report outranks the terminal token, so a spot whose report is R-05 counts as
        // R_SIGNAL_REPORT whatever its last word.
        if (report.matches("R[+-][0-9]{2}")) return R_SIGNAL_REPORT;
        if (report.matches("[+-][0-9]{2}")) return SIGNAL_REPORT;
        String[] tokens = spot.message == null
                ? new String[0] : spot.message.trim().toUpperCase(Locale.US).split("\\s+");
        String terminal = tokens.length == 0 ? "" : tokens[tokens.length - 1];
        if ("RR73".equals(terminal)) return RR73;
        if ("RRR".equals(terminal)) return RRR;
        if ("73".equals(terminal)) return SEVENTY_THREE;
        if (spot.kind == SpotKind.DIRECTED && spot.gridSquare != null) return DIRECTED_GRID;
        return OTHER;
    }
}
