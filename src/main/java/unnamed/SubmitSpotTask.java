/*
 * Validates and saves a manually entered QSO each time it runs while the submit button is enabled.
 * run first parses the activity-reference fields and fills the end date and time from the clock
 * unless autoFillFlags[0] is set. It then sanitizes every text field, locks the form and walks an
 * ordered chain of checks that stops at the first failure; each failure is an ExchangeSpec naming
 * a field and a code. Any outcome other than success goes to support.projectQso through a
 * ManualQsoSaveHandler. A passing record reserves a session slot in support.secondary and is
 * handed to commitQso.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class SubmitSpotTask implements Runnable {
    public final Runnable onDone;
    /**
     * The boolean[] and String[] fields are one-element cells, and run reads or writes index 0.
     * The same arrays are passed on to ManualQsoSaveHandler, so both objects see each other's
     * changes.
     */
    public final boolean[] lockFlags;
    public final boolean[] autoFillFlags;
    public final boolean[] autoFillBusy;
    public final boolean[] pendingFlags;
    public final boolean[] editFlags;
    public final boolean[] enabledFlags;
    public final boolean[] visibleFlags;
    public final boolean[] validationFlags;
    public final String[] ownerCallsigns;
    public final String[] ownerGrids;
    public final String[] sessionKey;
    public final String[] labels;
    public final boolean[] dialogFlags;
    public final boolean[] doneFlags;
    public final boolean[] sentFlags;
    public final boolean[] submitting;
    public final Runnable[] callbacks;
    /**
     * run casts controller.host to Activity for messages and toasts, and casts controller.helper
     * to AppSupport for saving.
     */
    public final LogbookView controller;
    public final EditText callsignField;
    public final EditText startDateField;
    public final EditText startTimeField;
    public final EditText endDateField;
    public final EditText endTimeField;
    public final EditText frequencyField;
    public final EditText gridField;
    public final SelectAllEditText rstSentField;
    public final SelectAllEditText rstReceivedField;
    public final EditText commentField;
    public final EditText operatorName;
    public final EditText notesField;
    /**
     * Maps each ActivityMode to its reference EditText in insertion order. When a reference fails
     * to parse, the first bad field in this order receives the error.
     */
    public final LinkedHashMap fieldViews;
    public final Button submitButton;
    public final Button secondaryButton;
    public final Button cancelButton;
    public final LinearLayout errorPanel;
    public final LinearLayout formPanel;
    public final LinearLayout detailPanel;
    public final AlertDialog dialog;
    public final Spinner modeSpinner;
    public final Spinner bandSpinner;
    /**
     * run treats context as the station callsign, source as the station grid text and owner as the
     * selected Activation.
     */
    public final NetworkClockSync stationInfo;
    public final Range settings;
    public final EnumMap fieldTypes;
    public final SwitchTask presenter;
    public final TextView statusView;

    /**
     * Stores every argument as given, so all the arrays and views stay shared with the caller.
     */
    public SubmitSpotTask(LogbookView controller, Button submitButton, LinkedHashMap fieldViews, LinearLayout errorPanel, boolean[] autoFillFlags, boolean[] autoFillBusy, EditText endDateField, EditText endTimeField, Spinner modeSpinner, EditText callsignField, EditText startDateField, EditText startTimeField, Spinner bandSpinner, EditText frequencyField, EditText gridField, SelectAllEditText rstSentField, SelectAllEditText rstReceivedField, EditText commentField, String[] ownerCallsigns, String[] ownerGrids, EditText operatorName, boolean[] submitting, LinearLayout formPanel, NetworkClockSync stationInfo, String[] sessionKey, boolean[] dialogFlags, AlertDialog dialog, Button cancelButton, Range settings, EnumMap fieldTypes, LinearLayout detailPanel, Button secondaryButton, SwitchTask presenter, Runnable onDone, boolean[] validationFlags, EditText notesField, boolean[] enabledFlags, boolean[] visibleFlags, boolean[] lockFlags, String[] labels, TextView statusView, boolean[] editFlags, boolean[] pendingFlags, boolean[] sentFlags, boolean[] doneFlags, Runnable[] callbacks) {
        this.controller = controller;
        this.submitButton = submitButton;
        this.fieldViews = fieldViews;
        this.errorPanel = errorPanel;
        this.autoFillFlags = autoFillFlags;
        this.autoFillBusy = autoFillBusy;
        this.endDateField = endDateField;
        this.endTimeField = endTimeField;
        this.modeSpinner = modeSpinner;
        this.callsignField = callsignField;
        this.startDateField = startDateField;
        this.startTimeField = startTimeField;
        this.bandSpinner = bandSpinner;
        this.frequencyField = frequencyField;
        this.gridField = gridField;
        this.rstSentField = rstSentField;
        this.rstReceivedField = rstReceivedField;
        this.commentField = commentField;
        this.ownerCallsigns = ownerCallsigns;
        this.ownerGrids = ownerGrids;
        this.operatorName = operatorName;
        this.submitting = submitting;
        this.formPanel = formPanel;
        this.stationInfo = stationInfo;
        this.sessionKey = sessionKey;
        this.dialogFlags = dialogFlags;
        this.dialog = dialog;
        this.cancelButton = cancelButton;
        this.settings = settings;
        this.fieldTypes = fieldTypes;
        this.detailPanel = detailPanel;
        this.secondaryButton = secondaryButton;
        this.presenter = presenter;
        this.onDone = onDone;
        this.validationFlags = validationFlags;
        this.notesField = notesField;
        this.enabledFlags = enabledFlags;
        this.visibleFlags = visibleFlags;
        this.lockFlags = lockFlags;
        this.labels = labels;
        this.statusView = statusView;
        this.editFlags = editFlags;
        this.pendingFlags = pendingFlags;
        this.sentFlags = sentFlags;
        this.doneFlags = doneFlags;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        // A disabled button makes run do nothing. run disables the button itself before
        // validating, so running again during a save is ignored until something re-enables it.
        if (submitButton.isEnabled()) {
            ArrayList references;
            try {
                // A CodedArgumentException here means a reference field failed to parse. Its code
                // and detail become an ExchangeSpec with 3 on ACTIVITY_REFERENCE, and the message
                // built from it is shown in the error panel, on the field and in a toast.
                references = LogbookView.collectIntegrationRecords(fieldViews);
            } catch (CodedArgumentException error) {
                ExchangeSpec errorSpec = new ExchangeSpec(3, QsoField.ACTIVITY_REFERENCE, error.code, error.detail, null);
                Activity activity = (Activity) controller.host;
                String message = StationUtils.manualQsoMessage(activity, errorSpec);
                errorPanel.setVisibility(View.VISIBLE);
                // Mark the first rejected reference field so the user can fix it in place
                Iterator it = fieldViews.entrySet().iterator();
                // Blank fields are skipped. A field is marked when its text fails the mode's
                // validator or lists more entries than maxReferences, for example three references
                // where maxReferences is 2.
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String text = ((EditText) entry.getValue()).getText().toString();
                    if (text.trim().isEmpty()) {
                        continue;
                    }
                    ActivityMode activityMode = (ActivityMode) entry.getKey();
                    if (!activityMode.validator.matchesAll(text) || CommandMatcher.splitList(text).size() > activityMode.maxReferences) {
                        ((EditText) entry.getValue()).requestFocus();
                        ((EditText) entry.getValue()).setError(message);
                        break;
                    }
                }
                // The toast is shown even when no field was marked. The form is still enabled here
                // because nothing has been locked yet.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                return;
            }
            // When autoFillFlags[0] is set, the end fields are left as the user typed them.
            // autoFillBusy[0] is true only while the two end fields are being written.
            if (!autoFillFlags[0]) {
                autoFillBusy[0] = true;
                // One clock read stamps both end fields
                long now = ((QsoCommitter) ((AppSupport) controller.helper).primary).host.now();
                endDateField.setText(DateUtils.format(DateUtils.dateFormatter, now));
                endTimeField.setText(DateUtils.format(DateUtils.colonTimeFormatter, now));
                autoFillBusy[0] = false;
            }
            RadioMode[] modes = RadioMode.supported();
            // The spinner position indexes RadioMode.supported(), so the spinner's items must
            // follow that array's order. The band spinner at the next band lookup likewise follows
            // Band.values().
            RadioMode selectedMode = modes[modeSpinner.getSelectedItemPosition()];
            String callsignText = callsignField.getText().toString();
            String localeFmt = startDateField.getText().toString();
            String startTimeText = startTimeField.getText().toString();
            String localeFmt2 = endDateField.getText().toString();
            String endTimeText = endTimeField.getText().toString();
            Band[] bandArr = Band.values();
            Band band = bandArr[bandSpinner.getSelectedItemPosition()];
            String frequencyText = frequencyField.getText().toString();
            String upperCaseTrim = gridField.getText().toString();
            String rstSentText = rstSentField.getText().toString();
            String rstReceivedText = rstReceivedField.getText().toString();
            String localeFmt3 = commentField.getText().toString();
            String gridValue = operatorName.getText().toString();
            String dxccText = ownerCallsigns[0];
            String dxccGrid = ownerGrids[0];
            // Every field value, and the first owner callsign and grid, pass through
            // CallsignFormatter.sanitize. Only the sanitized strings are used in the checks and
            // the record.
            String sanitized = CallsignFormatter.sanitize(callsignText);
            String sanitizedDate = CallsignFormatter.sanitize(localeFmt);
            String sanitizedTime = CallsignFormatter.sanitize(startTimeText);
            String sanitizedEndDate = CallsignFormatter.sanitize(localeFmt2);
            String sanitizedEndTime = CallsignFormatter.sanitize(endTimeText);
            String trByPH = CallsignFormatter.sanitize(frequencyText);
            String sanitizedExchange = CallsignFormatter.sanitize(upperCaseTrim);
            String sanitizedRstSent = CallsignFormatter.sanitize(rstSentText);
            String sanitizedRstReceived = CallsignFormatter.sanitize(rstReceivedText);
            String sanitizedNotes = CallsignFormatter.sanitize(localeFmt3);
            String sanitizedOperator = CallsignFormatter.sanitize(gridValue);
            String sanitizedDxcc = CallsignFormatter.sanitize(dxccText);
            String sanitizedDxccGrid = CallsignFormatter.sanitize(dxccGrid);
            // An unmodifiable copy of the parsed references. It is used both for the per-reference
            // checks and for the saved record.
            List referenceList = Collections.unmodifiableList(new ArrayList(references));
            // The form is locked before any check runs: the button is disabled, submitting[0] is
            // set to true and every control inside formPanel is disabled. Every later path ends by
            // reporting to saveHandler or commitQso, and saveHandler is given these same views and
            // cells.
            submitButton.setEnabled(false);
            submitting[0] = true;
            ActivationUtils.setEnabledRecursive(formPanel, false);
            AppSupport support = (AppSupport) controller.helper;
            // The session id is read once, so the slot reservation and the record id both use the
            // same value.
            String sessionId = sessionKey[0];
            RadioMode mode = selectedMode;
            ManualQsoSaveHandler saveHandler = new ManualQsoSaveHandler(controller, dialogFlags, dialog, submitting, submitButton, formPanel, cancelButton, settings, fieldTypes, detailPanel, secondaryButton, presenter, sessionKey, onDone, callsignField, validationFlags, commentField, operatorName, notesField, enabledFlags, visibleFlags, lockFlags, ownerCallsigns, ownerGrids, labels, statusView, gridField, fieldViews, autoFillBusy, startDateField, startTimeField, endDateField, endTimeField, autoFillFlags, editFlags, pendingFlags, sentFlags, doneFlags, rstSentField, rstReceivedField, mode, callbacks);
            // While the save blocker is active nothing is validated, and the handler gets
            // newFormRequest(5, 23, null) straight away.
            if (((QsoCommitter) support.primary).host.activity.saveBlocker.isActive()) {
                support.projectQso(saveHandler, AppSupport.newFormRequest(5, 23, null));
                return;
            }
            QsoField bandName = QsoField.RST_RECEIVED;
            QsoField apiKey = QsoField.RST_SENT;
            QsoField apiSecret = QsoField.FREQUENCY;
            QsoField dateAccept = QsoField.END_DATE;
            QsoCommitter store = (QsoCommitter) support.primary;
            QsoField timestampKey = QsoField.FORM;
            QsoField origin = QsoField.START_DATE;
            String postAddress = (String) stationInfo.source;
            Activation accountInfo = (Activation) stationInfo.owner;
            // The clock is read once. The same value serves the one-minute limit on the start time
            // and the final findProblems check.
            long currentTime = store.host.now();
            // Start and end values are derived from the sanitized date and time text. A result of
            // 0 or less counts as invalid.
            long startMs = AppSupport.compareDigits(sanitizedDate, sanitizedTime);
            long endMs = AppSupport.compareDigits(sanitizedEndDate, sanitizedEndTime);
            ExchangeSpec outcome;
            // The checks run in a fixed order and the first failure wins. The order is: contact
            // callsign, station callsign, start, end, start too far ahead, end before start,
            // activation, mode, band, frequency, both grids, both reports, and then references.
            if (!BelletoUtils.hasCallsignShape(BelletoUtils.normalizeUpper(sanitized))) {
                outcome = AppSupport.createRequest(QsoField.CALLSIGN, 3);
            } else if (!BelletoUtils.hasCallsignShape(BelletoUtils.normalizeUpper((String) stationInfo.context))) {
                outcome = AppSupport.createRequest(QsoField.STATION_CALLSIGN, 4);
            } else if (startMs <= 0) {
                // The date is rechecked with the fixed time "12:00:00" to decide which field to
                // blame. If that gives a positive value the date is usable and START_TIME is
                // reported, otherwise START_DATE is reported.
                outcome = AppSupport.createRequest(AppSupport.compareDigits(sanitizedDate, "12:00:00") > 0 ? QsoField.START_TIME : origin, 5);
            } else if (endMs <= 0) {
                QsoField endDateKey2 = AppSupport.compareDigits(sanitizedEndDate, "12:00:00") > 0 ? QsoField.END_TIME : dateAccept;
                outcome = AppSupport.createRequest(endDateKey2, 6);
            } else if (startMs > currentTime + 60000L) {
                outcome = AppSupport.createRequest(origin, 7);
            } else if (endMs < startMs) {
                outcome = AppSupport.createRequest(dateAccept, 8);
            } else {
                // Look up the stored activation that the selected one refers to
                Activation knownActivity;
                // Finds the first stored activation with the same id. If no id matches,
                // knownActivity stays null, which counts as a mismatch below.
                if (accountInfo.isActive()) {
                    String candidateCallsign = accountInfo.id;
                    ArrayList list = store.host.activity.activationStore.listActivations();
                    int listSize = list.size();
                    knownActivity = null;
                    for (int index = 0; index < listSize; index++) {
                        Activation candidate = (Activation) list.get(index);
                        if (candidate != null && candidate.id.equals(candidateCallsign)) {
                            knownActivity = candidate;
                            break;
                        }
                    }
                } else {
                    // An inactive selection is checked against Activation.none() and can never
                    // mismatch.
                    knownActivity = Activation.none();
                }
                // An active selection must match the stored activation field by field
                boolean activityMismatch = false;
                // For an active selection, a mismatch is assumed until the stored copy is found
                // and every listed field, plus each reference in order, compares equal. For
                // example, a different label on the second reference sets the mismatch back to
                // true.
                if (accountInfo.isActive()) {
                    activityMismatch = true;
                    if (knownActivity != null) {
                        List sites = accountInfo.references;
                        List knownSites = knownActivity.references;
                        if (accountInfo.id.equals(knownActivity.id) && Objects.equals(accountInfo.program, knownActivity.program)
                                && accountInfo.startMs == knownActivity.startMs && accountInfo.endMs == knownActivity.endMs
                                && accountInfo.comment == knownActivity.comment && accountInfo.qrzSet == knownActivity.qrzSet
                                && accountInfo.flags == knownActivity.flags && sites.size() == knownSites.size()) {
                            activityMismatch = false;
                            for (int index = 0; index < sites.size(); index++) {
                                ActivationReference site = (ActivationReference) sites.get(index);
                                ActivationReference knownSite = (ActivationReference) knownSites.get(index);
                                // Latitude and longitude are compared with Double.compare, so NaN
                                // counts as equal to NaN while 0.0 and -0.0 count as different.
                                if (!site.reference.equals(knownSite.reference) || !site.label.equals(knownSite.label)
                                        || !site.program.equals(knownSite.program)
                                        || Double.compare(site.latitude, knownSite.latitude) != 0
                                        || Double.compare(site.longitude, knownSite.longitude) != 0
                                        || !site.gridSquare.equals(knownSite.gridSquare) || site.verification != knownSite.verification
                                        || !site.note.equals(knownSite.note) || site.order != knownSite.order
                                        || site.source != knownSite.source) {
                                    activityMismatch = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (activityMismatch) {
                    outcome = AppSupport.createRequest(QsoField.ACTIVITY, 9);
                } else if (knownActivity.isActive() && startMs < knownActivity.startMs) {
                    outcome = AppSupport.createRequest(origin, 10);
                } else if (knownActivity.isActive() && knownActivity.endMs > 0L && endMs > knownActivity.endMs) {
                    outcome = AppSupport.createRequest(origin, 10);
                } else if (mode == null) {
                    outcome = AppSupport.createRequest(QsoField.MODE, 11);
                } else if (band == null) {
                    outcome = AppSupport.createRequest(QsoField.BAND, 12);
                } else {
                    long nActId = 0L;
                    boolean frequencyValid;
                    try {
                        // parseFrequencyHz throws IllegalArgumentException for text it cannot
                        // read, which gives code 13. A readable frequency must also map back to
                        // the selected band through Band.fromFrequency, otherwise the result is
                        // code 14.
                        nActId = BelletoUtils.parseFrequencyHz(trByPH);
                        frequencyValid = true;
                    } catch (IllegalArgumentException unused) {
                        frequencyValid = false;
                    }
                    if (!frequencyValid) {
                        outcome = AppSupport.createRequest(apiSecret, 13);
                    } else if (Band.fromFrequency(nActId) != band) {
                        outcome = AppSupport.createRequest(apiSecret, 14);
                    } else if (!sanitizedExchange.isEmpty() && !ActivationUtils.isValidGridSquare(sanitizedExchange)) {
                        outcome = AppSupport.createRequest(QsoField.GRID, 15);
                    } else if (!postAddress.isEmpty() && !ActivationUtils.isValidGridSquare(postAddress)) {
                        outcome = AppSupport.createRequest(QsoField.STATION_GRID, 16);
                    } else if (mode.isVoice() && sanitizedRstSent.isEmpty()) {
                        outcome = AppSupport.createRequest(apiKey, 17, mode.label);
                    } else if (!mode.isValidReport(sanitizedRstSent)) {
                        outcome = AppSupport.createRequest(apiKey, 17, mode.label);
                    } else if (mode.isVoice() && sanitizedRstReceived.isEmpty()) {
                        outcome = AppSupport.createRequest(bandName, 18, mode.label);
                    } else if (mode.isValidReport(sanitizedRstReceived)) {
                        // Each reference must be a valid "my side" reference within its program's limit
                        QsoField referenceKey = QsoField.ACTIVITY_REFERENCE;
                        // Counts references per program. For example, with maxReferences of 1, a
                        // second POTA reference fails with code 20 even when both pass the
                        // validator.
                        LinkedHashMap programCounts = new LinkedHashMap();
                        Iterator iterator = referenceList.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                outcome = null;
                                break;
                            }
                            QsoActivityReference reference = (QsoActivityReference) iterator.next();
                            if (reference == null) {
                                outcome = AppSupport.createRequest(referenceKey, 19);
                                break;
                            }
                            ProgramId program = reference.program;
                            // Only references with side 2 are accepted. Any other side, like a
                            // null entry, gives code 19.
                            if (reference.side != 2) {
                                outcome = AppSupport.createRequest(referenceKey, 19);
                                break;
                            }
                            ActivityMode depth = ActivationPrograms.findByKey(program);
                            if (depth == null) {
                                // A program with no known ActivityMode gives code 19 with an empty
                                // label.
                                outcome = AppSupport.createRequest(referenceKey, 19, "");
                                break;
                            }
                            String referenceText = reference.reference;
                            if (!depth.validator.matchesAll(referenceText)) {
                                outcome = AppSupport.createRequest(referenceKey, 19, depth.label);
                                break;
                            }
                            int n = ((Integer) programCounts.getOrDefault(program, 0)).intValue() + 1;
                            programCounts.put(program, n);
                            if (n > depth.maxReferences) {
                                outcome = AppSupport.createRequest(referenceKey, 20, depth.label);
                                break;
                            }
                        }
                        // outcome stays null only when every reference passed, which includes the
                        // case where there are none.
                        if (outcome == null) {
                            // The POTA and SOTA references are each joined into their own string.
                            // A non-empty string sets the matching flag in the record.
                            String joinedUserDefined = AppSupport.joinMatching(ProgramId.POTA, referenceList);
                            String sotaReferences = AppSupport.joinMatching(ProgramId.SOTA, referenceList);
                            // The record is assembled through a chain of with- calls, each working
                            // on the QsoRecord2 returned by the previous one. The chain finishes
                            // with time source 2 and the start value.
                            QsoRecord2 draft = (new QsoRecord2(sanitized, startMs, endMs, mode, nActId, sanitizedExchange, sanitizedRstSent, sanitizedRstReceived, (String) stationInfo.context, accountInfo.messageMode, accountInfo.id, accountInfo.reference, joinedUserDefined, sotaReferences, !joinedUserDefined.isEmpty(), !sotaReferences.isEmpty(), "", "", (String) stationInfo.source, accountInfo.includePotaReferenceInComment)).withDraft(accountInfo);
                            QsoRecord2 record = draft.withActivity(accountInfo.program, accountInfo.id, draft.myActivityReferences, referenceList);
                            QsoRecord2 detailed = record.withContactDetails(sanitizedNotes, sanitizedDxcc, sanitizedDxccGrid, sanitizedOperator);
                            QsoRecord2 committer = detailed.withTimeSource(2, startMs);
                            // A final findProblems pass with the same clock reading decides
                            // success. No problems gives newFormRequest(1, 1, record), and any
                            // problem gives code 2 on FORM.
                            if (CallsignFormatter.findProblems(committer, currentTime).isEmpty()) {
                                outcome = AppSupport.newFormRequest(1, 1, committer);
                            } else {
                                outcome = AppSupport.createRequest(timestampKey, 2);
                            }
                        }
                    } else {
                        outcome = AppSupport.createRequest(bandName, 18, mode.label);
                    }
                }
            }
            // Any outcome whose serial is not 1 goes to the handler and ends run. Only the
            // remaining outcome continues to the commit and supplies its record.
            if (outcome.serial != 1) {
                support.projectQso(saveHandler, outcome);
                return;
            }
            ExchangeSpec result = outcome;
            // Reserve the session slot before committing; refuse if it is empty or already taken
            AdifMode qsoParty = (AdifMode) support.secondary;
            boolean reserved = true;
            String normalized = "";
            // The check and the write of submode happen together under the lock on
            // support.secondary. The slot is taken only when the trimmed, lower-cased session id
            // is non-empty and submode is still empty. For example, " Abc " is stored as "abc",
            // while a null or blank id is refused.
            synchronized (qsoParty) {
                if (sessionId != null) {
                    normalized = sessionId.trim().toLowerCase(Locale.US);
                }
                if (normalized.isEmpty() || !qsoParty.submode.isEmpty()) {
                    reserved = false;
                } else {
                    qsoParty.submode = normalized;
                }
            }
            if (!reserved) {
                // A refused reservation is reported to the handler as newFormRequest(5, 22, null),
                // and nothing is committed.
                support.projectQso(saveHandler, AppSupport.newFormRequest(5, 22, null));
                return;
            }
            // The record id uses the raw session id, not the normalized form stored in submode.
            final QsoRecord2 savedQso = result.record.withRecordId(sessionId);
            // The commit's result is delivered through ResultHandler, which receives support, the
            // session id, saveHandler and 6.
            try {
                ((QsoCommitter) support.primary).commitQso(savedQso, new ResultHandler(support, sessionId, saveHandler, 6));
            } catch (RuntimeException | LinkageError th) {
                // The commit did not start, so release the reserved slot again
                ((AdifMode) support.secondary).clearSubmode(sessionId);
                // A RuntimeException or LinkageError thrown while starting the commit is logged
                // and then reported to the handler as newFormRequest(6, 25, null).
                support.logProjectionFailure(th);
                support.projectQso(saveHandler, AppSupport.newFormRequest(6, 25, null));
            }
        }
    }
}
