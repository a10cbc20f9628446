/*
 * Handles the confirm click of an activation dialog. It checks the typed references against the
 * program's validator and reference limit, merges them with resolved helper references and any
 * extra POTA locations of an existing activation, then renumbers the result. A start task
 * (ButtonEnableTask) carries the session's close count as a generation. It runs at once when the
 * stored automation level is NONE. Otherwise it goes to a WatchAlertOverlay confirmation with a
 * program-specific notice. Validation failures set an error on the input and return without
 * starting anything, and rule breaches go through RemoteDataLoader.throwIllegalMessage followed by
 * a return.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivationSubmitListener implements View.OnClickListener {

    public final ActivationDialogController2 owner;
    public final AlertDialog dialog;
    public final CheckBox autoCheckBox;
    public final EditText referenceInput;
    public final Button confirmButton;
    public final ActivityMode program;
    /**
     * Passed to the readiness supplier that both the start task and the button reset receive.
     */
    public final AtomicBoolean pending;
    /**
     * Its locations map supplies the extra locations already attached to an activation. When null,
     * none are merged.
     */
    public final DialogHost existingActivation;
    public final ProgramId programType;
    public final AppSupport callback;
    public final LinearLayout progressContainer;
    public final CheckBox continuousCheckBox;
    /**
     * Resolved references from the lookup helper. They replace manual entries only when
     * ReferenceSelection.matchesParsed finds they match the typed text.
     */
    public final ArrayList references;
    public final ActivationHelper helper;
    public final Runnable onDone;
    /**
     * Holds the three option checkboxes that are read into StatusFlags on submit.
     */
    public final ClockHost checkBoxes;

    public ActivationSubmitListener(final ActivationDialogController2 owner, final ActivityMode program,
                             final EditText referenceInput, final ArrayList references,
                             final DialogHost existingActivation, final CheckBox autoCheckBox,
                             final CheckBox continuousCheckBox, final AtomicBoolean pending,
                             final LinearLayout progressContainer, final AlertDialog dialog,
                             final Runnable onDone, final Button confirmButton,
                             final AppSupport callback, final ProgramId programType,
                             final ClockHost checkBoxes, final ActivationHelper helper) {
        this.owner = owner;
        this.program = program;
        this.referenceInput = referenceInput;
        this.references = references;
        this.existingActivation = existingActivation;
        this.autoCheckBox = autoCheckBox;
        this.continuousCheckBox = continuousCheckBox;
        this.pending = pending;
        this.progressContainer = progressContainer;
        this.dialog = dialog;
        this.onDone = onDone;
        this.confirmButton = confirmButton;
        this.callback = callback;
        this.programType = programType;
        this.checkBoxes = checkBoxes;
        this.helper = helper;
    }

    @Override
    public final void onClick(final View v) {
        final ActivationDialogController2 owner = this.owner;
        final Context context = owner.activity;
        final DialogHost existing = this.existingActivation;
        final List<ActivationReference> existingReferences;
        if (existing == null) {
            existingReferences = Collections.emptyList();
        } else {
            // Walks the map's values with CollectionSupport.addNext into a presized list, which is
            // then wrapped as unmodifiable.
            final Collection<ActivationReference> values = ((Map<?, ActivationReference>) existing.locations).values();
            final ArrayList<ActivationReference> existingCopy = new ArrayList<>(values.size());
            final Iterator<ActivationReference> iterator = values.iterator();
            while (iterator.hasNext()) {
                CollectionSupport.addNext(iterator, existingCopy);
            }
            existingReferences = Collections.unmodifiableList(existingCopy);
        }
        final ActivityMode program = this.program;
        final String programLabel = program.label;
        final ProgramId programId = program.programId;
        final int maxReferences = program.maxReferences;
        final EditText referenceInput = this.referenceInput;
        // splitList breaks the field text into separate references, while the validator below
        // still checks the whole raw text.
        final List<String> parsedReferences = CommandMatcher.splitList(
                referenceInput.getText().toString());
        final List<ActivationReference> typedReferences;
        // Rejects empty input, text the program's validator does not accept, and totals above the
        // program limit. The limit message wins when the total is too high. For example, with
        // maxReferences 3, two existing plus two typed references give 4 > 3 and the plural limit
        // text. Otherwise the invalid-reference text names the program.
        if (parsedReferences.isEmpty()
                || !program.validator.matchesAll(referenceInput.getText().toString())
                || parsedReferences.size() + existingReferences.size() > maxReferences) {
            referenceInput.setError(
                    parsedReferences.size() + existingReferences.size() > maxReferences
                            ? context.getResources().getQuantityString(
                                    R.plurals.activation_reference_limit,
                                    maxReferences,
                                    programLabel,
                                    maxReferences)
                            : context.getString(R.string.activation_reference_invalid_for_program,
                                    programLabel));
            // An empty result makes the method return below, leaving the dialog open with the
            // field error.
            typedReferences = Collections.emptyList();
        } else {
            final ArrayList<ActivationReference> helperReferences = this.references;
            final List<ActivationReference> built;
            // Resolved helper references are used when they match the parsed ones. Otherwise each
            // typed reference becomes a manual, unverified entry with NaN coordinates, an empty
            // label and grid, and its typed position as the last argument.
            if (ReferenceSelection.matchesParsed(programId, parsedReferences, helperReferences)) {
                final ArrayList<ActivationReference> helperCopy = new ArrayList<>(helperReferences.size());
                final int count = helperReferences.size();
                Object item;
                // The body only fetches each element. The update clause passes the element with
                // helperCopy to CollectionSupport.addAndStep, which yields the next index.
                for (int index = 0; index < count;
                        index = CollectionSupport.addAndStep(index, 1, item, helperCopy, item)) {
                    item = helperReferences.get(index);
                }
                built = Collections.unmodifiableList(helperCopy);
            } else {
                final ProgramId manualProgram = program.programId;
                final ArrayList<ActivationReference> manual = new ArrayList<>();
                built = manual;
                for (int index = 0; index < parsedReferences.size(); index++) {
                    final String reference = parsedReferences.get(index);
                    final QsoOrigin source = QsoOrigin.MANUAL;
                    final ActivationStatus verification = ActivationStatus.UNVERIFIED;
                    manual.add(new ActivationReference(manualProgram, reference, "", Double.NaN,
                            Double.NaN, "", verification, "operator manual entry", source, index));
                }
            }
            // A program id and at least one typed reference are required before any merge.
            if (programId == null || parsedReferences.isEmpty()) {
                RemoteDataLoader.throwIllegalMessage("Primary activation reference is required");
                return;
            }
            // Extra locations from an existing activation are allowed only when the new
            // activation's program is POTA.
            if (!ProgramId.POTA.equals(programId) && !existingReferences.isEmpty()) {
                RemoteDataLoader.throwIllegalMessage("Additional POTA locations require POTA activation");
                return;
            }
            // Keyed by BelletoUtils.buildPairKey and filled with putIfAbsent, so the first entry
            // for a key wins and insertion order is kept. Typed references come first in typed
            // order, then the remaining built entries, then existing POTA locations. If an
            // existing location repeats a typed reference, the typed entry stays.
            final Map<Object, ActivationReference> locations = new LinkedHashMap<>();
            for (final String reference : parsedReferences) {
                ActivationReference selected = null;
                if (built != null) {
                    // Picks the built entry whose program and reference text both match. Null
                    // candidates are skipped.
                    for (final ActivationReference candidate : built) {
                        if (candidate != null && programId.equals(candidate.program)
                                && reference.equals(candidate.reference)) {
                            selected = candidate;
                            break;
                        }
                    }
                }
                // A typed reference with no matching built entry gets a legacy session entry. Its
                // position is the current map size, for example 2 when two locations are already
                // keyed.
                if (selected == null) {
                    selected = ActivationReference.legacySession(locations.size(), programId,
                            reference);
                }
                locations.putIfAbsent(BelletoUtils.buildPairKey(selected), selected);
            }
            if (built != null) {
                for (final ActivationReference selected : built) {
                    locations.putIfAbsent(BelletoUtils.buildPairKey(selected), selected);
                }
            }
            // Each existing location must be a non-null POTA entry. The first one that is not
            // stops the whole submit.
            for (final ActivationReference existingReference : existingReferences) {
                if (existingReference != null && ProgramId.POTA.equals(existingReference.program)) {
                    locations.putIfAbsent(BelletoUtils.buildPairKey(existingReference), existingReference);
                } else {
                    RemoteDataLoader.throwIllegalMessage("Additional location must be POTA");
                    return;
                }
            }
            // Rebuilds every merged entry with its final position, so positions run from 0 to n-1
            // in map order whatever numbers the sources carried. For keys A, B and C, the copies
            // get 0, 1 and 2.
            final List<ActivationReference> numbered = new ArrayList<>();
            for (final ActivationReference selected : locations.values()) {
                numbered.add(new ActivationReference(selected.program, selected.reference,
                        selected.label, selected.latitude, selected.longitude,
                        selected.gridSquare, selected.verification, selected.note, selected.source,
                        numbered.size()));
            }
            final ArrayList<ActivationReference> numberedCopy = new ArrayList<>(numbered.size());
            final int numberedCount = numbered.size();
            Object entry;
            // Same pattern as above: the body fetches each entry and CollectionSupport.addAndStep
            // receives it with numberedCopy and yields the next index.
            for (int index = 0; index < numberedCount;
                    index = CollectionSupport.addAndStep(index, 1, entry, numberedCopy, entry)) {
                entry = numbered.get(index);
            }
            typedReferences = Collections.unmodifiableList(numberedCopy);
        }
        // Also reached when validation failed, since typedReferences is then empty.
        if (typedReferences.isEmpty()) {
            return;
        }
        final CompoundButton auto = this.autoCheckBox;
        // A missing checkbox counts as unchecked.
        final boolean autoRequested = auto != null && auto.isChecked();
        final CompoundButton continuous = this.continuousCheckBox;
        final boolean continuousRequested = continuous != null && continuous.isChecked();
        final var session = owner.cacheHolder;
        final var readiness = new ConditionSupplier(1, this.pending);
        final var action = new CallbackTask(owner, this.progressContainer, this.dialog, this.onDone, 1);
        final ClockHost checkBoxes = this.checkBoxes;
        final CheckBox thirdBox = (CheckBox) checkBoxes.thirdOption;
        final CheckBox secondBox = (CheckBox) checkBoxes.secondOption;
        final CheckBox firstBox = (CheckBox) checkBoxes.firstOption;
        // An option counts only when its box is both enabled and checked, so a disabled box left
        // checked is ignored.
        final boolean firstChecked = firstBox.isEnabled() && firstBox.isChecked();
        final boolean secondChecked = secondBox.isEnabled() && secondBox.isChecked();
        final boolean thirdChecked = thirdBox.isEnabled() && thirdBox.isChecked();
        final var flags = new StatusFlags(firstChecked, secondChecked, thirdChecked);
        session.close();
        // The generation is read after close(), and the same value is passed to both the start
        // task and the button reset.
        final var generation = session.closeCount;
        final var level = ((MainActivityBridge) session.secondary.primary).activity.settings
                .loadAutomationLevel();
        // The start task gets its own unmodifiable copy of the final references.
        final var immutable = Collections.unmodifiableList(
                new ArrayList<>(typedReferences));
        final var start = new ButtonEnableTask(session, generation, readiness, level,
                this.confirmButton, this.callback, this.programType, immutable, autoRequested,
                continuousRequested, flags, this.helper, action);
        final String warning;
        // With automation level NONE there is no notice, and the start task runs immediately.
        if (level == OperatingMode.NONE) {
            warning = "";
        } else {
            final StringBuilder builder = new StringBuilder("Answer callers and Continuous modes may operate outside the rules of this activation program. Review the relevant sections before continuing.\n\n");
            // Collects programs in first-seen order without repeats, so each program's notice
            // appears once. A program with no dedicated text gets its label followed by a generic
            // note to check its rules.
            final LinkedHashSet<ProgramId> programs = new LinkedHashSet<>();
            for (final ActivationReference reference : immutable) {
                programs.add(reference.program);
            }
            for (final ProgramId shown : programs) {
                builder.append(ProgramId.POTA.equals(shown)
                        ? "POTA \u2014 Rules, \u2018Fully automated QSOs are prohibited\u2019 (item 6):\n\u201cEach contact must include direct action by both operators making the contact.\u201d\nAutomatically selecting and working successive callers may not satisfy that requirement.\nhttps://docs.pota.app/docs/rules.html"
                        : ProgramId.WWFF.equals(shown)
                        ? "WWFF \u2014 Global Rules v5.10, \u00a73.10, Forms of operation not allowed:\n\u201ccontacts not initiated and completed personally by both operators at the time of QSO are not acceptable.\u201d\nAutomated queue progression may conflict with this requirement.\nhttps://wwff.co/wwff_cont/uploads/2025/09/WWFF-Global-Rules-V_5.10.pdf"
                        : ProgramId.SOTA.equals(shown)
                        ? "SOTA \u2014 General Rules, June 2022, \u00a73.7.1(2):\n\u201cAll operations must comply with the amateur radio licensing regulations\u201d\n\u00a73.7.1(8) requires callsign and signal-report exchanges; \u00a73.7.1(11) requires each operator to make the qualifying QSOs. These sections are not an explicit software-automation ban. Check your licence, the current General Rules and the Association Reference Manual.\nhttps://www.sota.org.uk/Joining-In/General-Rules"
                        : ProgramId.WWBOTA.equals(shown)
                        ? "WWBOTA \u2014 General Rules 2026, introduction and \u2018National Awards\u2019:\nAward-specific and national-scheme conditions may differ from the general framework. The published general framework does not state an explicit automation ban. Check the applicable national scheme, award rules and your licence before using automated contacts.\nhttps://wwbota.net/awardsnew/"
                        : shown.label.concat(" \u2014 No verified automation rule excerpt is bundled for this program. Check its current rules before proceeding."));
                builder.append("\n\n");
            }
            // Only level FULL appends the longer licensing notice. Any other level other than NONE
            // ends with a short acknowledgement line.
            if (level == OperatingMode.FULL) {
                builder.append("Continuous automation may operate outside your licence conditions, depending on your location, frequency and control arrangements. This is a U.S. Part 97 notice; other countries have different rules. Selecting Continuous does not itself establish an FCC violation.\n\n47 CFR \u00a797.3(a)(6), (31), (39) \u2014 Automatic control means compliance without the control operator present at a control point. Local and remote control involve an operator manipulating the station directly or through a control link. Supervised software sequencing is not necessarily automatic control in this regulatory sense.\nhttps://www.ecfr.gov/current/title-47/section-97.3\n\n\u00a797.105(a) \u2014 The control operator must ensure that station operation complies with the rules.\nhttps://www.ecfr.gov/current/title-47/section-97.105\n\n\u00a797.109(b)\u2013(d) \u2014 Local or remote control requires the operator at the control point. Automatic control is allowed only where Part 97 specifically permits it.\nhttps://www.ecfr.gov/current/title-47/section-97.109\n\n\u00a797.221(b)\u2013(c) \u2014 Automatically controlled digital stations have specific band/segment permissions. Outside the listed segments, the station must respond to interrogation by a locally or remotely controlled station and occupy no more than 500 Hz; the \u00a797.303(h) channels are excluded. Unsolicited CQ is not that response exception. Check the complete rule and your operating frequency.\nhttps://www.ecfr.gov/current/title-47/section-97.221\n\nKeep control of the station. Continue acknowledges this notice; it is not a determination that your operation is lawful. References checked 9 October 2026.");
            } else {
                builder.append("Continue acknowledges this notice; it does not certify program eligibility. References checked 9 October 2026.");
            }
            warning = builder.toString();
        }
        if (warning.isEmpty()) {
            start.run();
        } else {
            // The confirm button is disabled while the notice is shown. ConfirmButtonReset gets
            // the same session, generation, readiness and button that the start task holds.
            this.confirmButton.setEnabled(false);
            new WatchAlertOverlay(session.activity).showConfirmation(warning, start,
                    new ConfirmButtonReset(session, generation, readiness, this.confirmButton, 0));
        }
    }
}
