/*
 * Builds the edited QSO record from an editor's text fields on each get, starting from baseQso and
 * keeping the properties the fields don't cover. Checks run in order: time range, mode, reports,
 * callsign shape, ADIF validation, then the optional contact time. The first failure goes to
 * RemoteDataLoader.throwIllegalMessage and get returns null. Their-side activity references are
 * rebuilt from extraFields, reusing the note and operator of matching old ones.
 */
package unnamed;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

public final class QsoBuilder implements Supplier {
    public final LogbookView context;
    public final LogbookRepository dateTimeFields;
    public final QsoRecord2 baseQso;
    public final EditText callsignField;
    public final EditText startDateField;
    public final EditText startTimeField;
    public final EditText endDateField;
    public final EditText endTimeField;
    public final EditText frequencyField;
    public final EditText modeField;
    public final EditText contestIdField;
    public final EditText sentReportField;
    public final EditText receivedReportField;
    public final EditText nameField;
    public final EditText sentExchangeField;
    public final EditText receivedExchangeField;
    public final EditText notesField;
    /**
     * Source of the their-side activity references; LogbookView.collectIntegrationRecords turns it
     * into the list merged in get.
     */
    public final LinkedHashMap extraFields;
    public final boolean[] sentFlags;
    public final boolean[] receivedFlags;
    public final boolean[] modeFlags;
    public final boolean[] notesFlags;

    public QsoBuilder(
            final LogbookView context,
            final LogbookRepository dateTimeFields,
            final QsoRecord2 baseQso,
            final EditText callsignField,
            final EditText startDateField,
            final EditText startTimeField,
            final EditText endDateField,
            final EditText endTimeField,
            final EditText frequencyField,
            final EditText modeField,
            final EditText contestIdField,
            final EditText sentReportField,
            final EditText receivedReportField,
            final EditText nameField,
            final EditText sentExchangeField,
            final EditText receivedExchangeField,
            final EditText notesField,
            final LinkedHashMap extraFields,
            final boolean[] sentFlags,
            final boolean[] receivedFlags,
            final boolean[] modeFlags,
            final boolean[] notesFlags
    ) {
        this.context = context;
        this.dateTimeFields = dateTimeFields;
        this.baseQso = baseQso;
        this.callsignField = callsignField;
        this.startDateField = startDateField;
        this.startTimeField = startTimeField;
        this.endDateField = endDateField;
        this.endTimeField = endTimeField;
        this.frequencyField = frequencyField;
        this.modeField = modeField;
        this.contestIdField = contestIdField;
        this.sentReportField = sentReportField;
        this.receivedReportField = receivedReportField;
        this.nameField = nameField;
        this.sentExchangeField = sentExchangeField;
        this.receivedExchangeField = receivedExchangeField;
        this.notesField = notesField;
        this.extraFields = extraFields;
        this.sentFlags = sentFlags;
        this.receivedFlags = receivedFlags;
        this.modeFlags = modeFlags;
        this.notesFlags = notesFlags;
    }

    @Override
    public final Object get() {
        // Only element 0 of each flag array is read, once per get; the arrays are held by
        // reference, so a change made elsewhere shows on the next get.
        final boolean contestEditable = sentFlags[0];
        final boolean activityEditable = receivedFlags[0];
        final boolean frequencyEditable = modeFlags[0];
        final boolean contactEditable = notesFlags[0];
        QsoRecord2 adifQso;
        final long startMillis = LogbookView.parseUtcMillis(LogbookView.textOf(startDateField), LogbookView.textOf(startTimeField));
        final long endMillis = LogbookView.parseUtcMillis(LogbookView.textOf(endDateField), LogbookView.textOf(endTimeField));
        // An equal start and end pass; only an end strictly before the start is rejected.
        if (endMillis < startMillis) {
            RemoteDataLoader.throwIllegalMessage("QSO end cannot precede its start.");
            return null;
        }
        final RadioMode currentMode = baseQso.mode;
        final long currentFrequency = baseQso.frequencyHz;
        final String currentCallsign = baseQso.callsign;
        // OTHER is kept only while the field still shows the record's own ADIF mode name, compared
        // ignoring case; any other text goes through parseOrNull, where null means the mode is
        // invalid.
        RadioMode parsedOperatingMode = (currentMode == RadioMode.OTHER && baseQso.adifModeName().equalsIgnoreCase(LogbookView.textOf(modeField)))
                ? RadioMode.OTHER
                : RadioMode.parseOrNull(LogbookView.textOf(modeField));
        if (parsedOperatingMode == null) {
            RemoteDataLoader.throwIllegalMessage("QSO mode is invalid.");
            return null;
        }
        final String sentReport = LogbookView.textOf(sentReportField);
        final String receivedReport = LogbookView.textOf(receivedReportField);
        final boolean voiceMode = parsedOperatingMode.isVoice();
        // Voice modes need both reports; for other modes empty reports go straight to
        // isValidReport.
        if (voiceMode && (sentReport.isEmpty() || receivedReport.isEmpty())) {
            RemoteDataLoader.throwIllegalMessage("Sent and received reports are required for Phone.");
            return null;
        }
        if (!(parsedOperatingMode.isValidReport(sentReport) && parsedOperatingMode.isValidReport(receivedReport))) {
            RemoteDataLoader.throwIllegalMessage("Signal report is invalid for " + (parsedOperatingMode.label) + '.');
            return null;
        }
        // An empty field with a stored frequency of 0 keeps 0 without parsing; every other case
        // parses the field text, including an empty field when the record had a frequency.
        final long frequencyHz = LogbookView.textOf(frequencyField).isEmpty()
                ? (currentFrequency == 0L ? 0L : BelletoUtils.parseFrequencyHz(LogbookView.textOf(frequencyField)))
                : BelletoUtils.parseFrequencyHz(LogbookView.textOf(frequencyField));
        final List previousReferences = baseQso.theirActivityReferences;
        final ArrayList theirActivityReferences = new ArrayList<>();
        final ArrayList integrationRecords = LogbookView.collectIntegrationRecords(extraFields);
        final Iterator iterator = integrationRecords.iterator();
        QsoActivityReference existing;
        // For each new reference, the first old one on side 2 with the same program and reference
        // supplies its note and operator; unmatched ones get empty strings. The last argument is
        // the entry's position, so old (P, R, note N) with new (P, R) and (P, S) gives (P, R, N)
        // at 0 and (P, S, "") at 1.
        while (iterator.hasNext()) {
            final QsoActivityReference item = (QsoActivityReference) iterator.next();
            final Iterator iterator2 = previousReferences.iterator();
            while (true) {
                if (iterator2.hasNext()) {
                    final QsoActivityReference candidate = (QsoActivityReference) iterator2.next();
                    if (candidate.side == 2 && candidate.program.equals(item.program) && candidate.reference.equals(item.reference)) {
                        existing = (QsoActivityReference) candidate;
                        break;
                    }
                } else {
                    existing = null;
                    break;
                }
            }
            theirActivityReferences.add(new QsoActivityReference(2, item.program, item.reference, existing == null ? "" : existing.note, existing == null ? "" : existing.operator, theirActivityReferences.size()));
        }
        // A changed start or end moves the established time: with source 2 it becomes the new
        // start and the source stays 2; otherwise the source becomes 1 and the old established
        // time stays. The ADIF mode is kept only if the mode is unchanged, and the band only if
        // the frequency is unchanged, else it is blanked. POTA and SOTA strings are joined from
        // the rebuilt list.
        final QsoRecord2 updatedQso = new QsoRecord2(baseQso.recordId, LogbookView.textOf(callsignField), startMillis, endMillis, parsedOperatingMode, frequencyHz, LogbookView.textOf(contestIdField), sentReport, receivedReport, baseQso.stationCallsign, baseQso.activityKind, baseQso.primaryProgram, baseQso.activitySessionId, QsoRecord2.joinProgramReferences(baseQso.primaryProgram, baseQso.myActivityReferences), QsoRecord2.joinProgramReferences(ProgramId.POTA, theirActivityReferences), QsoRecord2.joinProgramReferences(ProgramId.SOTA, theirActivityReferences), baseQso.theirPotaActivator, baseQso.theirSotaActivator, baseQso.myPotaLocation, baseQso.theirPotaLocation, baseQso.myGridSquare, baseQso.includePotaReferenceInComment, baseQso.myActivityReferences, theirActivityReferences, baseQso.contactState, baseQso.contactCountry, baseQso.contactDxcc, (startMillis != baseQso.startMillis || endMillis != baseQso.endMillis) && baseQso.timeSource == 2 ? startMillis : baseQso.contactEstablishedMillis, (startMillis != baseQso.startMillis || endMillis != baseQso.endMillis) && baseQso.timeSource != 2 ? 1 : baseQso.timeSource).withAdifMode(parsedOperatingMode == baseQso.mode ? baseQso.adifMode : AdifMode.fromOperatingMode(parsedOperatingMode), frequencyHz == baseQso.frequencyHz ? baseQso.adifBand : "").withContactCounty(baseQso.contactCounty);
        // Name, both exchanges and the notes value each pass through BelletoUtils.pickIfSameCall
        // with the old and new callsign and one flag read above; the notes value goes to
        // withContactCounty, replacing the county set on the line before.
        adifQso = updatedQso.withContactDetails(BelletoUtils.pickIfSameCall(baseQso.callsign, LogbookView.textOf(callsignField), LogbookView.textOf(nameField), contestEditable), BelletoUtils.pickIfSameCall(baseQso.callsign, LogbookView.textOf(callsignField), LogbookView.textOf(sentExchangeField), activityEditable), BelletoUtils.pickIfSameCall(baseQso.callsign, LogbookView.textOf(callsignField), LogbookView.textOf(receivedExchangeField), frequencyEditable), updatedQso.contactCounty).withContactCounty(BelletoUtils.pickIfSameCall(baseQso.callsign, LogbookView.textOf(callsignField), LogbookView.textOf(notesField), contactEditable));
        // The callsign is checked on the assembled record, after the edits above are applied.
        if (!BelletoUtils.hasCallsignShape(adifQso.callsign)) {
            RemoteDataLoader.throwIllegalMessage("Callsign is invalid.");
            return null;
        }
        // Validation uses the clock reached through the context's helper; only the first error is
        // shown.
        ArrayList adifErrors = AdifParser.validate(adifQso, ((QsoCommitter) ((AppSupport) context.helper).primary).host.getClockMillis());
        if (!adifErrors.isEmpty()) {
            RemoteDataLoader.throwIllegalMessage((String) adifErrors.get(0));
            return null;
        }
        final String timeDate = ((EditText) dateTimeFields.first).getText().toString().trim();
        final String timeTime = ((EditText) dateTimeFields.second).getText().toString().trim();
        // When both contact fields are empty this block is skipped, leaving the time source set
        // above.
        if (!(timeDate.isEmpty() && timeTime.isEmpty())) {
            if (timeDate.matches("\\d{4}-\\d{2}-\\d{2}") && timeTime.matches("\\d{2}:\\d{2}:\\d{2}")) {
                // Dashes and colons are stripped before resolving, so 12:34:56 becomes 123456.
                final long timestamp = DateUtils.resolveTimestamp(-1L, "", timeDate.replace("-", ""), timeTime.replace(":", ""));
                // The bounds are inclusive: a contact time equal to the start or the end is
                // accepted and sets time source 2.
                if (timestamp >= adifQso.startMillis && timestamp <= adifQso.endMillis) {
                    adifQso = adifQso.withTimeSource(2, timestamp);
                } else {
                    RemoteDataLoader.throwIllegalMessage("Contact time must be between the QSO start and end.");
                    return null;
                }
            } else {
                RemoteDataLoader.throwIllegalMessage("Enter a complete UTC contact date and time.");
                return null;
            }
        }
        return adifQso;
    }
}
