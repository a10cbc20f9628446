/*
 * Static helpers shared across the app, plus an abstract base for SQL insert adapters. The helpers
 * cover time sources, locale-aware number parsing and formatting, ADIF record and CW element
 * building, QSO duplicate and change checks, database backup validation, work cancellation and
 * diagnostics. Most helpers are independent, and several public methods are thin aliases of
 * another. The time helpers share the static clock field: nowMillis reads whatever supplier it
 * holds, while the named LongSupplier constants are fixed instances. Subclasses supply createQuery
 * and bind; each insert method prepares createQuery's SQL, binds an entity, steps the statement
 * and closes it, and the activity-result methods throw unless a subclass overrides them.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.work.impl.WorkDatabase;

import app.belleto.app.BelletoApplication;
import app.belleto.app.Decoder;
import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;
import app.belleto.app.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Shared static helpers, and the base for insert statements and activity results supplied by subclasses. */
public abstract class Clock {

    /**
     * Linear interpolation that maps x from the x0..x1 range onto y0..y1, and extrapolates beyond
     * that range. x0 and x1 must differ, or the division yields an infinity or NaN. Example:
     * interpolate(1.35, 1.2, 1.5, 0.10, 0.22) gives 0.10 + 0.12 × (0.15 / 0.3) = 0.16.
     */
    public static double interpolate(double x, double x0, double x1, double y0, double y1) {
        return y0 + (y1 - y0) * ((x - x0) / (x1 - x0));
    }

    /**
     * Declared volatile, unlike clock, so a thread that reads it sees the latest assignment.
     */
    public static volatile LongSupplier defaultClock;

    /**
     * Both fields start as one ClockSupplier(0) instance. nowMillis reads clock, so reassigning
     * clock changes every app-clock reading, while defaultClock still refers to the first
     * supplier.
     */
    public static LongSupplier clock = defaultClock = new ClockSupplier(0);

    /**
     * Milliseconds derived from System.nanoTime by integer division. The value has an arbitrary
     * origin, so only the difference between two calls means anything; it is not an epoch time.
     */
    public static long currentMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * True when either callsign matches some value under BelletoUtils.callsignsMatch. A null or
     * empty set gives false without looking at the candidates, and a null or empty candidate never
     * matches.
     */
    public static boolean containsAnyMatch(Set<String> values, String primary, String secondary) {
        if (values == null || values.isEmpty()) return false;
        return containsMatch(values, primary) || containsMatch(values, secondary);
    }

    /**
     * Linear scan that stops at the first match. values must be non-null; containsAnyMatch checks
     * that before calling.
     */
    public static boolean containsMatch(Set<String> values, String candidate) {
        if (candidate == null || candidate.isEmpty()) return false;
        for (String value : values) {
            if (BelletoUtils.callsignsMatch(value, candidate)) return true;
        }
        return false;
    }

    /**
     * Compares by identity with the DatabaseExecutor.noSegment marker, so an equal but distinct
     * object is not treated as the marker.
     */
    public static final boolean isNoSegment(Object value) {
        return value == DatabaseExecutor.noSegment;
    }

    /**
     * Any value other than the marker is cast to ListHead, and a value of another type fails the
     * cast. For the marker it calls SpotClient.raiseFailure; the null return is reached only if
     * that call returns.
     */
    public static final ListHead requireSegment(Object value) {
        if (value != DatabaseExecutor.noSegment) {
            return (ListHead) value;
        }
        SpotClient.raiseFailure("Does not contain segment");
        return null;
    }

    /**
     * A HandledFailure is replaced by a new Failure carrying the same cause. Every other state,
     * null included, passes through unchanged.
     */
    public static final Object unwrapState(Object state) {
        return state instanceof HandledFailure ? new Failure(((HandledFailure) state).cause) : state;
    }

    /**
     * Case-insensitive prefix test in both directions after trimming; a blank value or a blank
     * prefix matches everything. Example: "k1" and " K1ABC" match, as do "K1ABC" and "K1", but
     * "K2" and "K1ABC" do not. Null arguments throw.
     */
    public static boolean matchesPrefix(String value, String prefix) {
        String upperValue = value.trim().toUpperCase(Locale.US);
        String upperPrefix = prefix.trim().toUpperCase(Locale.US);
        return upperValue.isEmpty()
            || upperPrefix.isEmpty()
            || upperValue.startsWith(upperPrefix)
            || upperPrefix.startsWith(upperValue);
    }

    /**
     * An empty expected string acts as a wildcard, but a blank non-empty one such as " " does not.
     * value must be non-null.
     */
    public static boolean matchesIgnoreCase(String value, String expected) {
        return expected.isEmpty() || value.equalsIgnoreCase(expected);
    }

    /**
     * Wraps action in an ActionClickListener together with the label and vm, replacing any
     * listener already set on the view.
     */
    public static void setClickAction(View view, String label, ReceiveHostAdapter vm, Runnable action) {
        view.setOnClickListener(new ActionClickListener(action, vm, label, 10));
    }

    /**
     * An id of 0 leaves the view's own id untouched. The text comes from a string resource, and
     * styling is delegated to the form with the given style.
     */
    public static Button createButton(Activity activity, FormBuilder form, int id, int textRes, int style) {
        Button button = new Button(activity);
        if (id != 0) {
            button.setId(id);
        }
        button.setText(textRes);
        form.applyButtonStyle(button, style);
        return button;
    }

    /**
     * Builds a single-line field with the given input type, initial text and hint resource, then
     * styles it with the form's fieldStyler. That field must be a FieldStyler, or the cast fails.
     */
    public static EditText createTextField(Activity activity, FormBuilder form, int inputType, String value, int hintRes) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(value);
        field.setHint(hintRes);
        ((FieldStyler) form.fieldStyler).style(field);
        return field;
    }

    /**
     * Long.MAX_VALUE marks an unknown age and adds nothing. Otherwise seconds are truncated to
     * whole minutes, so 125 seconds gives "<label> feed age 2m".
     */
    public static void appendFeedAge(ArrayList<String> parts, String label, long ageSeconds) {
        if (ageSeconds != Long.MAX_VALUE) {
            parts.add(CodeUtils.concatToBuilder(label, " feed age ").append(ageSeconds / 60L).append("m").toString());
        }
    }

    /**
     * A non-null transform takes precedence, and its result must be a CharSequence. Without one,
     * null and CharSequence values are appended directly (null as the text "null"), a Character as
     * a single char, and anything else through toString.
     */
    public static void appendElement(StringBuilder builder, Object element, Function transform) throws IOException {
        if (transform != null) {
            builder.append((CharSequence) transform.apply(element));
            return;
        }
        if (element == null || element instanceof CharSequence) {
            builder.append((CharSequence) element);
            return;
        }
        if (element instanceof Character) {
            builder.append(((Character) element).charValue());
            return;
        }
        builder.append(element.toString());
    }

    /**
     * Collects, in list order, the reference text of each non-null reference whose program equals
     * the given one, joined with ", ". A null list or one with no match yields "". Example:
     * references A and B of the program and C of another give "A, B".
     */
    public static String joinMatchingValues(ProgramId program, List<QsoActivityReference> references) {
        ArrayList<String> values = new ArrayList<>();
        if (references != null) for (QsoActivityReference reference : references) {
            if (reference != null && program.equals(reference.program)) values.add(reference.reference);
        }
        return String.join(", ", values);
    }

    /**
     * Moves the positive button to the first slot of its LinearLayout parent and keeps its layout
     * parameters, so its size and weight survive the move. Nothing happens when the dialog or
     * button is null, the parent is another kind of layout, or the button is already first.
     */
    public static void moveButtonToStart(AlertDialog dialog) {
        if (dialog != null) {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null && button.getParent() instanceof LinearLayout) {
                LinearLayout parent = (LinearLayout) button.getParent();
                if (parent.getChildAt(0) != button) {
                    ViewGroup.LayoutParams parameters = button.getLayoutParams();
                    parent.removeView(button);
                    parent.addView(button, 0, parameters);
                }
            }
        }
    }

    /**
     * True when the first sighting is positive, not later than the last one, and the span is at
     * most 21,600,000 ms (six hours). Example: first 1,000 and last 21,601,000 pass, but one
     * millisecond more fails. A first time of zero always fails.
     */
    public static boolean isRecentlyVisible(long firstSeenAt, long lastSeenAt) {
        return firstSeenAt > 0L && firstSeenAt <= lastSeenAt && lastSeenAt - firstSeenAt <= 21600000L;
    }

    /**
     * Parses a user-facing numeric field, falling back to the default format locale
     * when the text is not a plain decimal number.
     */
    public static double parseDoubleLocalized(String rawText) {
        // Null input becomes the empty string, which is rejected below.
        String text = "";
        if (rawText != null) {
            int start = 0;
            int end = rawText.length();
            // Trims whitespace by code point with Character.isWhitespace, stepping over surrogate
            // pairs intact. This also strips Unicode spaces that String.trim keeps.
            while (start < end && Character.isWhitespace(rawText.codePointAt(start))) {
                start += Character.charCount(rawText.codePointAt(start));
            }
            while (end > start && Character.isWhitespace(Character.codePointBefore(rawText, end))) {
                end -= Character.charCount(Character.codePointBefore(rawText, end));
            }
            text = rawText.substring(start, end);
        }
        // Blank or null input throws rather than returning zero.
        if (text.isEmpty()) throw new NumberFormatException("empty number");
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        char decimalSeparator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        // Double.parseDouble is tried first when the locale already uses '.', or when the text
        // holds no locale separator. With ',' as the separator, "1.5" parses as 1.5 here, while
        // "1,5" skips this step and the locale parser gives 1.5. Plain parsing also accepts forms
        // such as "1e3".
        if (decimalSeparator == '.' || text.indexOf(decimalSeparator) < 0) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                // Fall back to locale-aware parsing below.
            }
        }
        // Reached when plain parsing was skipped or failed. It throws NumberFormatException if the
        // locale parser cannot consume the whole text.
        return parseNumberLocalized(text, locale).doubleValue();
    }

    public static final ElementValue NONE_STATE = new ElementValue(2, "NONE");
    public static final ElementValue PENDING_STATE = new ElementValue(2, "PENDING");

    /**
     * NumberFormat.parse stops at the first character it cannot use, so the final position is
     * compared with the text length to reject trailing text: "12abc" would parse as 12 but throws
     * here. The returned Number may be a Long or a Double, depending on the value.
     */
    public static Number parseNumberLocalized(String text, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setParseIntegerOnly(false);
        ParsePosition position = new ParsePosition(0);
        Number value = format.parse(text, position);
        if (value == null || position.getIndex() != text.length()) {
            throw new NumberFormatException("invalid localized number");
        }
        return value;
    }

    /** Parses a whole-valued number written in the default format locale. */
    public static long parseWholeNumber(String rawText) {
        // Unlike parseDoubleLocalized there is no null handling, so a null text throws
        // NullPointerException here. Trimming follows the same code-point rules.
        int start = 0;
        int end = rawText.length();
        while (start < end && Character.isWhitespace(rawText.codePointAt(start))) {
            start += Character.charCount(rawText.codePointAt(start));
        }
        while (end > start && Character.isWhitespace(Character.codePointBefore(rawText, end))) {
            end -= Character.charCount(Character.codePointBefore(rawText, end));
        }
        String text = rawText.substring(start, end);
        if (text.isEmpty()) throw new NumberFormatException("empty number");
        // Always uses the locale parser, so in a locale that groups digits with ',' the text
        // "1,000" gives 1000.
        double value = parseNumberLocalized(text, Locale.getDefault(Locale.Category.FORMAT)).doubleValue();
        // Rejects NaN, infinities and any fractional part: "2.0" gives 2, while "2.5" throws.
        // Math.round clamps values outside the long range to Long.MIN_VALUE or Long.MAX_VALUE.
        if (!Double.isFinite(value) || value != Math.rint(value)) {
            throw new NumberFormatException("not a whole number");
        }
        return Math.round(value);
    }

    // ---- ADIF QSO rendering ----

    public static String buildAdifRecord(QsoRecord2 qso) {
        // Builds one ADIF record. Each field goes through formatAdifField, which drops blank
        // values, so optional fields simply vanish, and the record ends with <EOR> and a newline.
        // myActivityReference, contactState, mode and theirActivityReferences are dereferenced and
        // must be non-null.
        String program = qso.myActivityReference;
        String state = qso.contactState;
        long endedAt = qso.endMillis;
        long startedAt = qso.startMillis;
        List<QsoActivityReference> myRefs = qso.myActivityReferences;
        RadioMode mode = qso.mode;
        List<QsoActivityReference> theirRefs = qso.theirActivityReferences;
        StringBuilder record = new StringBuilder();
        record.append(formatAdifField("PROGRAMID", "BelleTo"));
        record.append(formatAdifField("PROGRAMVERSION", "0.4.198"));
        record.append(formatAdifField("STATION_CALLSIGN", qso.stationCallsign));
        record.append(formatAdifField("CALL", qso.callsign));

        // The start and end instants are each written as a date field and a time field with the
        // DateUtils formatters.
        DateTimeFormatter dateFormat = DateUtils.compactDateFormatter;
        record.append(formatAdifField("QSO_DATE", DateUtils.format(dateFormat, startedAt)));
        DateTimeFormatter timeFormat = DateUtils.timeFormatter;
        record.append(formatAdifField("TIME_ON", DateUtils.format(timeFormat, startedAt)));
        record.append(formatAdifField("QSO_DATE_OFF", DateUtils.format(dateFormat, endedAt)));
        record.append(formatAdifField("TIME_OFF", DateUtils.format(timeFormat, endedAt)));
        record.append(formatAdifField("BAND", qso.resolvedBandName()));
        record.append(formatAdifField("FREQ", qso.frequencyMhz()));
        record.append(formatAdifField("MODE", mode.wsjtxMode));
        String submode = mode.submode;
        // SUBMODE is written only when the mode defines one.
        if (!submode.isEmpty()) record.append(formatAdifField("SUBMODE", submode));
        record.append(formatAdifField("RST_SENT", qso.rstSent));
        record.append(formatAdifField("RST_RCVD", qso.rstReceived));
        record.append(formatAdifField("GRIDSQUARE", qso.gridSquare));
        record.append(formatAdifField("MY_GRIDSQUARE", qso.myGridSquare));
        // When no state was recorded but the contact has a POTA park, the state is taken from the
        // callsign suffix of their POTA location.
        if (state.isEmpty() && !qso.theirPotaPark.isEmpty()) {
            state = StationUtils.callsignSuffix(qso.theirPotaLocation);
        }
        record.append(formatAdifField("STATE", state));
        record.append(formatAdifField("COUNTRY", qso.contactCountry));
        record.append(formatAdifField("CNTY", qso.contactCounty));

        // DXCC must be a number from 0 to 999 without leading zeros. Anything else, such as "012"
        // or "1000", becomes blank, and the field is omitted.
        String dxcc = qso.contactDxcc != null ? qso.contactDxcc.trim() : "";
        if (!dxcc.matches("0|[1-9][0-9]{0,2}")) dxcc = "";
        record.append(formatAdifField("DXCC", dxcc));
        // The per-program reference fields for both sides are written before the generic SIG
        // fields.
        appendSignatureFields(record, myRefs, true);
        appendSignatureFields(record, theirRefs, false);
        // The exported own reference is the first one belonging to the primary program, or failing
        // that the first in the list.
        QsoActivityReference exported = null;
        ProgramId primaryProgram = qso.primaryProgram;
        if (myRefs != null) {
            for (QsoActivityReference reference : myRefs) {
                if (reference != null && primaryProgram != null && primaryProgram.equals(reference.program)) {
                    exported = reference;
                    break;
                }
            }
            if (exported == null && !myRefs.isEmpty()) exported = myRefs.get(0);
        }
        if (exported != null) {
            ProgramId program1 = exported.program;
            ActivityMode mode1 = ActivationPrograms.findByKey(program1);
            // MY_SIG uses the program's label when ActivationPrograms knows the program, otherwise
            // the raw program id. MY_SIG_INFO joins every own reference of that same program.
            record.append(formatAdifField("MY_SIG", mode1 != null ? (String) mode1.labels.sigLabel : program1.id));
            record.append(formatAdifField("MY_SIG_INFO", joinMatchingValues(program1, myRefs)));
        }
        // The contact's SIG fields always come from their first reference; no primary program is
        // preferred on this side.
        QsoActivityReference contactReference = theirRefs.isEmpty() ? null : theirRefs.get(0);
        if (contactReference != null) {
            ProgramId program2 = contactReference.program;
            ActivityMode mode2 = ActivationPrograms.findByKey(program2);
            record.append(formatAdifField("SIG", mode2 != null ? (String) mode2.labels.sigLabel : program2.id));
            record.append(formatAdifField("SIG_INFO", joinMatchingValues(program2, theirRefs)));
        }
        // The own activity reference goes into COMMENT only when the QSO asks for it and the
        // reference is non-empty.
        if (qso.includePotaReferenceInComment && !program.isEmpty()) {
            record.append(formatAdifField("COMMENT", program));
        }
        record.append("<EOR>\n");
        return record.toString();
    }

    /**
     * Builds the CW element sequence for a message. Elements are told apart by kind: 17 a dot, 18 a
     * dash, 19 the gap between the elements of a character and 20 the gap between characters.
     */
    public static ReadOnlyTextList buildCwMessage(String text) {
        // Whitespace runs collapse to one space and letters are upper-cased. The 160-character
        // limit applies to this normalized text, so an all-blank message is rejected.
        String normalized = text.trim().toUpperCase(Locale.US).replaceAll("\\s+", " ");
        if (normalized.isEmpty() || normalized.length() > 160) {
            // The null return is reached only if throwIllegalMessage returns.
            RemoteDataLoader.throwIllegalMessage("CW message length is invalid");
            return null;
        }
        ArrayList elements = new ArrayList<>();
        for (int index = 0; index < normalized.length(); index++) {
            char value = normalized.charAt(index);
            // Spaces produce no element, so the gap between words is the same kind-20 gap used
            // between characters.
            if (value == ' ') continue;
            // A character missing from the MorseCode table throws IllegalArgumentException naming
            // that character.
            String pattern = (String) MorseCode.textToMorse.get(Character.toUpperCase(value));
            if (pattern == null) {
                throw new IllegalArgumentException("Unsupported CW character: " + value);
            }
            // Example: two characters with patterns ".-" and "-" give kinds 17, 19, 18, 20, 18.
            // Kind 20 goes only between characters, 19 only between the elements of one character,
            // and neither appears at the ends.
            if (!elements.isEmpty()) elements.add(new ClubLogClient(20));
            for (int position = 0; position < pattern.length(); position++) {
                if (position > 0) elements.add(new ClubLogClient(19));
                // Any pattern character other than '-' counts as a dot.
                elements.add(pattern.charAt(position) == '-' ? new ClubLogClient(18) : new ClubLogClient(17));
            }
        }
        return new ReadOnlyTextList(normalized, elements);
    }

    /**
     * A null pipeline still prints every line, with zero counts and "none" for loss windows, so
     * the report has the same shape either way.
     */
    public static void appendDecodeQueueDiagnostics(DiagnosticText text, Decoder pipeline) {
        if (pipeline != null) {
            text.append(pipeline.stats.summary());
            text.append("\n");
        }
        text.append("Decode work queued: ");
        // The queue size and counters are read without the pipeline lock, so the lines may reflect
        // slightly different moments. Only the loss-window description is built under
        // pipeline.lock.
        text.append(String.valueOf(pipeline == null ? 0 : pipeline.executor.getQueue().size()));
        text.append("\n");
        text.append("Decode work dropped by backpressure: ");
        text.append(String.valueOf(pipeline == null ? 0L : pipeline.droppedCount.get()));
        text.append("\n");
        text.append("Decode backpressure detail: incoming rejected=");
        text.append(String.valueOf(pipeline == null ? 0L : pipeline.rejectedCount.get()));
        text.append(" / queued evicted=");
        text.append(String.valueOf(pipeline == null ? 0L : pipeline.evictedCount.get()));
        text.append("\n");
        text.append("Decode queued work superseded by later stage: ");
        text.append(String.valueOf(pipeline != null ? pipeline.supersededCount.get() : 0L));
        text.append("\n");
        String lossWindows;
        if (pipeline == null) {
            lossWindows = "Decode queue loss windows (last 16): none";
        } else {
            synchronized (pipeline.lock) {
                lossWindows = pipeline.lossWindows.describeLossWindows();
            }
        }
        text.append(lossWindows);
        text.append("\n");
    }

    /** Marks the work item and its unfinished dependents cancelled, then stops it everywhere. */
    public static final void cancelWorkAndDependents(WorkManagerImpl runtime, String id) {
        // B() and w() supply the record store and the dependency store used below.
        WorkDatabase database = runtime.database;
        CallsignRecordStore specs = database.B();
        DependencyStore dependencies = database.w();
        ArrayList ids = new ArrayList();
        ids.add(id);
        // Dependents of dependents are gathered too, breadth first, each id once.
        for (int i = 0; i < ids.size(); i++) {
            // ids grows while it is iterated, which makes this a breadth-first walk. The contains
            // check keeps each id once, so a cycle does not loop forever, at a cost quadratic in
            // the number of ids.
            for (Object dependent : dependencies.getDependents((String) ids.get(i))) {
                if (!ids.contains(dependent)) {
                    ids.add(dependent);
                }
            }
        }
        ArrayList<String> pending = new ArrayList<>();
        // Only records that exist and are unfinished are marked; finished ones keep their outcome.
        // Marking starts only after the whole walk is done.
        for (Object candidate : ids) {
            CallsignRecord state = specs.findCallsignRecord((String) candidate);
            if (state != null && !state.isFinished()) {
                pending.add((String) candidate);
            }
        }
        for (String pendingId : pending) {
            specs.updateRecord(CallsignRecord.CANCELLED, pendingId);
        }
        TaskExecutor processor = runtime.processor;
        ContinuationInvoker runner;
        // Adding to cancelledIds and removing the worker under processor.lock makes them one step
        // for other holders of that lock. The interrupt runs after the lock is released.
        synchronized (processor.lock) {
            TaggedLogger.get().debug(TaskExecutor.TAG, "Processor cancelling " + id);
            processor.cancelledIds.add(id);
            runner = processor.removeWorker(id);
        }
        // Only the root id is interrupted and passed to each scheduler; dependents are only marked
        // cancelled in the store.
        TaskExecutor.interrupt(id, runner, 1);
        for (WorkScheduler scheduler : (List<WorkScheduler>) runtime.schedulers) {
            scheduler.cancel(id);
        }
    }

    /**
     * Reports only the newest exit record, and only when its reason is ANR, crash, native crash,
     * low memory, excessive resource use or initialization failure. Other reasons, a missing
     * manager or an empty record list return silently.
     */
    public static void logLastExitReason(BelletoApplication application) {
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        List<ApplicationExitInfo> reasons = ProcessExitReasons.getExitReasonsForProcess(manager, application.getPackageName());
        if (reasons == null || reasons.isEmpty()) return;
        ApplicationExitInfo latest = reasons.get(0);
        int reason = latest.getReason();
        if (reason != ApplicationExitInfo.REASON_ANR
                && reason != ApplicationExitInfo.REASON_CRASH
                && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                && reason != ApplicationExitInfo.REASON_LOW_MEMORY
                && reason != ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                && reason != ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
            return;
        }
        android.content.SharedPreferences prefs = application.getSharedPreferences("radio_io_harness", Context.MODE_PRIVATE);
        long timestamp = latest.getTimestamp();
        // The timestamp stored in preferences makes each exit reported once. A record with the
        // same timestamp as the last one reported is skipped, as is a non-positive timestamp.
        if (timestamp <= 0 || prefs.getLong("diagnostic_last_exit_timestamp", 0L) == timestamp) return;
        String reasonName;
        // Each numeric code here is the platform value of one of the reason constants accepted
        // above.
        if (reason == 6) {
            reasonName = "ANR";
        } else if (reason == 4) {
            reasonName = "CRASH";
        } else if (reason == 5) {
            reasonName = "NATIVE_CRASH";
        } else if (reason == 3) {
            reasonName = "LOW_MEMORY";
        } else if (reason == 9) {
            reasonName = "EXCESSIVE_RESOURCE_USAGE";
        } else if (reason == 7) {
            reasonName = "INITIALIZATION_FAILURE";
        } else {
            reasonName = RadioUtil.concatWithInt(reason, "OTHER_");
        }
        // The message is one pipe-separated line of key=value pairs: the reason, the importance,
        // and PSS and RSS memory in kilobytes.
        String message = "PROCESS_EXIT|reason=" + reasonName
            + "|importance=" + latest.getImportance()
            + "|pss_kb=" + latest.getPss()
            + "|rss_kb=" + latest.getRss();
        // The message is published through AdifLotwUtils.defaultText before the timestamp is
        // saved. apply writes the preference asynchronously.
        AdifLotwUtils.defaultText = message;
        prefs.edit().putLong("diagnostic_last_exit_timestamp", timestamp).apply();
    }

    public static void restoreDatabaseBackup(Context context, File backup) throws IOException {
        // A missing, non-regular or zero-length file is rejected before SQLite is touched.
        if (backup == null || !backup.isFile() || backup.length() == 0L) {
            SpotClient.raiseIo("The selected database backup is empty or unavailable.");
            return;
        }
        int version;
        // First pass, read-only: quick_check must return "ok" and user_version must be readable.
        // Any runtime failure from SQLite becomes an IOException.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(backup.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY, new QuietDbErrorHandler())) {
            try (Cursor result = database.rawQuery("PRAGMA quick_check", null);
                 Cursor versionResult = database.rawQuery("PRAGMA user_version", null)) {
                if (!result.moveToFirst() || !"ok".equalsIgnoreCase(result.getString(0)) || !versionResult.moveToFirst()) {
                    throw new IOException("The selected backup failed its integrity check.");
                }
                version = versionResult.getInt(0);
            }
        } catch (RuntimeException e) {
            throw new IOException("The selected file is not a valid operator database backup.", e);
        }
        // Only schema versions 2 through 31 are accepted.
        if (version < 2 || version > 31) {
            SpotClient.raiseIo("The selected backup uses an unsupported database version.");
            return;
        }
        // Checks that this app version can open the backup through its Room migrations.
        try {
            // getWritableDatabase forces the open, and with it any migration, to happen now rather
            // than lazily. The database is closed even when that open fails.
            OperatorDataDatabase migrated = OperatorDataDatabase.createNamed(context, backup.getName());
            try {
                migrated.getOpenHelper().getWritableDatabase();
            } finally {
                migrated.close();
            }
        } catch (RuntimeException e) {
            throw new IOException("The backup could not be migrated to this app version.", e);
        }
        // Checkpoints the WAL so that all committed frames end up in the database file.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(backup.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE, new QuietDbErrorHandler());
             Cursor result = database.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            // The first column of the checkpoint result is 0 only when the checkpoint was not
            // blocked, so any other value counts as failure.
            if (!result.moveToFirst() || result.getInt(0) != 0) {
                throw new IOException("The migrated backup could not be checkpointed.");
            }
        } catch (RuntimeException e) {
            throw new IOException("The migrated backup could not be finalized.", e);
        }
        // OperatorUtils.validateBackup runs last, only after every step above has succeeded.
        OperatorUtils.validateBackup(backup);
    }

    /**
     * Computes the cosine of the great-circle angle between the target and the point at the sun's
     * latitude and longitude; zero or more means the angle is at most 90 degrees. Example: same
     * longitude, target at 60° N, sun point at 20° S: 0.866 × −0.342 + 0.5 × 0.940 ≈ 0.17, an
     * angle of about 80°, so the result is true.
     */
    public static boolean isVisibleFrom(GeoPoint target, SolarPosition sun) {
        double targetLatitude = Math.toRadians(target.latitude);
        double sunLatitude = Math.toRadians(sun.latitude);
        double longitudeDelta = Math.toRadians(target.longitude - sun.longitude);
        double value = Math.sin(targetLatitude) * Math.sin(sunLatitude)
            + Math.cos(targetLatitude) * Math.cos(sunLatitude) * Math.cos(longitudeDelta);
        return value >= 0.0;
    }

    /** Maps a ratio onto a 0..1 score along a fixed piecewise-linear curve. */
    public static double piecewiseScore(double value) {
        // Positive infinity scores 1. Negative infinity and NaN score 0, since NaN > 0 is false.
        if (!Double.isFinite(value)) return value > 0.0 ? 1.0 : 0.0;
        if (value <= 1.0) return 0.0;
        // Each segment starts where the previous one ends, so the curve is continuous and rising:
        // 1.2 gives 0.10, 1.5 gives 0.22, 2 gives 0.40, 3 gives 0.60, 5 gives 0.72 and 10 gives
        // 0.84. Example: 1.35 gives 0.16.
        if (value <= 1.2) return interpolate(value, 1.0, 1.2, 0.0, 0.10);
        if (value <= 1.5) return interpolate(value, 1.2, 1.5, 0.10, 0.22);
        if (value <= 2.0) return interpolate(value, 1.5, 2.0, 0.22, 0.40);
        if (value <= 3.0) return interpolate(value, 2.0, 3.0, 0.40, 0.60);
        if (value <= 5.0) return interpolate(value, 3.0, 5.0, 0.60, 0.72);
        if (value <= 10.0) return interpolate(value, 5.0, 10.0, 0.72, 0.84);
        // Above 10 the score climbs from 0.84 toward 1 without reaching it; 20 gives 0.84 + 0.16 ×
        // 0.5 = 0.92. The clamp keeps the result within 0..1.
        return Math.max(0.0, Math.min(1.0, 0.84 + 0.16 * (1.0 - 10.0 / value)));
    }

    /**
     * Always throws Android's SQLException, with the code text followed by ", message: " and the
     * message. A null message throws NullPointerException from concat instead.
     */
    public static final void throwSqlError(int code, String message) {
        String text = new StringBuilder(RadioUtil.concatWithInt(code, "Error code: "))
            .append(", message: ".concat(message)).toString();
        throw new SQLException(text);
    }

    /**
     * Role 2 first needs a selected device. Then, for every role, the recorder's actual channel
     * count must equal RadioUtil.channelCount(role). Role 2 also needs the selected device to list
     * 2 among its channel counts, so a device reporting an empty list fails. The returns after
     * raiseIo matter only if it returns.
     */
    public static void verifyAudioChannels(AudioRecord recorder, AudioDeviceInfo selected, int role) {
        if (role == 2 && selected == null) {
            SpotClient.raiseIo("MAIN audio requires a selected USB input.");
            return;
        }
        int actual = recorder.getChannelCount();
        int[] supported = selected == null ? new int[0] : selected.getChannelCounts();
        if (actual != RadioUtil.channelCount(role)) {
            SpotClient.raiseIo("RX audio channel configuration was not preserved.");
            return;
        }
        if (role == 2) {
            boolean stereoSupported = false;
            for (int count : supported) stereoSupported |= count == 2;
            if (!stereoSupported) SpotClient.raiseIo("MAIN audio requires a verified stereo USB input.");
        }
    }

    /**
     * Returns 0, meaning no drawable, for a null mode, a kind of 0 or ordinal 0. Ordinals 1 to 4
     * pick the drawables named in the cases.
     */
    public static int programIconRes(ActivityMode mode) {
        if (mode != null) {
            int kind = mode.kind;
            if (kind != 0) {
                switch (EnumSupport.ordinalOf(kind)) {
                    case 0:
                        break;
                    case 1:
                        return R.drawable.ic_pota_tree;
                    case 2:
                        return R.drawable.ic_sota_mountain;
                    case 3:
                        return R.drawable.ic_wwff_leaf;
                    case 4:
                        return R.drawable.ic_wwbota_bunker;
                    default:
                        throw new IncompatibleClassChangeError();
                }
            }
        }
        return 0;
    }

    /**
     * A missing record on either side is reported as a ChangedRecordException. Otherwise both the
     * identity and the full JSON text must match, so any field difference blocks the edit. A
     * failure while comparing becomes IllegalStateException, which is distinct from a detected
     * change.
     */
    public static void verifyQsoUnchanged(QsoRecord2 expected, QsoRecord2 current) {
        if (expected == null || current == null) {
            throw new ChangedRecordException("The selected QSO is no longer in the log. Reopen Logbook to review it.");
        }
        try {
            if (expected.sameIdentity(current)
                    && expected.toJson().toString().equals(current.toJson().toString())) {
                return;
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not verify the selected QSO before editing.", error);
        }
        throw new ChangedRecordException("This QSO changed after it was opened. Reopen Logbook to review it before saving.");
    }

    public static boolean isDuplicateQso(QsoRecord2 draft, List<QsoRecord2> existingQsos) {
        // Only NORMAL drafts are checked, and a null draft is never a duplicate. existingQsos must
        // be non-null.
        if (draft == null || draft.activityKind != MessageMode.NORMAL) return false;
        // Five minutes in milliseconds: 300,000.
        final long matchWindowMillis = 5L * 60L * 1000L;
        for (QsoRecord2 existing : existingQsos) {
            if (existing.activityKind != MessageMode.NORMAL) continue;
            if (!BelletoUtils.callsignsMatch(draft.stationCallsign, existing.stationCallsign)) continue;
            if (!BelletoUtils.callsignsMatch(draft.callsign, existing.callsign)) continue;
            // Mode and frequency must be identical. Frequencies are compared exactly in Hz, so
            // 14,074,000 and 14,074,001 differ.
            if (draft.mode != existing.mode) continue;
            if (draft.frequencyHz != existing.frequencyHz) continue;
            // The two time spans, each widened by five minutes at its end, must overlap. Example:
            // a draft from 10:00 to 10:01 and an existing QSO from 10:04 to 10:05 match, since
            // 10:00 < 10:10 and 10:04 < 10:06; an existing QSO starting at 10:07 does not.
            if (!(draft.startMillis < existing.endMillis + matchWindowMillis)) continue;
            if (!(existing.startMillis < draft.endMillis + matchWindowMillis)) continue;
            List<String> existingParks = OperatorUtils.parseCallsigns(existing.theirPotaPark);
            boolean parkMatches = true;
            // Every park listed on the draft must also be on the existing QSO. A draft with no
            // parks passes, and extra parks on the existing QSO do not matter.
            for (String park : OperatorUtils.parseCallsigns(draft.theirPotaPark)) {
                if (!existingParks.contains(park)) { parkMatches = false; break; }
            }
            if (!parkMatches) continue;
            String draftSummit = draft.theirSotaSummit.trim();
            // A blank draft summit matches any summit; otherwise the summits are compared trimmed
            // and case-insensitively. Both summit fields must be non-null.
            if (!draftSummit.isEmpty() && !draftSummit.equalsIgnoreCase(existing.theirSotaSummit.trim())) continue;
            String draftGrid = CompletionEvent.normalizeGrid(draft.gridSquare);
            String existingGrid = CompletionEvent.normalizeGrid(existing.gridSquare);
            // Grids conflict only when both normalized grids are present and differ.
            if (!draftGrid.isEmpty() && !existingGrid.isEmpty() && !draftGrid.equals(existingGrid)) continue;
            // Returns at the first existing QSO that passes every test.
            return true;
        }
        return false;
    }

    public static String formatAdifField(String name, String rawValue) {
        // A null or blank value yields "", so the field is left out of the record. The length
        // counts the characters of the trimmed, upper-cased value: ("CALL", " k1abc ") gives
        // "<CALL:5>K1ABC " with a trailing space.
        if (rawValue == null || rawValue.trim().isEmpty()) return "";
        String value = rawValue.trim().toUpperCase(Locale.US);
        return CodeUtils.builderOf("<", name, ":").append(value.length()).append(">").append(value).append(" ").toString();
    }

    /** Appends the reference field of every activation program that has matching references. */
    public static void appendSignatureFields(StringBuilder record, List<QsoActivityReference> references, boolean mine) {
        // Walks the programs in ActivationPrograms.PROGRAMS order and writes each one's own-side
        // or contact-side field with all its matching references joined. A program with no field
        // name or no matching reference adds nothing.
        for (ActivityMode definition : (List<ActivityMode>) ActivationPrograms.PROGRAMS) {
            AwardLabels labels = definition.labels;
            String values = joinMatchingValues(definition.program, references);
            String field = mine ? (String) labels.myRefField : (String) labels.theirRefField;
            if (!field.isEmpty() && !values.isEmpty()) record.append(formatAdifField(field, values));
        }
    }

    public static String formatFixed(double value, int decimals) {
        // Uses the default format locale with grouping off and exactly the given number of
        // fraction digits, never fewer than zero. formatFixed(12345.678, 2) gives "12345.68" with
        // a '.' separator or "12345,68" with ','.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault(Locale.Category.FORMAT));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(Math.max(0, decimals));
        format.setMaximumFractionDigits(Math.max(decimals, decimals));
        return format.format(value);
    }

    public static final void executeSql(SqlConnection connection, String sql) {
        // The statement is closed on both paths through OperatorUtils.closeFinally, which receives
        // the failure when there is one; the original error is then rethrown.
        SqlStatement statement = connection.prepare(sql);
        try {
            statement.step();
        } catch (Throwable error) {
            OperatorUtils.closeFinally(statement, error);
            throw error;
        }
        OperatorUtils.closeFinally(statement, null);
    }

    /**
     * One prepared statement serves every row: each non-null entity is bound, stepped and reset,
     * so the same statement runs again with the next bindings. Null entities are skipped, and a
     * null iterable prepares nothing. An error stops at the failing row, and rows already stepped
     * are not undone here.
     */
    public void insertAll(SqlConnection connection, Iterable entities) {
        if (entities == null) {
            return;
        }
        SqlStatement statement = connection.prepare(createQuery());
        try {
            for (Object entity : entities) {
                if (entity != null) {
                    bind(statement, entity);
                    statement.step();
                    statement.reset();
                }
            }
        } catch (Throwable error) {
            OperatorUtils.closeFinally(statement, error);
            throw error;
        }
        OperatorUtils.closeFinally(statement, null);
    }

    /**
     * A null entity is ignored without preparing anything. createQuery is called again for every
     * insert.
     */
    public void insert(SqlConnection connection, Object entity) {
        if (entity == null) {
            return;
        }
        SqlStatement statement = connection.prepare(createQuery());
        try {
            bind(statement, entity);
            statement.step();
        } catch (Throwable error) {
            OperatorUtils.closeFinally(statement, error);
            throw error;
        }
        OperatorUtils.closeFinally(statement, null);
    }

    /** Rows changed by the last INSERT, UPDATE or DELETE on this connection. */
    public static int changedRowCount(SqlConnection connection) {
        // changes() reports the rows touched by the most recent INSERT, UPDATE or DELETE on this
        // connection, so it must run right after that statement, before any other write. A missing
        // result row reads as 0.
        SqlStatement statement = connection.prepare("SELECT changes()");
        try {
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    /** Inserts the entity and returns its row id, or -1 when no row was changed. */
    public long insertAndReturnId(SqlConnection connection, Object entity) {
        // Unlike insert, this method does not check the entity for null; bind receives it as
        // given.
        SqlStatement statement = connection.prepare(createQuery());
        try {
            bind(statement, entity);
            statement.step();
        } catch (Throwable error) {
            OperatorUtils.closeFinally(statement, error);
            throw error;
        }
        OperatorUtils.closeFinally(statement, null);
        // When the statement changed no row, -1 is returned instead of a row id, and
        // last_insert_rowid is never queried.
        if (changedRowCount(connection) == 0) {
            return -1L;
        }
        // last_insert_rowid() is per connection, so it gives the row this call inserted only if
        // nothing else inserts on the connection in between.
        SqlStatement idStatement = connection.prepare("SELECT last_insert_rowid()");
        long rowId;
        try {
            idStatement.step();
            rowId = idStatement.getLong(0);
        } catch (Throwable error) {
            OperatorUtils.closeFinally(idStatement, error);
            throw error;
        }
        OperatorUtils.closeFinally(idStatement, null);
        return rowId;
    }

    // The activity-result contract methods: only contracts override them. The insert adapters
    // that share this base never get registered as contracts, so reaching one is a wiring error.
    public Object parseResult(Intent intent, int resultCode) {
        throw new UnsupportedOperationException(getClass().getName() + " is not an activity result contract");
    }

    /**
     * Binds the entity's values to the placeholders of createQuery's SQL; it is called once per
     * row, before the step.
     */
    public abstract void bind(SqlStatement statement, Object entity);

    public Intent createIntent(MainActivity activity, Serializable input) {
        throw new UnsupportedOperationException(getClass().getName() + " is not an activity result contract");
    }

    /**
     * The SQL prepared by insert, insertAll and insertAndReturnId, read once per prepare.
     */
    public abstract String createQuery();

    public ImmediateResult immediateResult(MainActivity activity, Serializable input) {
        throw new UnsupportedOperationException(getClass().getName() + " is not an activity result contract");
    }

    /**
     * A shared zero-length array, usable wherever an empty Dispatcher array is needed without
     * allocating.
     */
    public static final Dispatcher[] EMPTY_ITEMS = new Dispatcher[0];

    /**
     * Ten bands, listed from B160 to B10.
     */
    public static final Band[] HF_BANDS = {Band.B160, Band.B80, Band.B60, Band.B40, Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10};

    /**
     * Delays of 0, 30, 60 and 120 minutes, in milliseconds: 0, 1,800,000, 3,600,000 and 7,200,000.
     */
    public static final long[] DELAY_MILLIS = {0L, 30 * 60L * 1000L, 60 * 60L * 1000L, 120 * 60L * 1000L};

    public static Method pendingMethod;
    public static boolean reflectionReady;
    public static Object cachedDetail;
    public static Object cachedValue;

    // The app's clocks under the names callers read them by. Wall-clock readers get the app clock
    // (nowMillis, which follows clock); SYSTEM and its aliases read the device's own time; realtime
    // is the monotonic clock since boot.
    public static final LongSupplier source = new ClockSupplier(1);
    /**
     * Every name from here through NOW is the same instance as source, so they are
     * interchangeable.
     */
    public static final LongSupplier now = source;
    public static final LongSupplier wallClock = source;
    public static final LongSupplier nowSupplier = source;
    public static final LongSupplier millis = source;
    public static final LongSupplier millisSource = source;
    public static final LongSupplier instance = source;
    public static final LongSupplier current = source;
    public static final LongSupplier clockSource = source;
    public static final LongSupplier timeSource = source;
    public static final LongSupplier millisSupplier = source;
    public static final LongSupplier currentTime = source;
    public static final LongSupplier nowMillis = source;
    public static final LongSupplier currentMillis = source;
    public static final LongSupplier supplier = source;
    public static final LongSupplier NOW = source;
    /**
     * SYSTEM, system and currentTimeMillis share one instance, separate both from source and from
     * the instance clock starts with.
     */
    public static final LongSupplier SYSTEM = new ClockSupplier(0);
    public static final LongSupplier system = SYSTEM;
    public static final LongSupplier currentTimeMillis = SYSTEM;
    /**
     * realtime is another separate instance, read by monotonicMs.
     */
    public static final LongSupplier realtime = new ClockSupplier(5);

    /** Current time in epoch milliseconds from the app clock. */
    public static long nowMillis() {
        // Reads the mutable clock field rather than source, so replacing clock changes this
        // result.
        return clock.getAsLong();
    }

    /**
     * Same result as nowMillis.
     */
    public static long now() {
        return nowMillis();
    }

    /**
     * Same result as nowMillis.
     */
    public static long nowMs() {
        return nowMillis();
    }

    /** Milliseconds since boot; never jumps when the wall clock is set. */
    public static long monotonicMs() {
        return realtime.getAsLong();
    }

    /**
     * monotonicMillis, elapsedMillis, monotonicNow and elapsedNow all return monotonicMs
     * unchanged.
     */
    public static long monotonicMillis() {
        return monotonicMs();
    }

    public static long elapsedMillis() {
        return monotonicMs();
    }

    public static long monotonicNow() {
        return monotonicMs();
    }

    public static long elapsedNow() {
        return monotonicMs();
    }

    public static long nanoTime() {
        // Raw nanoseconds with an arbitrary origin; only differences between calls are meaningful.
        return System.nanoTime();
    }

    /** Needle position for an SWR reading, on the meter's non-linear SWR scale. */
    public static double swrFraction(double swr) {
        // Example: an SWR of 1.0 or less reads 0, 1.5 reads 0.22, 2.0 reads 0.40 and 3.0 reads
        // 0.60.
        return piecewiseScore(swr);
    }

    public static int iconFor(ActivityMode mode) {
        // Same as programIconRes; 0 means no icon.
        return programIconRes(mode);
    }

    public static int iconResource(ActivityMode mode) {
        return programIconRes(mode);
    }

    public static void startExitHistory(BelletoApplication application) {
        // Repeated calls report nothing new, because of the stored timestamp.
        logLastExitReason(application);
    }

    public static void configure(AudioRecord recorder, AudioDeviceInfo selected, int role) {
        // Only reads the recorder and device; nothing on the recorder is changed.
        verifyAudioChannels(recorder, selected, role);
    }

    public static String format(double value, int decimals) {
        // The decimal separator follows the default format locale, so it may be ',' rather than
        // '.'.
        return formatFixed(value, decimals);
    }

    public static String formatDecimal(double value, int decimals) {
        return formatFixed(value, decimals);
    }

    public static double parseDecimal(String text) {
        // Blank input throws NumberFormatException rather than returning 0.
        return parseDoubleLocalized(text);
    }

    public static double parseDoubleValue(String text) {
        return parseDoubleLocalized(text);
    }

    public static long parseLongValue(String text) {
        // Fractional input throws; "3.0" gives 3.
        return parseWholeNumber(text);
    }

    public static void fail(int code, String message) {
        // Never returns normally.
        throwSqlError(code, message);
    }

    /** The stored copy of a QSO must still be the one that was opened. */
    public static void copyStoredFields(QsoRecord2 opened, QsoRecord2 stored) {
        // Only verifies: it throws ChangedRecordException when the stored copy is missing or
        // differs, and no fields are copied.
        verifyQsoUnchanged(opened, stored);
    }

    /** A staged backup is checked, migrated and checkpointed before it may replace the log. */
    public static void markCheckpoint(Activity activity, File stagedFile) throws IOException {
        // The activity serves as the Context for the restore checks, and any failure surfaces as
        // an IOException.
        restoreDatabaseBackup(activity, stagedFile);
    }

    /** Diagnostic time stamp: the instant in UTC, ISO-8601. */
    public static String formatLong(long epochMillis) {
        // Instant.toString gives UTC text ending in 'Z', with fraction digits only when the
        // instant has them.
        return java.time.Instant.ofEpochMilli(epochMillis).toString();
    }

    /** A dialog that holds form input is not closed by a stray touch outside it. */
    public static void stabilize(AlertDialog dialog) {
        // Cancelling with the back key is unaffected; only touches outside the dialog are ignored.
        dialog.setCanceledOnTouchOutside(false);
    }

    /** Optional text fields are equal when both are blank or both hold the same text, case ignored. */
    public static boolean sameOptional(String first, String second) {
        // Example: null and "  " are equal, " k1abc" and "K1ABC" are equal, but "K1ABC" and
        // "K1ABD" are not.
        String a = first == null ? "" : first.trim();
        String b = second == null ? "" : second.trim();
        return a.equalsIgnoreCase(b);
    }

    public static boolean sameGrid(String first, String second) {
        // Grids must be equal after trimming and ignoring case, so "FN31" and "FN31PR" differ here
        // but are compatible under gridsCompatible.
        return sameOptional(first, second);
    }

    /** Grids are compatible when either is blank or one is a more precise form of the other. */
    public static boolean gridsCompatible(String first, String second) {
        String a = first == null ? "" : first.trim().toUpperCase(Locale.US);
        String b = second == null ? "" : second.trim().toUpperCase(Locale.US);
        // Example: "fn31" and "FN31PR" are compatible, "FN31" and "FN32" are not, and a blank grid
        // is compatible with anything.
        return a.isEmpty() || b.isEmpty() || a.startsWith(b) || b.startsWith(a);
    }

    public static void execSQL(Database database, String sql) {
        // The statement is closed in finally whether or not the step succeeds, and the step's
        // result is ignored.
        SqlStatement statement = database.prepare(sql);
        try {
            statement.step();
        } finally {
            statement.close();
        }
    }
}
