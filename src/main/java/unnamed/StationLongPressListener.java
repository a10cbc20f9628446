/*
 * On a long press of a decoded station, this gathers what the app holds about that callsign into a
 * StationSnapshot and then builds a tabbed details dialog from it. The snapshot covers activation
 * spots per program, PSK Reporter reports, cached decodes, logged QSOs, grid, distance and
 * location. Alongside it the code gathers the QRZ lookup status, the ignore state and a QSO chance
 * estimate. The activation feed lock and the report buffer's monitor are held only while copying
 * their contents, and all filtering and formatting runs on those copies. After the dialog step, a
 * QRZ lookup is requested when the lookup status is marked visible. Every path returns true, so
 * the long press is always consumed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the controller and candidate it was created for; each press rebuilds everything from
 * current state, and nothing is cached between presses.
 */
public final class StationLongPressListener implements View.OnLongClickListener {
    public final RadioOperatingController screen;
    public final Candidate station;

    public StationLongPressListener(RadioOperatingController controller, Candidate candidate) {
        this.screen = controller;
        this.station = candidate;
    }

    @Override
    public final boolean onLongClick(View view) {
        RadioOperatingController radioOperatingController = this.screen;
        Candidate candidate = this.station;
        ((ScreenState) radioOperatingController.fourth).host.bridge.logInfoToFile("UI|event=LONG_PRESS|action=station-details|call=" + candidate.callsign);
        QsoLogStore qsoLogStore = ((ScreenState) radioOperatingController.fourth).host.bridge.activity.qsoLogStore;
        // With no log store or no callsign nothing is logged to the details view or shown, but the
        // press is still consumed.
        if (qsoLogStore != null && candidate.callsign != null) {
            GeoPoint userLocationResolver = candidate.location;
            // Without a candidate location, the host's ownPosition() is used as the reference
            // point passed to the propagation query.
            if (userLocationResolver == null) {
                userLocationResolver = ((HostComponent) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.components.station).ownPosition();
            }
            ReceiveHostAdapter receiveHostAdapter = (ReceiveHostAdapter) qsoLogStore.adapter;
            String worker = candidate.callsign;
            // The spot record found for the current band and this callsign serves as the grid
            // fallback and as an input to the chance estimate.
            Candidate spotRecord = receiveHostAdapter.activity.spots.findSpot(((ClockHost) receiveHostAdapter.activity.session.secondFeed).currentBand(), worker);
            String cQCapablePurpose = candidate.grid;
            // A null or whitespace-only candidate grid takes the spot record's grid instead; a
            // candidate grid of "  " with a spot grid present ends up as the spot grid.
            if ((cQCapablePurpose == null || cQCapablePurpose.trim().isEmpty()) && spotRecord != null) {
                cQCapablePurpose = spotRecord.grid;
            }
            // This timestamp is the "now" used for spot activity, the spot row lookup, report ages
            // and decode matching. The separate Clock.nowMs() value is passed to the propagation
            // query alongside it.
            long candidateProgramIds = ((HostComponent) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.components.station).currentTimeMillis();
            ReceiveHostAdapter args = (ReceiveHostAdapter) qsoLogStore.adapter;
            String worker2 = candidate.callsign;
            SpotRow spotHeader = args.activity.spots.findSpotRow(candidateProgramIds, worker2);
            String worker22 = candidate.callsign;
            QsoSyncManager activationSource = (QsoSyncManager) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.activations.source;
            ArrayList allSpots = new ArrayList<>();
            // Collect the spots of every activation feed under the feed lock.
            synchronized (activationSource.lock) {
                // Iterates the feed's program map in its LinkedHashMap insertion order, adding
                // each program's spots active at now.
                for (ProgramId program : (Set<ProgramId>) ((LinkedHashMap) activationSource.programStates).keySet()) {
                    allSpots.addAll(activationSource.activeFor(program, candidateProgramIds));
                }
            }
            // The collected spots are frozen in a copy before filtering.
            List<Spot> spotHeader2 = List.copyOf(allSpots);
            List<ActivationRecord> list = new ArrayList<ActivationRecord>();
            // The four programs are fixed and in this order, so the snapshot always holds exactly
            // four activation records in POTA, SOTA, WWFF, WWBOTA order.
            for (ProgramId userLocationResolver2 : List.of(ProgramId.POTA, ProgramId.SOTA, ProgramId.WWFF, ProgramId.WWBOTA)) {
                String array = userLocationResolver2.label;
                TreeSet<String> range = new TreeSet<String>();
                if (spotHeader2 != null) {
                    for (Spot ro2 : spotHeader2) {
                        // A spot counts only if it is non-null, belongs to this program, has the
                        // same callsign by sameCallsign, and is active at now. The TreeSet drops
                        // identical lines and sorts the rest.
                        if (!(ro2 == null || !userLocationResolver2.equals(ro2.program) || !BelletoUtils.sameCallsign(worker22, ro2.callsign) || !ro2.isActive(candidateProgramIds))) {
                            // References, then the spot's mode and its source ("POTA Spots", "SOTAwatch").
                            range.add(String.join(", ", ro2.tags) + " \u00b7 " + ro2.mode + " \u00b7 " + ro2.note);
                        }
                    }
                }
                // Only POTA and SOTA take a status from the spot row. WWFF and WWBOTA keep "", so
                // they count as active only through matching spots.
                String normalizedCallsign = "";
                if (spotHeader != null) {
                    if (userLocationResolver2.equals(ProgramId.POTA)) {
                        normalizedCallsign = spotHeader.potaStatus;
                    } else if (userLocationResolver2.equals(ProgramId.SOTA)) {
                        normalizedCallsign = spotHeader.sotaStatus;
                    }
                }
                // Cases: with spot lines present, the status is "SPOTTED" and the detail is the
                // lines joined by newlines. With no lines and a row status equal to "CQ " plus the
                // label (e.g. "CQ POTA"), it is "CQ HEARD" with that status as the detail. With
                // any other non-empty row status, it is "SPOTTED" with that status. Otherwise it
                // is "NO ACTIVITY" with the fallback message.
                boolean p0Value = !range.isEmpty() || !normalizedCallsign.isEmpty();
                String s = range.isEmpty()
                        ? normalizedCallsign.equals("CQ " + array) ? "CQ HEARD"
                        : p0Value ? "SPOTTED" : "NO ACTIVITY"
                        : "SPOTTED";
                normalizedCallsign = !range.isEmpty()
                        ? String.join("\n", range)
                        : (p0Value ? normalizedCallsign : (userLocationResolver2.equals(ProgramId.WWBOTA) ? "No live WWBOTA activity feed is available." : "No active " + array + " activation is known."));
                list.add(new ActivationRecord(array, s, normalizedCallsign, p0Value));
            }
            List<ActivationRecord> list2 = List.copyOf(list);
            String myGrid = ((ReceiveHostAdapter) qsoLogStore.adapter).activity.stationProfile.grid();
            long nowMs = Clock.nowMs();
            // The report window in minutes is read from "psk_window_minutes" with a default of 15
            // and passed through clamp with bounds 1 and 60.
            int uSec = RuntimeServiceHub.clamp(((ReceiveHostAdapter) qsoLogStore.adapter).activity.preferences
                    .getInt("psk_window_minutes", 15), 1, 60);
            MainActivityBridge pskBridge = ((HostComponent) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.components.txControl).bridge;
            PskReporterClient pskReporter = pskBridge.activity.pskReporter;
            int retention = pskBridge.reportRetention();
            PskReportBuffer reportBuffer = pskReporter.buffer;
            ArrayList cSec;
            // Pruning and copying happen together under the buffer's monitor, so the query works
            // on a private list after the monitor is released.
            synchronized (reportBuffer) {
                reportBuffer.prune(retention);
                ArrayList reports = reportBuffer.reports;
                cSec = new ArrayList<>(reports);
            }
            ArrayList list2NS = ((ReceiveHostAdapter) qsoLogStore.adapter).activity.spots.copyRecords();
            List list2NK = ((ActivityBinding) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.controllers.ui).snapshotQsos();
            ReceiveHostAdapter locationAdapter = (ReceiveHostAdapter) qsoLogStore.adapter;
            TagGroup ez0Z = locationAdapter.activity.queue.lookupCallsign(candidate.callsign, cQCapablePurpose);
            MeasurementSystem measurementSystem = MeasurementSystem.current();
            // The TX control's sync is its slot's pending cleanup (as DeferredAction4 runs it), so the
            // snapshot below sees the settled TX state.
            ((ReceiveHostAdapter) qsoLogStore.adapter).activity.txCoordinator.slot.runCleanup();
            // The normalized callsign is used for all later matching, the QRZ lookups and the
            // dialog title.
            String s = BelletoUtils.normalizeCallsign(worker22);
            // Distance and the report query use the candidate's grid, or the spot record's grid
            // when the candidate has none, as the location details and the chance estimate do.
            String s2 = cQCapablePurpose == null ? "" : cQCapablePurpose.trim();
            // The query uses the trimmed grid, or "" when none is known.
            PropagationHint ro3 = PropagationHint.query(s, s2, userLocationResolver, nowMs, candidateProgramIds, uSec, cSec);
            int type = ro3.kind;
            String body;
            PskReport match;
            // Kind 1 with a match gives "Yes — CALL reported hearing you", then " at LOCATION"
            // only when the location text is non-empty. Next come " · AGE ago" with the age taken
            // from now in seconds (candidateProgramIds / 1000), then " · DETAIL" when present.
            if (type == 1 && (match = ro3.match) != null) {
                StringBuilder builder = new StringBuilder().append("Yes \u2014 ").append(s).append(" reported hearing you");
                String reportLocation = match.locationText();
                String detail = match.detail;
                if (!reportLocation.isEmpty()) {
                    builder.append(" at ");
                    builder.append(match.locationText());
                }
                builder.append(" \u00b7 ");
                builder.append(match.ageText(candidateProgramIds / 1000L));
                builder.append(" ago");
                if (!detail.isEmpty()) {
                    builder.append(" \u00b7 ");
                    builder.append(detail);
                }
                body = builder.toString();
            } else {
                // Kinds 2 and 3 add the nearby context. Any other kind, including 1 without a
                // match, reports no report within the window's minutes.
                body = type != 2 && type != 3
                        ? "No report from " + s + " in the last " + ro3.windowMinutes + " minutes."
                        : "No direct report from " + s + ". Nearby context: " + ro3.nearbyContext(candidateProgramIds, measurementSystem);
            }
            // Distance is shown only when gridDistance is finite, for example when both grids are
            // known; an empty candidate grid gives the "both station grids are required" text.
            double d = ActivationUtils.gridDistance(myGrid, s2);
            String distanceText = Double.isFinite(d)
                    ? measurementSystem.formatDistance(d).concat(" (grid-center estimate)")
                    : "Unknown \u2014 both station grids are required.";
            String z = ez0Z == null ? "" : ez0Z.describe();
            // The location text joins the grid and the lookup description. If both are empty it is
            // "Unknown"; if one is empty it is the other alone; otherwise it is "GRID ·
            // DESCRIPTION".
            String string = s2.isEmpty() && z.isEmpty() ? "Unknown"
                    : (s2.isEmpty() ? z
                    : (z.isEmpty() ? s2 : s2 + " \u00b7 " + z));
            ArrayList<Candidate> matchingDecodes = new ArrayList<Candidate>();
            // A decode matches when either its callsign or its peer callsign matches, so exchanges
            // the station only answered are included. Null windows, null decode lists and null
            // decodes are skipped.
            for (SpotWindow cycle : (List<SpotWindow>) list2NS) {
                if (cycle != null) {
                    List decodes = cycle.decodes;
                    if (decodes != null) {
                        for (Candidate decoded : (List<Candidate>) decodes) {
                            if (decoded != null && (SpotSupport.matchesCallsign(s, decoded.callsign) || SpotSupport.matchesCallsign(s, decoded.peerCallsign))) {
                                matchingDecodes.add(decoded);
                            }
                        }
                    }
                }
            }
            // Newest first, by each decode's timestamp.
            matchingDecodes.sort(Comparator.comparingLong((Candidate entry) -> entry.timestampMs).reversed());
            List<String> list3 = new ArrayList<String>();
            for (Candidate candidate3 : matchingDecodes) {
                // The slot letter is "O" only for the ODD source; every other source shows "E".
                String slot = candidate3.source == OperatorId.ODD ? "O" : "E";
                String panelWidth;
                // Decodes flagged active show "TX" in place of signal figures. Others show SNR, DT
                // with sign and one decimal (0.34 becomes "+0.3") and the audio frequency in Hz.
                if (candidate3.active) {
                    panelWidth = "TX";
                } else {
                    panelWidth = String.format(Locale.US,
                            "%s dB \u00b7 DT %+.1f \u00b7 %d Hz",
                            SignalFormat.formatSnr(candidate3.snr),
                            candidate3.dt,
                            candidate3.frequencyHz);
                }
                list3.add(DateFormats.format(DateFormats.colonTimeFormatter, candidate3.timestampMs)
                        + "Z \u00b7 " + slot + " \u00b7 " + panelWidth
                        + "\n"
                        + (candidate3.message == null ? "" : candidate3.message.trim()));
            }
            List<QsoRecord2> list4 = new ArrayList<QsoRecord2>();
            if (list2NK != null) {
                for (QsoRecord2 userLocationResolver3 : (List<QsoRecord2>) list2NK) {
                    // Logged QSOs are matched on the normalized callsign by the same rule as the
                    // decodes, then listed newest first.
                    if (userLocationResolver3 != null && SpotSupport.matchesCallsign(s, userLocationResolver3.callsign)) {
                        list4.add(userLocationResolver3);
                    }
                }
            }
            list4.sort(Comparator.comparingLong((QsoRecord2 record) -> record.timestampMs).reversed());
            List<String> list4NK = new ArrayList<String>();
            for (QsoRecord2 userLocationResolver4 : list4) {
                StringBuilder sb = new StringBuilder();
                long candidateProgramIds3 = userLocationResolver4.timestampMs;
                String array4 = userLocationResolver4.potaRef;
                String items = userLocationResolver4.rstReceived;
                String name = userLocationResolver4.rstSent;
                sb.append(DateFormats.format(DateFormats.dateFormatter, candidateProgramIds3));
                sb.append(" \u00b7 ");
                sb.append(DateFormats.format(DateFormats.colonTimeFormatter, candidateProgramIds3));
                sb.append("Z \u00b7 ");
                sb.append(userLocationResolver4.band());
                sb.append(' ');
                sb.append(userLocationResolver4.mode());
                // The report part appears when either side has text, and the empty side is shown
                // as an em dash; sent "59" with nothing received reads "sent 59 / received —".
                if (!name.isEmpty() || !items.isEmpty()) {
                    sb.append(" \u00b7 sent ");
                    sb.append(name.trim().isEmpty() ? "\u2014" : name.trim());
                    sb.append(" / received ");
                    sb.append((items == null ? "" : items.trim()).isEmpty() ? "\u2014" : (items == null ? "" : items.trim()));
                }
                List<String> readBooleanKey2 = new ArrayList<String>();
                String array5 = userLocationResolver4.sotaRef;
                // A park or summit reference takes the place of the bare activator flag, so a QSO
                // shows "POTA K-0001" and not "POTA activator".
                if (!array4.isEmpty()) {
                    readBooleanKey2.add("POTA " + array4);
                } else if (userLocationResolver4.potaActivator) {
                    readBooleanKey2.add("POTA activator");
                }
                if (!array5.isEmpty()) {
                    readBooleanKey2.add("SOTA " + array5);
                } else if (userLocationResolver4.sotaActivator) {
                    readBooleanKey2.add("SOTA activator");
                }
                String joinedWordmarks3 = String.join((CharSequence)" \u00b7 ", readBooleanKey2);
                if (!joinedWordmarks3.isEmpty()) {
                    sb.append(" \u00b7 ");
                    sb.append(joinedWordmarks3);
                }
                list4NK.add(sb.toString());
            }
            // The final flag is true only for propagation kind 1, and the PSK card and its
            // positive color depend on it.
            StationSnapshot stationSnapshot = new StationSnapshot(
                    s,
                    list2,
                    body,
                    distanceText,
                    string,
                    list3,
                    list4NK,
                    type == 1);
            QrzLogbookPanel qrzLogStore = (QrzLogbookPanel) qsoLogStore.qrzPanel;
            // Without a QRZ panel, a FrameSlot with no record, index 1 and visible false is used,
            // so the lookup step at the end requests nothing.
            FrameSlot activeTarget = qrzLogStore == null
                    ? new FrameSlot(null, 1, false)
                    : qrzLogStore.lookupStatus(s);
            OperatorPanel ui = (OperatorPanel) qsoLogStore.panel;
            boolean isCQPurpose = candidate.kind == CallType.CQ;
            QrzRecord resultType = (QrzRecord) activeTarget.view;
            int note2 = activeTarget.index;
            PolicyResult ignoreSession = ((SpotCacheManager) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.ignoreList.store).lookup(s);
            QsoLikelihood result = OperatorUtils.estimateChance(candidate,
                    cQCapablePurpose,
                    ((ClockHost) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.session.secondFeed).currentBand(),
                    ((ClockHost) ((ReceiveHostAdapter) qsoLogStore.adapter).activity.session.secondFeed).predictionContext(),
                    spotRecord,
                    candidateProgramIds);
            String workspaceTab = spotHeader == null ? "" : spotHeader.priority;
            ThemeColors solar = (ThemeColors) ui.theme;
            RuntimeServiceHub host = (RuntimeServiceHub) ui.metrics;
            Activity callsignUpdate = (Activity) ui.host;
            List list2K = (List) stationSnapshot.logLines;
            List tab = (List) stationSnapshot.decodeLines;
            // The dialog is built only for a non-empty callsign, a live activity and no details
            // dialog already showing. In every other case the snapshot is discarded, but the QRZ
            // request below can still run.
            if (!s.isEmpty() && !callsignUpdate.isFinishing() && !callsignUpdate.isDestroyed()) {
                Dialog ro4 = (AlertDialog) ui.dialog;
                if (ro4 == null || !ro4.isShowing()) {
                    // The panel's callsign is set before the views are built; the action listeners
                    // below receive the snapshot directly.
                    ui.callsign = s;
                    LinearLayout workspacePanel = new LinearLayout(callsignUpdate);
                    workspacePanel.setOrientation(LinearLayout.VERTICAL);
                    workspacePanel.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(18));
                    workspacePanel.setBackgroundColor(solar.background);
                    int n = solar.accent;
                    int o = solar.secondaryText;
                    LinearLayout l = ui.createCard(n);
                    l.setGravity(Gravity.CENTER_HORIZONTAL);
                    List cQCapablePurpose2 = list2K;
                    String readCallback2 = callsignUpdate.getString(R.string.station_snapshot_heading);
                    TextView key3 = ui.createTextView(13, solar.accent, readCallback2, true);
                    key3.setLetterSpacing(0.1f);
                    l.addView(key3);
                    TextView textView = ui.createTextView(29, solar.primaryText, s, true);
                    textView.setId(R.id.station_details_callsign);
                    textView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                    textView.setPadding(0, host.dp(3), 0, host.dp(2));
                    l.addView(textView);
                    TextView textView2 = ui.createTextView(15, o, (String) stationSnapshot.locationText, false);
                    textView2.setId(R.id.station_details_location);
                    textView2.setGravity(Gravity.CENTER);
                    l.addView(textView2);
                    TextView textView3 = ui.createTextView(14, o, (String) stationSnapshot.distanceText, false);
                    textView3.setId(R.id.station_details_distance);
                    textView3.setGravity(Gravity.CENTER);
                    textView3.setPadding(0, host.dp(3), 0, host.dp(10));
                    l.addView(textView3);
                    LinearLayout panel = new LinearLayout(callsignUpdate);
                    panel.setOrientation(LinearLayout.HORIZONTAL);
                    panel.addView(ui.createHeader("DECODE CACHE", String.valueOf(tab.size())), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    panelLp.setMargins(host.dp(7), 0, 0, 0);
                    panel.addView(ui.createHeader("LOGGED QSOs", String.valueOf(list2K.size())), panelLp);
                    l.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    PolicyResult sessionSnapshot = ignoreSession;
                    workspacePanel.addView(l);
                    // Action code 0 is Send 73, 1 is CQ candidate options (added only for CQ
                    // calls) and 2 is ignore or stop ignoring.
                    Button send73 = ui.createButton(callsignUpdate.getString(R.string.station_send_73), new StationActionListener(ui, stationSnapshot, 0));
                    send73.setId(R.id.station_send_73);
                    host.styleButton(send73);
                    l.addView(send73);
                    ui.overview = workspacePanel;
                    workspacePanel.addView(ui.createSectionTitle(null, "AT A GLANCE"));
                    StationSnapshot stationReadCallback2 = stationSnapshot;
                    for (ActivationRecord sp : (List<ActivationRecord>) stationReadCallback2.activations) {
                        String readCallback = sp.label;
                        String quiet = sp.status;
                        String readLong = sp.detail;
                        boolean pskMeasurementLong = sp.active;
                        workspacePanel.addView(ui.createStatusCard(
                                pskMeasurementLong ? solar.positive : solar.neutral,
                                readCallback,
                                quiet,
                                readLong));
                    }
                    String text = stationReadCallback2.flag ? "HAS HEARD YOU" : "NO DIRECT REPORT";
                    workspacePanel.addView(ui.createStatusCard(stationReadCallback2.flag ? solar.positive : solar.neutral, "PSK REPORTER", text, (String) stationReadCallback2.pskSummary));
                    LinearLayout bonus = new LinearLayout(callsignUpdate);
                    bonus.setOrientation(LinearLayout.VERTICAL);
                    // The QSO chance card is added only when an estimate exists. The priority card
                    // always appears, with the spot row's priority or "".
                    if (result != null) {
                        bonus.addView(ui.createStatusCard(solar.neutral, "QSO CHANCE", result.percentText(), result.describe()));
                    }
                    bonus.addView(ui.createStatusCard(solar.neutral, callsignUpdate.getString(R.string.workspace_priority), "", workspaceTab));
                    LinearLayout channelSocket = new LinearLayout(callsignUpdate);
                    channelSocket.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout channel = new LinearLayout(callsignUpdate);
                    channel.setOrientation(LinearLayout.VERTICAL);
                    workspacePanel.addView(ui.createSectionTitle(tab.size(), "RECENT DECODES"));
                    workspacePanel.addView(ui.createSection("No cached decodes for this station.", tab, true));
                    workspacePanel.addView(ui.createSectionTitle(cQCapablePurpose2.size(), "LOGBOOK"));
                    workspacePanel.addView(ui.createSection("No logged QSOs with this station.", cQCapablePurpose2, false));
                    LinearLayout directionPanel = new LinearLayout(callsignUpdate);
                    directionPanel.setId(R.id.station_details_qrz_section);
                    directionPanel.setOrientation(LinearLayout.VERTICAL);
                    directionPanel.addView(ui.createSectionTitle(null, "QRZ.COM"));
                    int neutral = solar.neutral;
                    int primary = solar.primaryText;
                    LinearLayout c6 = ui.createCard(neutral);
                    LinearLayout qrzHeader = new LinearLayout(callsignUpdate);
                    qrzHeader.setOrientation(LinearLayout.HORIZONTAL);
                    qrzHeader.setGravity(Gravity.CENTER_VERTICAL);
                    qrzHeader.addView(ui.createTextView(15, primary, callsignUpdate.getString(R.string.qrz_callbook_heading), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    // The QRZ badge, info text and retry button are stored on the panel so that
                    // updateLookupView and later lookup results can fill them. The retry button
                    // starts hidden.
                    View qrzStatus = ui.createBadge(solar.neutral, "");
                    ui.status = qrzStatus;
                    qrzStatus.setId(R.id.station_details_qrz_status);
                    qrzHeader.addView((TextView) ui.status);
                    c6.addView(qrzHeader);
                    View qrzInfo = ui.createTextView(14, primary, "", false);
                    ui.detail = qrzInfo;
                    qrzInfo.setId(R.id.station_details_qrz_info);
                    ((TextView) ui.detail).setPadding(0, host.dp(8), 0, 0);
                    c6.addView((TextView) ui.detail);
                    View qrzRetry = ui.createButton("Retry QRZ Lookup",
                            new ClickDispatcher2(18, ui));
                    ui.listener = qrzRetry;
                    qrzRetry.setId(R.id.station_details_qrz_retry);
                    host.styleButton((Button) ui.listener);
                    ((Button) ui.listener).setVisibility(View.GONE);
                    c6.addView((Button) ui.listener);
                    directionPanel.addView(c6);
                    ui.qrzSection = directionPanel;
                    workspacePanel.addView(directionPanel);
                    // The section is filled from the current lookup status before the dialog
                    // shows.
                    ui.updateLookupView(resultType, note2, "");
                    if (isCQPurpose) {
                        Button candidatePanel = ui.createButton("CQ candidate options",
                                new StationActionListener(ui, stationReadCallback2, 1));
                        host.styleButton(candidatePanel);
                        channelSocket.addView(candidatePanel);
                    }
                    PolicyResult sessionLoad2 = sessionSnapshot == null ? PolicyResult.NONE : sessionSnapshot;
                    // When ignored, the label strips the "IGNORED · " prefix from the policy text,
                    // turning "IGNORED · reason" into "Stop ignoring · reason". A missing policy
                    // result counts as PolicyResult.NONE.
                    Button userLocationText = ui.createButton(
                            sessionLoad2.ignored
                                    ? "Stop ignoring \u00b7 " + sessionLoad2.text.replace("IGNORED \u00b7 ", "")
                                    : "Ignore station\u2026",
                            new StationActionListener(ui, stationReadCallback2, 2));
                    host.styleButton(userLocationText);
                    channel.addView(userLocationText);
                    // Tabs in order: overview, scoring, candidate actions (CQ calls only), ignored
                    // stations.
                    SectionTabsLayout tabs = new SectionTabsLayout(callsignUpdate, solar);
                    tabs.setId(R.id.station_details_tabs);
                    tabs.addTab(R.string.workspace_overview, workspacePanel);
                    tabs.addTab(R.string.workspace_scoring, bonus);
                    if (isCQPurpose) {
                        tabs.addTab(R.string.workspace_candidate_actions, channelSocket);
                    }
                    tabs.addTab(R.string.ignored_stations, channel);
                    AppSupport screenBridge = new AppSupport(callsignUpdate, solar);
                    ScrollPanel tabScroll = screenBridge.wrapInScroll(150, tabs);
                    AlertDialog dialog = new AlertDialog.Builder(callsignUpdate)
                            .setTitle(s)
                            .setView(tabScroll)
                            .setPositiveButton(R.string.action_close, null)
                            .create();
                    // The dialog is stored on the panel so that a second long press finds it
                    // showing and builds nothing.
                    ui.dialog = dialog;
                    dialog.setOnDismissListener(new DismissListener3(17, ui, dialog));
                    dialog.setOnShowListener(new DialogShowListener6(ui, dialog, screenBridge, 7));
                    dialog.show();
                }
            }
            // A lookup is requested only when the status is visible, the normalized callsign is
            // non-empty and a QRZ panel exists. ClickCallback receives the log store and callsign
            // for the result.
            if (activeTarget.visible) {
                String normalizedInfo = BelletoUtils.normalizeCallsign((String) stationSnapshot.callsign);
                if (!normalizedInfo.isEmpty()) {
                    QrzLogbookPanel key2 = (QrzLogbookPanel) qsoLogStore.qrzPanel;
                    if (key2 != null) {
                        key2.requestLookup(normalizedInfo, new ClickCallback(qsoLogStore, normalizedInfo));
                        return true;
                    }
                }
            }
            return true;
        }
        return true;
    }
}
