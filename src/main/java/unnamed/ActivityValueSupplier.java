/*
 * Supplies one value read from the main activity, picked by the kind fixed at construction: kind 0
 * an expected transmit ActionPlan, 1 a text report of the package identity and SHA-256 digests of
 * its installed APK files, 2 the QSO recorder summary, 3 the callsign field text, 4 the latest TX
 * trace, 5 an audio-level report, 6 the formatted station callsign, and any other kind the
 * activity's status message. Kind 0 reads every source state twice, once before deriving the plan
 * and once after, and returns the plan only when all compared stamps, flags and fields match. A
 * plan built from state that changed between the reads is dropped as null. Each get call reads the
 * activity's hosts afresh, and the supplier keeps no state beyond the activity and kind.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import app.belleto.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * One instance serves one kind, and get switches on it at every call, so the same object can be
 * polled again for a fresh reading.
 */
public final class ActivityValueSupplier implements Supplier {
    /**
     * 0 to 6 have their own cases, and every other value, negatives included, falls to the status
     * message.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityValueSupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0: {
                // Without an audio host there is nothing to plan against, so the case returns
                // null.
                if (activity.audioHost != null) {
                    Gate gate = activity.gateHost.gate;
                    // -1 marks a missing gate. The final check compares the counter only when a
                    // gate exists, so a counter change while the plan is derived voids the plan.
                    long generation = gate == null ? -1 : gate.count.get();
                    // First pass: a stamp of every state the plan depends on, kept for comparison
                    // with the second pass further down.
                    ModeSnapshot modeStamp = activity.gateHost.modeSnapshot();
                    FilterState linkStamp = activity.gateHost.linkState();
                    AudioStamp audioStamp = activity.audioHost.audioState();
                    FilterState filterStamp = activity.gateHost.filterState();
                    CacheKey keyStamp = (CacheKey) activity.cacheHost.keyState.keyRef.get();
                    ProfileState profileStamp = activity.profileHost.profileState();
                    SessionReading sessionStamp = SessionState.of(activity.sessionStates, activity.sessionFlags);
                    PowerState powerStamp = activity.powerHost.powerState();
                    SlotState slotStamp = (SlotState) activity.powerHost.slotHost.slotState;
                    PollState pollStamp = activity.pollHost.pollState();
                    ResponseState responseStamp = ((ActivityBinding) activity.bindingHost.activityBinding).currentResponse();
                    // Without a current response no plan is built and the case returns null.
                    if (responseStamp != null) {
                        OperatorId operatorStamp = ((ActivityBinding) activity.bindingHost.activityBinding).operatorId();
                        FtMode mode = responseStamp.mode;
                        QsoRecorder intent = activity.qsoRecorder;
                        long now = ((ActivityBinding) activity.bindingHost.activityBinding).now();
                        TimeSlot slotState = intent.slotAt(now);
                        ActionPlan plan = null;
                        // A QSO plan comes first and is built only when the slot is active and has
                        // a ready channel in the response's mode. For example, an active slot
                        // whose ready channel uses another mode falls through to the polling
                        // check.
                        if (slotState.active
                                && slotState.channel != null && slotState.channel.isReady()) {
                            ChannelInfo queued = slotState.channel;
                            if (queued.mode == mode) {
                                plan = new ActionPlan(mode, Owner2.QSO, slotState.operator, queued.startedAt, queued.call, TxOutcome.PREPARING);
                            }
                        }
                        boolean polling = pollStamp.polling;
                        // With no QSO plan and polling on, an AUTO_CQ plan is built from the gate
                        // host's start time and an empty message. ResolveResolver is not involved;
                        // its outcome comes from ResultResolver applied to the audio state, poll
                        // deadline and now.
                        if (plan == null && polling) {
                            long deadline = pollStamp.deadline;
                            TxOutcome result = ResultResolver.resolve(audioStamp.state, deadline, now);
                            plan = new ActionPlan(mode, Owner2.AUTO_CQ, operatorStamp, activity.gateHost.startedMillis, "", result);
                        }
                        // When neither case applies, a NO_WORK plan with no type or operator is
                        // used, so a plan that passes validation always carries the response's
                        // mode.
                        ActionPlan expectedAction = plan == null ? new ActionPlan(mode, null, null, 0L, "", TxOutcome.NO_WORK) : plan;
                        // Second pass: the same sources are read again, plus the current operator
                        // and the recorder's slot at the same now, so the comparison below sees
                        // whether anything moved during derivation.
                        ProfileState profileState = activity.profileHost.profileState();
                        SessionReading sessionState = SessionState.of(activity.sessionStates, activity.sessionFlags);
                        PowerState powerState = activity.powerHost.powerState();
                        SlotState finalSlotState = (SlotState) activity.powerHost.slotHost.slotState;
                        PollState pollState = activity.pollHost.pollState();
                        ResponseState currentResponse = ((ActivityBinding) activity.bindingHost.activityBinding).currentResponse();
                        OperatorId currentOperator = ((ActivityBinding) activity.bindingHost.activityBinding).operatorId();
                        TimeSlot timeSlot = activity.qsoRecorder.slotAt(now);
                        ModeSnapshot modeState = activity.gateHost.modeSnapshot();
                        FilterState linkState = activity.gateHost.linkState();
                        AudioStamp audioState = activity.audioHost.audioState();
                        FilterState filterState = activity.gateHost.filterState();
                        CacheKey currentKey = (CacheKey) activity.cacheHost.keyState.keyRef.get();
                        // The plan is only returned if nothing it was derived from changed meanwhile
                        if (!(gate != null && generation != gate.count.get())
                                && modeStamp.stamp == modeState.stamp
                                && linkStamp.valid && linkState.valid
                                && linkStamp.stamp == linkState.stamp
                                && audioStamp.valid && audioState.valid
                                && audioStamp.stamp == audioState.stamp
                                && filterStamp.valid && filterState.valid
                                && filterStamp.stamp == filterState.stamp) {
                            // A null current key ends the case with null. On that path,
                            // keyStamp.getClass() throws NullPointerException only if the first
                            // key read was also null.
                            if (currentKey != null) {
                                // Both passes must agree on the key id, the profile stamp,
                                // frequency, offset and settings revision, both session readings,
                                // power level and limit, the slot index, and the response mode and
                                // slot. They must also agree on the poll flag and stamp and on
                                // every time-slot field. The operator is compared by reference.
                                if (keyStamp.id == currentKey.id
                                        && (profileStamp.valid && profileState.valid
                                        && profileStamp.stamp == profileState.stamp)
                                        && profileStamp.profile.frequency == profileState.profile.frequency
                                        && profileStamp.profile.offset == profileState.profile.offset
                                        && profileStamp.settings.revision == profileState.settings.revision
                                        && (sessionStamp.valid && sessionState.valid
                                        && sessionStamp.primary == sessionState.primary
                                        && sessionStamp.secondary == sessionState.secondary
                                        && (powerStamp.valid && powerState.valid
                                        && powerStamp.level == powerState.level
                                        && powerStamp.limit == powerState.limit
                                        && slotStamp.index == finalSlotState.index
                                        && (responseStamp.valid && currentResponse != null
                                        && (currentResponse.valid && responseStamp.mode == currentResponse.mode
                                        && responseStamp.slot == currentResponse.slot
                                        && operatorStamp == currentOperator))))
                                        && (pollStamp.enabled == pollState.enabled
                                        && pollStamp.stamp == pollState.stamp
                                        && (slotState.active == timeSlot.active
                                        && slotState.index == timeSlot.index
                                        && slotState.operator == timeSlot.operator
                                        && slotState.start == timeSlot.start
                                        && slotState.end == timeSlot.end))) {
                                    // Channel calls are compared with Objects.equals, so two slots
                                    // without a channel count as equal, as does a missing channel
                                    // against one with a null call.
                                    ChannelInfo expectedChannel = slotState.channel;
                                    String expectedCall = expectedChannel == null ? null : expectedChannel.call;
                                    ChannelInfo currentChannel = timeSlot.channel;
                                    String currentCall = currentChannel == null ? null : currentChannel.call;
                                    if (Objects.equals(expectedCall, currentCall)) {
                                        long deadline = pollStamp.deadline;
                                        // An AUTO_CQ plan whose start matches the audio state's
                                        // start is rebuilt with the audio stamp only when the
                                        // outcome resolves to RESPONSE_WAIT. Any other outcome
                                        // leaves the plan as built.
                                        if (expectedAction.type == Owner2.AUTO_CQ
                                                && audioStamp.valid && audioStamp.startedAt == expectedAction.startedAt) {
                                            TxOutcome result = ResultResolver.resolve(audioStamp.state, deadline, now);
                                            if (result == TxOutcome.RESPONSE_WAIT) {
                                                ActionPlan original = expectedAction;
                                                expectedAction = new ActionPlan(original.mode, original.type, original.operator, original.startedAt, original.message, TxOutcome.RESPONSE_WAIT, audioStamp.stamp);
                                            }
                                        }
                                        // Applied last, a safety hold replaces whatever outcome
                                        // was chosen, RESPONSE_WAIT included, with SAFETY_HOLD and
                                        // the mode stamp.
                                        if (modeStamp.safetyHold) {
                                            ActionPlan original = expectedAction;
                                            expectedAction = new ActionPlan(original.mode, original.type, original.operator, original.startedAt, original.message, TxOutcome.SAFETY_HOLD, modeStamp.stamp);
                                        }
                                        return expectedAction;
                                    }
                                }
                            } else {
                                keyStamp.getClass();
                            }
                        }
                    }
                }
                // Reached when a precondition is missing or any compared value differs between the
                // two passes.
                return null;
            }
            case 1: {
                Context context = activity.getApplicationContext();
                StringBuilder builder = new StringBuilder();
                // Each entry is one key=value line ending in a newline. The version and build
                // labels are fixed text, and only the package name is read at run time.
                builder.append("applicationId=").append(context.getPackageName()).append('\n');
                builder.append("versionName=0.4.198\n");
                builder.append("versionCode=4198\n");
                builder.append("buildType=field\n");
                try {
                    ApplicationInfo appInfo = context.getApplicationInfo();
                    // The base APK digest comes first. A failure while hashing the base or any
                    // split adds one apkSha256=unavailable line naming the exception class, and
                    // lines already appended stay in the report.
                    builder.append("baseApkSha256=").append(DatabaseExecutor.sha256File(new File(appInfo.sourceDir))).append('\n');
                    String[] splitPaths = appInfo.splitSourceDirs;
                    if (splitPaths != null) {
                        // The paths are sorted on a copy so the ApplicationInfo array keeps its
                        // order. splitApk0Sha256 belongs to the lexicographically first path.
                        String[] sorted = Arrays.copyOf(splitPaths, splitPaths.length);
                        Arrays.sort(sorted);
                        for (int path = 0; path < sorted.length; ++path) {
                            builder.append("splitApk").append(path).append("Sha256=")
                                    .append(DatabaseExecutor.sha256File(new File(sorted[path]))).append('\n');
                        }
                    }
                } catch (IOException | RuntimeException err) {
                    builder.append("apkSha256=unavailable:")
                            .append(err.getClass().getSimpleName()).append('\n');
                }
                return builder.toString();
            }
            case 2:
                return activity.qsoRecorder.summary();
            case 3: {
                EditText edit = activity.views.callsignEdit;
                // A missing field gives an empty String. Otherwise the EditText's Editable is
                // returned as it is, not converted to a String.
                return edit == null ? "" : edit.getText();
            }
            case 4: {
                // The TX meter report: the trace of the latest transmission, its log lines and
                // result; empty before the first one.
                LookupWorker trace = activity.txCoordinator.ptt.currentTrace();
                StringBuilder report = new StringBuilder();
                if (trace != null) {
                    trace.appendTrace(report);
                }
                return report.toString();
            }
            case 5:
                return activity.audioLevels.report(true);
            case 6:
                // The selected station profile's key (its callsign) in the short form the logs
                // show keys in.
                return CallsignFormatter.format(activity.stationProfile.callsign());
            default:
                return activity.statusMessage;
        }
    }
}
