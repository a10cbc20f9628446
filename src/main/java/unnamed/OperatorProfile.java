/*
 * Immutable operator and QSO profile that normalizes its inputs on construction. Text lines, the
 * note and the footer go through QsoSession3.normalize. An invalid footer grid or an unlisted
 * locale code becomes empty, and null or out-of-range values get defaults. Both flag sets are
 * copied, so later changes to the caller's sets do not reach this object.
 */
package unnamed;

import java.util.EnumSet;

public final class OperatorProfile {
    public final String firstLine;
    public final String secondLine;
    public final String thirdLine;
    public final String fourthLine;
    public final String fifthLine;
    public final String sixthLine;
    public final String seventhLine;
    public final String footer;
    public final String localeCode;
    public final String label;
    public final GridAckState fallbackStatus;
    public final QsoState fallbackKind;
    public final OperatorId channel;
    public final QsoState status;
    public final CallDirection initiative;
    public final boolean paused;
    public final int maxLength;
    public final int retries;
    public final EnumSet flagsA;
    public final EnumSet flagsB;
    public final String note;
    public final long startedAt;
    public final long updatedAt;
    public final long expiresAt;
    public final boolean verbose;

    public OperatorProfile(String firstLine, String secondLine, String thirdLine, String fourthLine,
                           String fifthLine, String sixthLine, String seventhLine, int maxLength,
                           OperatorId channel, QsoState status, CallDirection initiative, boolean paused,
                           String label, QsoState fallbackKind, int retries, EnumSet flagsA,
                           EnumSet flagsB, String note, GridAckState fallbackStatus, String footer,
                           String localeCode, long startedAt, long updatedAt, long expiresAt, boolean verbose) {
        this.verbose = verbose;
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        // A null fallback status becomes GridAckState.NONE, so fallbackStatus is never null.
        if (fallbackStatus == null) {
            fallbackStatus = GridAckState.NONE;
        }
        this.fallbackStatus = fallbackStatus;
        this.note = QsoSession3.normalize(note);
        this.firstLine = QsoSession3.normalize(firstLine);
        this.secondLine = QsoSession3.normalize(secondLine);
        this.thirdLine = QsoSession3.normalize(thirdLine);
        this.fourthLine = QsoSession3.normalize(fourthLine);
        // A footer that is not a valid grid locator is stored as an empty string.
        String safeFooter = QsoSession3.normalize(footer);
        if (!ActivationUtils.isValidGridLocator(safeFooter)) {
            safeFooter = "";
        }
        this.footer = safeFooter;
        // Unlike the text fields, localeCode is not normalized before the lookup; a code not in
        // NUMERIC_CODES is stored as empty.
        if (!CountryCodeTables.NUMERIC_CODES.contains(localeCode)) {
            localeCode = "";
        }
        this.localeCode = localeCode;
        this.fifthLine = QsoSession3.normalize(fifthLine);
        this.sixthLine = QsoSession3.normalize(sixthLine);
        this.seventhLine = QsoSession3.normalize(seventhLine);
        // A zero or negative maxLength falls back to 1500: 0 gives 1500, while 800 is kept.
        if (maxLength <= 0) {
            maxLength = 1500;
        }
        this.maxLength = maxLength;
        this.channel = channel;
        // A null status defaults to IDLE and a null initiative to WE_CALLED_THEM; channel and
        // fallbackKind are stored with no default.
        if (status == null) {
            status = QsoState.IDLE;
        }
        this.status = status;
        if (initiative == null) {
            initiative = CallDirection.WE_CALLED_THEM;
        }
        this.initiative = initiative;
        this.paused = paused;
        if (label == null) {
            label = "";
        }
        this.label = label;
        this.fallbackKind = fallbackKind;
        // Negative retry counts clamp to zero: -2 becomes 0, and 3 stays 3.
        this.retries = Math.max(0, retries);
        // Null becomes an empty ExchangeField set; a non-null set is copied with EnumSet.copyOf,
        // which also works when it is empty.
        if (flagsA == null) {
            flagsA = EnumSet.noneOf(ExchangeField.class);
        } else {
            flagsA = EnumSet.copyOf(flagsA);
        }
        this.flagsA = flagsA;
        if (flagsB == null) {
            flagsB = EnumSet.noneOf(ExchangeField.class);
        } else {
            flagsB = EnumSet.copyOf(flagsB);
        }
        this.flagsB = flagsB;
    }

}
