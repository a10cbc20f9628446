/*
 * Runs one of three deferred jobs chosen by mode, each reading its inputs back from ten untyped
 * capture fields that a constructor filled. Mode 0 starts a radio frequency read for the manual
 * QSO form. It hands the outcome to ManualQsoFrequencyCallback, either through a background
 * executor or at once with an empty result. Mode 1 records LoTW receipts for one segment of a
 * history import, then calls importLotwBatch with the updated totals. Any other mode refreshes the
 * spots screen: it snapshots recent reports, updates the summary card counts and the space-weather
 * chip, estimates a takeoff angle from matched PSK reports, and then renders the weather card and
 * the map.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.belleto.app.R;
import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * run casts the captures back to concrete types on every call, so a capture of the wrong type for
 * the chosen mode surfaces as a ClassCastException from run.
 */
public final class StationUpdateTask implements Runnable {
    /**
     * Branch selector read only by run: 0 is the manual QSO frequency read, 1 is the LoTW receipts
     * step, and every other value falls to the spots refresh in the default branch.
     */
    public final int mode;
    /**
     * Slot meanings differ per mode. For example, capture6 is the source segment in mode 1 but the
     * origin grid string in the spots branch.
     */
    public final Object capture1;
    public final Object capture2;
    public final Object capture3;
    public final Object capture4;
    public final Object capture5;
    public final Object capture6;
    public final Object capture7;
    public final Object capture8;
    public final Object capture9;
    public final Object capture10;

    /**
     * Builds the mode 0 task. The int[] parameter named mode shadows the field, so the field is
     * set to the constant 0 while the array goes into capture9.
     */
    public StationUpdateTask(LogbookView controller, boolean[] enabled,
                      SettingsStore settings,
                      Button button, TextView status,
                      boolean[] done, boolean[] result,
                      Spinner band, int[] mode, EditText text) {
        this.mode = 0;
        this.capture1 = controller;
        this.capture2 = enabled;
        this.capture3 = settings;
        this.capture4 = button;
        this.capture5 = status;
        this.capture6 = done;
        this.capture7 = result;
        this.capture8 = band;
        this.capture9 = mode;
        this.capture10 = text;
    }

    /**
     * The LoTW history receipts step (kind 1): the captures are laid out as case 1 reads them.
     */
    public StationUpdateTask(QsoSyncManager sync, ReadinessReport batch, SourceSegment segment,
                      List eqslRows, SessionEntry credentials, ImportCounts totals,
                      TxWindow imported, DateRange window, List importKeys,
                      List persistedEntries, int mode) {
        // mode is stored as passed; run chooses its branch from this value alone.
        this.mode = mode;
        this.capture1 = sync;
        this.capture2 = batch;
        this.capture3 = credentials;
        this.capture4 = totals;
        this.capture5 = imported;
        this.capture6 = segment;
        this.capture7 = eqslRows;
        this.capture8 = window;
        this.capture9 = importKeys;
        this.capture10 = persistedEntries;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                        LogbookView  closure    = (LogbookView) this.capture1;
                        boolean[]       enabled    = (boolean[])      this.capture2;
                        SettingsStore          settings     = (SettingsStore)             this.capture3;
                        Button          readButton = (Button)         this.capture4;
                        TextView        status     = (TextView)       this.capture5;
                        boolean[]       done       = (boolean[])      this.capture6;
                        boolean[]       result     = (boolean[])      this.capture7;
                        Spinner         band       = (Spinner)        this.capture8;
                        int[]           mode       = (int[])          this.capture9;
                        EditText        text       = (EditText)       this.capture10;
                        // enabled is a one-element array also handed to the callback. A false
                        // first element means no read starts, and readPending is left as it was.
                        if (!enabled[0]) return;
                        // back off if a read is in flight
                        // The read carries the form generation it was asked in, so the callback
                        // drops a result that arrives after a form reset.
                        Integer reading;
                        // readPending works as a single-flight gate: the first run sets it and
                        // takes settings.start, and a later run while it is still set returns
                        // before touching the button or status. This branch never clears the flag
                        // itself.
                        if (settings.readPending) {
                            reading = null;
                        } else {
                            settings.readPending = true;
                            reading = settings.start;
                        }
                        if (reading == null)
                            return;
                        // The button stays disabled and the status shows the reading text until
                        // the callback runs; both fallbacks below call callback.accept directly.
                        readButton.setEnabled(false);
                        status.setText((int) R.string.manual_qso_radio_reading);
                        MainActivity presenter = (MainActivity) closure.presenter;
                        ManualQsoFrequencyCallback callback = new ManualQsoFrequencyCallback(closure, enabled, settings,
                                reading, readButton, done, status, result, band, mode, text);
                        RadioChangeGuard changeGuard = presenter.radioChangeGuard;
                        RigConnection rig = changeGuard.rig;
                        MainActivityBridge station = changeGuard.station;
                        // A null device skips the rig entirely and goes straight to the
                        // empty-result fallback.
                        UsbDevice device = station.activity.getUsbDevice();
                        // Only read the frequency from a connected rig that is idle.
                        if (device != null && rig.isConnected() && rig.supportsFrequencyRead()
                                && !station.activity.txController.isTransmitting() && !station.activity.txController.isBusy()) {
                            // The device description and connection id are taken at submit time,
                            // so RadioFrequencyRead is tied to the connection seen when the job
                            // was queued.
                            String deviceName = UsbAudioUtils.describeUsbDevice(device);
                            long connectionId = rig.connectionId();
                            // tryExecute returns false when the executor does not take the job.
                            // The callback then gets a RadioReadResult with a null value right
                            // away, the same as when the rig is unusable, so the form is not left
                            // waiting.
                            if (!changeGuard.executor.tryExecute(
                                    new RadioFrequencyRead(changeGuard, connectionId, deviceName, callback),
                                    "radio-manual-qso-frequency")) {
                                callback.accept(new RadioReadResult(null));
                            }
                        } else {
                            callback.accept(new RadioReadResult(null));
                        }
                    }
            break;

            case 1: {
                        QsoSyncManager         closure         = (QsoSyncManager)         this.capture1;
                        ReadinessReport        batch           = (ReadinessReport)        this.capture2;
                        SourceSegment          segment         = (SourceSegment)          this.capture6;
                        List<ConfigMap>    eqslRows      = (List<ConfigMap>)    this.capture7;
                        SessionEntry        current         = (SessionEntry)        this.capture3;
                        ImportCounts cumulativeTotals = (ImportCounts) this.capture4;
                        TxWindow window        = (TxWindow)        this.capture5;
                        DateRange      dateWindow      = (DateRange)      this.capture8;
                        List      importKeys           = (List)      this.capture9;
                        List persistedEntries     = (List) this.capture10;
                        try {
                            // Entry i of batch.warnings pairs with row segment.start + i by
                            // position. A size mismatch breaks that pairing. The exception thrown
                            // lands in the catch below like any other failure, before any receipt
                            // is written.
                            if (batch.warnings.size() != segment.span()) {
                                throw new IllegalStateException("LoTW history batch lost contact identity.");
                            }
                            closure.publishStatus("Local log saved for " + segment.span() + " LoTW QSOs; recording receipts…", false);
                            // With segment start 40 and span 3, the loop records rows 40, 41 and
                            // 42 of eqslRows against batch entries 0, 1 and 2.
                            for (int index = 0; index < segment.span(); index++) {
                                // Each stored QSO is first merged with its remote counterpart. The
                                // merged record, its source row and that row's ADIF form are then
                                // recorded with the current Clock.now reading.
                                QsoRecord2 qso = ((RuntimeServiceHub) closure.lotwSpots).mergeWithRemote((QsoRecord2) batch.warnings.get(index));
                                ConfigMap row = eqslRows.get(segment.start + index);
                                ((LotwUploadManager) closure.lock).recordHistoryQso(current, qso, row,
                                        AdifLotwUtils.toAdifRecord(row.values),
                                        Clock.now.getAsLong());
                            }
                            // mergeHistory yields the counts used by both the status text and
                            // importLotwBatch; cumulativeTotals itself is not reassigned here.
                            ImportCounts updated = cumulativeTotals.mergeHistory(segment.span(), window);
                            closure.publishStatus("LoTW history " + dateWindow.start + " through " + dateWindow.end + ": " + updated.summary() + "…", false);
                            closure.importLotwBatch(current, dateWindow, importKeys, eqslRows, persistedEntries, updated);
                        } catch (Exception | LinkageError error) {
                            closure.reportImportFailure(error);
                        }
                    }
            break;

            default: {
                        SpotsController closure = (SpotsController) this.capture1;
                        AtomicBoolean active =
                                (AtomicBoolean) this.capture2;
                        String origin = (String) this.capture6;
                        GeoPoint   position = (GeoPoint) this.capture7;
                        SpotsTitleBar summaryCard =
                                (SpotsTitleBar) this.capture3;
                        MapView map = (MapView) this.capture4;
                        TakeoffGaugeView takeoffCard = (TakeoffGaugeView) this.capture5;
                        SpaceWeatherPanel weatherCard = (SpaceWeatherPanel) this.capture8;
                        AtomicReference<SpaceWeatherState> weather =
                                (AtomicReference<SpaceWeatherState>) this.capture9;
                        AtomicReference<FlaggedValue2> propagation =
                                (AtomicReference<FlaggedValue2>) this.capture10;
                        // Once the AtomicBoolean is cleared, the refresh does no UI work at all.
                        if (!active.get()) {
                            return;
                        }
                        MainActivityBridge activity = closure.spotsHost.activity;
                        LogbookRepository storage = activity.activity.logbook;
                        // The value from getPskWindowMinutes goes unchanged to pruneOlderThan
                        // below.
                        int windowMillis = activity.getPskWindowMinutes();
                        ArrayList<SpotMessage> reports;
                        // Pruning and copying happen under the log's monitor. The rest of the
                        // refresh works on a private ArrayList snapshot that later additions to
                        // the log cannot change.
                        synchronized (((MessageLog) storage.settings)) {
                            ((MessageLog) storage.settings).pruneOlderThan(windowMillis);
                            reports = new ArrayList<>(((MessageLog) storage.settings).items);
                        }
                        // Both atomic references are read once, so the summary chip, takeoff
                        // estimate, weather card and map all see the same weather and propagation
                        // state in this run.
                        SpaceWeatherState weatherResult = weather.get();
                        FlaggedValue2 propState = propagation.get();
                        // quarter is the one timestamp shared by the summary builder, the status
                        // formatter, the weather card and the map; the activation and spot
                        // collectors read Clock.now again.
                        long quarter = Clock.now.getAsLong();
                        List missing =
                                closure.spotsHost.collectMatchingActivations(Clock.now.getAsLong());
                        List komo =
                                closure.spotsHost.collectMatchingSpots(Clock.now.getAsLong());
                        MeasurementSystem synchronizing =
                                closure.spotsHost.activity.getCapabilities();
                        TransmitWindow source =
                                closure.spotsHost.getSpotSession();
                        QsoStatusFormatter updating =
                                closure.spotsHost.getStatusFormatter(quarter);
                        List constraint =
                                closure.spotsHost.getRecentSpots();
                        // buildSpotSummary combines the report snapshot, activations, spots and
                        // session into one BandEvidence. That object supplies the card counts and
                        // the map items.
                        BandEvidence radioProjection = SpotsHost.buildSpotSummary(reports, missing,
                                komo, quarter,
                                position, synchronizing, source, updating, constraint,
                                closure.spotsHost.activity.activity.catalog.registry);
                        RadioLogger feed = closure.spotsHost.activity.activity.radioLogger;
                        // The last updateCount argument is the radio logger's enabled state for
                        // PSK Reporter, but count above zero for POTA, SOTA and WWFF; only SOTA
                        // takes the theme's secondary color.
                        boolean keySync = feed != null && feed.enabled;
                        BandEvidence filteredBoard = radioProjection;
                        SpotsController host = (SpotsController) summaryCard.host;
                        summaryCard.holder = filteredBoard;
                        TextView reportState = (TextView) summaryCard.pskCountView;
                        int reportCount = filteredBoard.psk;
                        summaryCard.updateCount(reportState, reportCount, "PSK Reporter", host.theme.accentColor, keySync);
                        int potaCount = filteredBoard.pota;
                        summaryCard.updateCount(summaryCard.potaCountView, potaCount, "POTA", host.theme.accentColor, potaCount > 0);
                        int sotaCount = filteredBoard.sota;
                        summaryCard.updateCount(summaryCard.sotaCountView, sotaCount, "SOTA", host.theme.secondaryColor, sotaCount > 0);
                        int wwffCount = filteredBoard.wwff;
                        summaryCard.updateCount(summaryCard.wwffCountView, wwffCount, "WWFF", host.theme.accentColor, wwffCount > 0);
                        Band activeBand = closure.spotsHost.getCurrentBand();
                        FtMode activeMode = closure.spotsHost.activity.getCurrentMode();
                        TextView activeState = (TextView) summaryCard.modeView;
                        SpotsController queue = (SpotsController) summaryCard.host;
                        TextView channel = summaryCard.bandView;
                        String activeBandText;
                        // A null current band shows as "--". The mode label is read without a null
                        // check, so getCurrentMode has to return a mode here.
                        if (activeBand == null) {
                            activeBandText = "--";
                        } else {
                            activeBandText = activeBand.label;
                        }
                        Object[] objArr = new Object[1];
                        String activeModeText = activeMode.label;
                        objArr[0] = activeModeText;
                        channel.setText(activeBandText);
                        channel.setContentDescription(queue.context.getString(R.string.spots_band_description, activeBandText));
                        activeState.setText(activeModeText);
                        activeState.setContentDescription(queue.context.getString(R.string.spots_mode_description, objArr));
                        // snapshot is null without a weather result. online needs a result with
                        // its online flag set. failed needs a snapshot that isSpaceWeatherClear
                        // rejects.
                        SpaceWeather snapshot;
                        if (weatherResult == null) {
                            snapshot = null;
                        } else {
                            snapshot = weatherResult.snapshot;
                        }
                        boolean online = weatherResult != null && weatherResult.online;
                        boolean failed = snapshot != null && !TextUtils2.isSpaceWeatherClear(weatherResult);
                        boolean stale = false;
                        if (snapshot != null) {
                            // Math.max turns a fetchedAt later than now into an age of 0, so such
                            // a snapshot is never marked stale.
                            long now = Clock.now.getAsLong();
                            // Stale after 15 minutes.
                            stale = Math.max(0L, now - snapshot.fetchedAt) > 900000L;
                        }
                        String summaryText;
                        // The chip names only the first nonzero scale in R, G, S order, so R2 with
                        // G3 still shows the R value; all three at zero reads Quiet. "\nStale" is
                        // added only for data that is online and not failed but older than 15
                        // minutes.
                        if (snapshot != null) {
                            int storm = snapshot.rScale;
                            int geomagnetic = snapshot.gScale;
                            int solar = snapshot.sScale;
                            StringBuilder sb = new StringBuilder("HF · ");
                            if (storm > 0) summaryText = BaseRecord.concatWithInt(storm, "R");
                            else if (geomagnetic > 0) summaryText = BaseRecord.concatWithInt(geomagnetic, "G");
                            else if (solar > 0) summaryText = BaseRecord.concatWithInt(solar, "S");
                            else summaryText = "Quiet";
                            sb.append(summaryText);
                            sb.append(online && !failed && stale ? "\nStale" : "");
                            summaryText = sb.toString();
                        } else if (online == false) {
                            summaryText = "HF · Offline";
                        } else if (weatherResult != null && weatherResult.loading) {
                            summaryText = "HF · …";
                        } else {
                            summaryText = "HF · --";
                        }
                        int accentColor;
                        // Color precedence: any nonzero scale takes the warn color, fresh live
                        // data takes the accent color, and offline, failed, stale or absent data
                        // is muted.
                        if (snapshot != null && (snapshot.rScale > 0 || snapshot.gScale > 0
                                || snapshot.sScale > 0)) {
                            accentColor = ((SpotsController) summaryCard.host).theme.warnColor;
                        } else if (online && !failed && !stale && snapshot != null) {
                            accentColor = ((SpotsController) summaryCard.host).theme.accentColor;
                        } else {
                            accentColor = ((SpotsController) summaryCard.host).theme.mutedColor;
                        }
                        summaryCard.spaceWeatherView.setText(summaryText);
                        summaryCard.spaceWeatherView.setTextColor(accentColor);
                        summaryCard.spaceWeatherView.setCompoundDrawableTintList(ColorStateList.valueOf(accentColor));
                        summaryCard.spaceWeatherView.setCompoundDrawablesRelativeWithIntrinsicBounds(online ? R.drawable.ic_sun
                                : R.drawable.ic_offline, 0, 0, 0);
                        // The spoken suffix checks offline first, then failed, then stale, so an
                        // offline result never mentions staleness. The stale marker's newline
                        // becomes a space in the description.
                        String staleSuffix = " Live NOAA context.";
                        if (!online) staleSuffix = " Offline; showing cached context.";
                        else if (failed) staleSuffix = " NOAA refresh unavailable; showing retained context.";
                        else if (stale) staleSuffix = " Context is stale.";
                        summaryCard.spaceWeatherView.setContentDescription(summaryText.replace('\n', ' ') + "." + staleSuffix + " Open HF Conditions in the top row for details.");
                        // 0 is a fully transparent color, which clears any background on the chip.
                        summaryCard.spaceWeatherView.setBackgroundColor(0);
                        // staleVisual is not simply !online: with no weather result at all it
                        // stays false, so the map gets true only for a result that reports itself
                        // offline.
                        boolean staleVisual = weatherResult != null && !weatherResult.online;
                        ObserverConditions observer = (ObserverConditions) closure.preferencesStore.fourth;
                        HorizonProfile profile = propState == null ? null : propState.reference;
                        // The position capture wins. Otherwise the origin string is parsed as a
                        // grid location, and a null from that leaves effectiveGrid null, which
                        // rules out the takeoff estimate below.
                        GeoPoint effectiveGrid = position == null ? ActivationUtils.parseGridLocation(origin) : position;
                        TakeoffResult result = null;
                        RadioLogger takeoffFeed = closure.spotsHost.activity.activity.radioLogger;
                        // The takeoff estimate is built only while the radio logger exists and is
                        // enabled; otherwise result stays null and the card is hidden.
                        if (takeoffFeed != null && takeoffFeed.enabled) {
                            List<TransmitWindow> plannedCalls = closure.spotsHost.getPendingCalls();
                            TransmitWindow currentTransmit = closure.spotsHost.getSpotSession();
                            Band currentBand = closure.spotsHost.getCurrentBand();
                            FtMode currentMode = closure.spotsHost.activity.getCurrentMode();
                            List<TransmitWindow> queuedCalls = plannedCalls;
                            // With no pending calls, the active session stands in as the single
                            // queued call. With neither, the list is empty and the filter below
                            // yields nothing.
                            if (queuedCalls == null || queuedCalls.isEmpty()) {
                                if (currentTransmit == null) {
                                    queuedCalls = Collections.emptyList();
                                } else {
                                    ArrayList<TransmitWindow> single = new ArrayList<>(1);
                                    single.add(Objects.requireNonNull(currentTransmit));
                                    queuedCalls = Collections.unmodifiableList(single);
                                }
                            }
                            // The takeoff windows the operator picked (ActionClickListener kind 16), among the
                            // queued ones on this band and mode.
                            List<TransmitWindow> scheduledWindows = closure.preferenceCache.selectTakeoffWindows(queuedCalls, currentBand, currentMode);
                            // Every selected window is paired with the whole report snapshot;
                            // matching a report against its window happens later through
                            // slotWindow.match.
                            ArrayList<QsoSchedule> pairedSchedules = new ArrayList<>();
                            for (TransmitWindow scheduledWindow : scheduledWindows) {
                                pairedSchedules.add(new QsoSchedule(scheduledWindow, reports));
                            }
                            ArrayList<QsoSchedule> copiedSchedules = new ArrayList<>(pairedSchedules.size());
                            int pairedSize = pairedSchedules.size();
                            Object pairedItem;
                            // Each pass reads the item at index. The update clause hands that item
                            // and copiedSchedules to CodeUtils.addAndStep, whose return value
                            // becomes the next index.
                            for (int index = 0; index < pairedSize;
                                    index = CodeUtils.addAndStep(index, 1, pairedItem, copiedSchedules, pairedItem)) {
                                pairedItem = pairedSchedules.get(index);
                            }
                            List<QsoSchedule> scheduledSpots = Collections.unmodifiableList(copiedSchedules);
                            Band scheduleBand = closure.spotsHost.getCurrentBand();
                            boolean haveBearings = propState != null && propState.active;
                            SpaceWeather schedulePathSnapshot = weatherResult == null ? null : weatherResult.snapshot;
                            List<QsoSchedule> filteredScheduledSlots;
                            // Keep only slots on the current band with a single mode, merging reports per slot.
                            if (scheduledSpots != null && !scheduledSpots.isEmpty() && scheduleBand != null) {
                                FtMode selectedSlotMode = null;
                                LinkedHashMap<TransmitWindowRecord, QsoSchedule> byExactSlot = new LinkedHashMap<>();
                                Iterator<QsoSchedule> iterator = scheduledSpots.iterator();
                                while (true) {
                                    if (!iterator.hasNext()) {
                                        ArrayList<QsoSchedule> filteredSlotBuilder = new ArrayList<>(byExactSlot.values());
                                        // KeySelector(22) supplies the sort key. The sorted list
                                        // is then copied through addAndStep in the same way and
                                        // wrapped as unmodifiable.
                                        filteredSlotBuilder.sort(Comparator.comparing(new KeySelector(22)));
                                        ArrayList<QsoSchedule> sortedSlots = new ArrayList<>(filteredSlotBuilder.size());
                                        int sortedSize = filteredSlotBuilder.size();
                                        Object sortedItem;
                                        for (int index = 0; index < sortedSize;
                                                index = CodeUtils.addAndStep(index, 1, sortedItem, sortedSlots, sortedItem)) {
                                            sortedItem = filteredSlotBuilder.get(index);
                                        }
                                        filteredScheduledSlots = Collections.unmodifiableList(sortedSlots);
                                        break;
                                    }

                                    QsoSchedule scheduledSpot = iterator.next();
                                    // A null entry, a slot on another band or a second mode
                                    // empties the whole result rather than skipping that one slot,
                                    // so an estimate is only made when every slot in the queue
                                    // agrees.
                                    if (scheduledSpot == null) {
                                        filteredScheduledSlots = Collections.emptyList();
                                        break;
                                    }

                                    TransmitWindow slotWindow = scheduledSpot.window;
                                    long dialFrequency = slotWindow.dialFrequencyHz;
                                    long slotFrequency;
                                    // A slot frequency is dial plus audio offset, so dial 14074000
                                    // with offset 1500 gives 14075500 for Band.fromFrequency. A
                                    // dial at or below zero gives no band, and such a slot is let
                                    // through rather than rejected.
                                    if (dialFrequency <= 0L) {
                                        slotFrequency = 0L;
                                    } else {
                                        slotFrequency = dialFrequency + slotWindow.audioOffsetHz;
                                    }
                                    Band slotBand;
                                    if (slotFrequency <= 0L) {
                                        slotBand = null;
                                    } else {
                                        slotBand = Band.fromFrequency(slotFrequency);
                                    }
                                    if (slotBand != null && slotBand != scheduleBand) {
                                        filteredScheduledSlots = Collections.emptyList();
                                        break;
                                    }

                                    FtMode slotMode = slotWindow.mode;
                                    // The first slot fixes the mode that every later slot must
                                    // share.
                                    if (selectedSlotMode == null) {
                                        selectedSlotMode = slotMode;
                                    } else if (selectedSlotMode != slotMode) {
                                        filteredScheduledSlots = Collections.emptyList();
                                        break;
                                    }

                                    // Slots with equal records collapse into one entry: the first
                                    // window is kept and the report lists are concatenated.
                                    // LinkedHashMap preserves first-seen order until the sort.
                                    TransmitWindowRecord slotKey = slotWindow.toRecord();
                                    QsoSchedule mergeInto = byExactSlot.get(slotKey);
                                    if (mergeInto == null) {
                                        byExactSlot.put(slotKey, scheduledSpot);
                                    } else {
                                        ArrayList<SpotMessage> slotReports = new ArrayList<>(mergeInto.items);
                                        slotReports.addAll(scheduledSpot.items);
                                        byExactSlot.put(slotKey, new QsoSchedule(mergeInto.window, slotReports));
                                    }
                                }
                            } else {
                                filteredScheduledSlots = Collections.emptyList();
                            }
                            // The estimate needs an observer location, at least one kept slot and
                            // a known band.
                            if (effectiveGrid != null && !filteredScheduledSlots.isEmpty() && scheduleBand != null) {
                                // A band under 10 m (6 m and up) produces no takeoff estimate:
                                // the takeoff model is the HF sky-wave one.
                                int sampleScore = scheduleBand.meters;
                                if (sampleScore >= 10) {
                                    // Best match per report, then the best report per receiver.
                                    LinkedHashMap<String, ReceiverPoint> byReceiver = new LinkedHashMap<>();
                                    LinkedHashMap<String, SpotMatch> bestMatches = new LinkedHashMap<>();
                                    for (QsoSchedule scheduledSpot : filteredScheduledSlots) {
                                        TransmitWindow slotWindow = scheduledSpot.window;
                                        Iterator spots = scheduledSpot.items.iterator();
                                        while (spots.hasNext()) {
                                            SpotMessage spot = (SpotMessage) spots.next();
                                            MatchConfidence confidence = slotWindow.match(spot);
                                            if (confidence == MatchConfidence.NONE) {
                                                continue;
                                            }
                                            String receiverKey = Contracts.receiverKey(spot);
                                            long spotTime = spot.timeMillis;
                                            // The key joins receiver, time, frequency and signal
                                            // report with NUL separators, so one report seen
                                            // through several windows keeps only its best window.
                                            String matchKey = receiverKey + "\0" + spotTime + "\0" + spot.frequencyHz + "\0"
                                                    + spot.signalReport;
                                            SpotMatch candidate = new SpotMatch(slotWindow, spot, confidence);
                                            SpotMatch existing = bestMatches.get(matchKey);
                                            // A higher confidence ordinal replaces the stored
                                            // match. On a tie, the window whose slot start is
                                            // closer to the report time wins, so a report 7 s
                                            // after one slot start beats 8 s after another. On
                                            // equal distance, the window whose record compares
                                            // greater wins. NONE matches never enter.
                                            if (existing != null) {
                                                int compare = Integer.compare(confidence.ordinal(), existing.confidence.ordinal());
                                                if (compare == 0) {
                                                    long distance = Math.abs(spotTime - slotWindow.slotStartMillis);
                                                    long existingDistance = Math.abs(existing.spot.timeMillis
                                                            - existing.window.slotStartMillis);
                                                    if (distance != existingDistance ? distance < existingDistance
                                                            : slotWindow.toRecord().compareWith(existing.window.toRecord()) > 0) {
                                                        bestMatches.put(matchKey, candidate);
                                                    }
                                                } else if (compare > 0) {
                                                    bestMatches.put(matchKey, candidate);
                                                }
                                            } else {
                                                bestMatches.put(matchKey, candidate);
                                            }
                                        }
                                    }
                                    for (SpotMatch match : bestMatches.values()) {
                                        SpotMessage spot = match.spot;
                                        MatchConfidence confidence = match.confidence;
                                        GeoPoint location = spot.reportedLocation;
                                        // The reported location is preferred over the grid-derived
                                        // one, and reports with neither are dropped.
                                        if (location == null) {
                                            location = spot.gridLocation;
                                        }
                                        if (location == null) {
                                            continue;
                                        }
                                        String receiverKey = Contracts.receiverKey(spot);
                                        ReceiverPoint known = byReceiver.get(receiverKey);
                                        if (known != null) {
                                            MatchConfidence knownConfidence = known.confidence;
                                            // A receiver's stored point is replaced only by a
                                            // higher confidence, or by the same confidence with a
                                            // strictly later report time.
                                            if (confidence.ordinal() <= knownConfidence.ordinal()
                                                    && (confidence != knownConfidence || spot.timeMillis <= known.spot.timeMillis)) {
                                                continue;
                                            }
                                        }
                                        byReceiver.put(receiverKey, new ReceiverPoint(spot, location, confidence));
                                    }
                                    if (!byReceiver.isEmpty()) {
                                        boolean horizonAvailable = profile != null && profile.isValid() && profile.isNear(effectiveGrid);
                                        boolean atmosphereAvailable = schedulePathSnapshot != null && schedulePathSnapshot.isValid();
                                        // Layer height in km by band.
                                        double nominalLoTaperBefore;
                                        // Longer bands get a lower nominal layer in km: 80 m and
                                        // up 250, 40 to 79 m 275, 20 to 39 m 300, and 10 to 19 m
                                        // 325.
                                        if (sampleScore >= 80) {
                                            nominalLoTaperBefore = 250.0;
                                        } else if (sampleScore >= 40) {
                                            nominalLoTaperBefore = 275.0;
                                        } else if (sampleScore >= 20) {
                                            nominalLoTaperBefore = 300.0;
                                        } else {
                                            nominalLoTaperBefore = 325.0;
                                        }
                                        // The height spread widens with disturbance. It is 70 km,
                                        // or 90 km at Kp 5 or more, plus 15 km for any R scale or
                                        // G3 and above. Without a valid snapshot it is 105 km.
                                        double heightSpread;
                                        if (schedulePathSnapshot != null && schedulePathSnapshot.isValid()) {
                                            if (schedulePathSnapshot.kpIndex >= 5.0) {
                                                heightSpread = 90.0;
                                            } else {
                                                heightSpread = 70.0;
                                            }
                                            if (schedulePathSnapshot.rScale > 0 || schedulePathSnapshot.gScale >= 3) {
                                                heightSpread += 15.0;
                                            }
                                        } else {
                                            heightSpread = 105.0;
                                        }
                                        // For example, 20 m with Kp 3 and no storm gives nominal
                                        // 300 and spread 70, so low 230 and high 370. 80 m without
                                        // weather gives 250 and 105, so high is 355 and low is
                                        // clamped from 145 up to 180.
                                        double highRefraction = Math.min(450.0, nominalLoTaperBefore + heightSpread);
                                        double lowRefraction = Math.max(180.0, nominalLoTaperBefore - heightSpread);
                                        List<TakeoffSample> slotSamples = new ArrayList<>(byReceiver.size());
                                        Set<Integer> sectors = new LinkedHashSet<>();
                                        int exactReceivers = 0;
                                        int looseReceivers = 0;
                                        for (ReceiverPoint point : byReceiver.values()) {
                                            GeoPoint receiver = point.location;
                                            MatchConfidence confidence = point.confidence;
                                            double distanceKm = OperatorUtils.greatCircleDistance(effectiveGrid, receiver);
                                            double bearing = TextUtils2.bearingDegrees(effectiveGrid, receiver);
                                            // Receivers under 1 km away, or with a non-finite
                                            // distance or bearing, give no usable geometry and are
                                            // skipped.
                                            if (!Double.isFinite(distanceKm) || distanceKm < 1.0 || !Double.isFinite(bearing)) continue;

                                            // Estimate the hop count, then the launch angle at low, nominal and high layer heights.
                                            double maximumToF2KmPerHour = sampleScore >= 80 ? 2700.0 : sampleScore >= 40 ? 2900.0 : 3100.0;
                                            int optimisticHops = Math.max(1, (int) Math.ceil(distanceKm / maximumToF2KmPerHour));
                                            double optimisticToF2 = distanceKm / optimisticHops;
                                            // The same hop length is converted at the low, nominal
                                            // and high layer heights, giving fastAngle,
                                            // nominalAngle and slowAngle respectively.
                                            double fastAngle = ActivationUtils.kmToDegrees(optimisticToF2, lowRefraction);
                                            double nominalAngle = ActivationUtils.kmToDegrees(optimisticToF2, nominalLoTaperBefore);
                                            double slowAngle = ActivationUtils.kmToDegrees(optimisticToF2, highRefraction);

                                            // Horizon blocking can only keep or raise the true launch angle.
                                            if (horizonAvailable) {
                                                // A horizon elevation below zero counts as zero, and
                                                // half a degree is added on top before the three
                                                // angles are raised to it.
                                                double blocked = Math.max(0.0, profile.horizonTowards(
                                                        receiver.latitude,
                                                        receiver.longitude,
                                                        observer,
                                                        haveBearings).elevation) + 0.5;
                                                fastAngle = Math.max(fastAngle, blocked);
                                                nominalAngle = Math.max(nominalAngle, blocked);
                                                slowAngle = Math.max(slowAngle, blocked);
                                            }

                                            // Loose matches weigh 0.55 of an exact one in the
                                            // angle histogram, but each still counts as one full
                                            // receiver.
                                            double slotWeight = confidence == MatchConfidence.EXACT ? 1.0 : 0.55;
                                            slotSamples.add(new TakeoffSample(fastAngle, nominalAngle, slowAngle, slotWeight));
                                            // Bearings fall into eight 45-degree sectors centered
                                            // on north. 350 degrees gives floor(372.5 / 45) = 8,
                                            // and 8 % 8 = 0, the same sector as 10 degrees.
                                            sectors.add((int) Math.floor((bearing + 22.5d) / 45.0d) % 8);
                                            if (confidence == MatchConfidence.EXACT) {
                                                exactReceivers++;
                                            } else {
                                                looseReceivers++;
                                            }
                                        }

                                        if (!slotSamples.isEmpty()) {
                                            // One bucket per degree, 0 to 85.
                                            double[] takeoffMass = new double[86];
                                            for (TakeoffSample sample : slotSamples) {
                                                // Each sample adds a Gaussian centered on its mid
                                                // angle, with a sigma of half its low-to-high span
                                                // and at least 2 degrees. A sample spanning 8 to 16
                                                // degrees has sigma 4, so a bucket 4 degrees off the
                                                // mid gets exp(-0.5), about 0.61, of its weight.
                                                double spread = Math.max(2.0, (sample.high - sample.low) / 2.0);
                                                for (int angle = 0; angle < 86; angle++) {
                                                    double z = (angle - sample.mid) / spread;
                                                    takeoffMass[angle] += sample.weight * Math.exp(-0.5 * z * z);
                                                }
                                            }

                                            int peakAngle = 0;
                                            // Strict greater-than keeps the lowest angle among
                                            // equal maxima.
                                            for (int angle = 1; angle < 86; angle++) {
                                                if (takeoffMass[angle] > takeoffMass[peakAngle]) {
                                                    peakAngle = angle;
                                                }
                                            }

                                            // The 10 and 90 percent points from weightedIndex are
                                            // widened if needed so that they contain the peak. A
                                            // range under 4 degrees is replaced by peak plus or
                                            // minus 2, clipped to 0..85, so a peak at 1 gives 0 to
                                            // 3.
                                            int lowAngle = Math.min(ActivationUtils.weightedIndex(takeoffMass, 0.10), peakAngle);
                                            int highAngle = Math.max(ActivationUtils.weightedIndex(takeoffMass, 0.90), peakAngle);
                                            if (highAngle - lowAngle < 4) {
                                                lowAngle = Math.max(0, peakAngle - 2);
                                                highAngle = Math.min(85, peakAngle + 2);
                                            }

                                            int receivers = slotSamples.size();
                                            int sectorCount = sectors.size();
                                            int takeoffConfidence;
                                            // Tiers: under 10 receivers gives 1, and under 25
                                            // gives 2. From 25 on, tier 4 needs 50 receivers, two
                                            // sectors, at least half exact, and both horizon and
                                            // weather data; otherwise it is 3 when both are
                                            // present and 2 when not.
                                            if (receivers < 10) {
                                                takeoffConfidence = 1;
                                            } else if (receivers < 25) {
                                                takeoffConfidence = 2;
                                            } else {
                                                boolean atmosphereUsable = horizonAvailable && atmosphereAvailable;
                                                if (receivers >= 50
                                                        && sectorCount >= 2
                                                        && exactReceivers * 2 >= receivers
                                                        && atmosphereUsable) {
                                                    takeoffConfidence = 4;
                                                } else {
                                                    takeoffConfidence = atmosphereUsable ? 3 : 2;
                                                }
                                            }
                                            result = new TakeoffResult(
                                                    peakAngle,
                                                    lowAngle,
                                                    highAngle,
                                                    receivers,
                                                    exactReceivers,
                                                    looseReceivers,
                                                    sectors.size(),
                                                    takeoffConfidence,
                                                    horizonAvailable,
                                                    atmosphereAvailable,
                                                    filteredScheduledSlots.size());
                                        }
                                    }
                                }
                            }
                        }

                        // The card keeps the model even when it is null; the card is then hidden
                        // and given the unavailable description.
                        takeoffCard.model = result;
                        if (result == null) {
                            takeoffCard.setVisibility(View.GONE);
                            takeoffCard.setContentDescription(takeoffCard.getResources().getString(R.string.takeoff_unavailable));
                        } else {
                            int confidenceCode = result.tier;
                            int medianAngle = result.angle;
                            int lowAngle = result.low;
                            int highAngle = result.high;
                            int receivers = result.receivers;
                            // Ten receivers is the line between the collecting and ready
                            // descriptions, the same cutoff as tier 1 above.
                            int recommendedTakeoffReceivers = 10;
                            takeoffCard.setVisibility(View.VISIBLE);
                            takeoffCard.primaryText = medianAngle + "°";
                            Resources res = takeoffCard.getResources();
                            Object[] rangeArgs = new Object[2];
                            rangeArgs[0] = lowAngle;
                            rangeArgs[1] = highAngle;
                            takeoffCard.secondaryText = res.getString(R.string.takeoff_range, rangeArgs);
                            // Tier 3 is labeled Med and tier 0 Low here; the other tiers take
                            // RadioUtil.priorityLabel.
                            takeoffCard.tertiaryText = takeoffCard.getResources().getString(R.string.takeoff_evidence,
                                    receivers, confidenceCode == 3 ? "Med" : confidenceCode == 0 ? "Low" : RadioUtil.priorityLabel(confidenceCode));
                            takeoffCard.statusText = takeoffCard.getResources().getString(R.string.takeoff_collecting_count,
                                    receivers, recommendedTakeoffReceivers);
                            takeoffCard.setContentDescription(result.receivers >= recommendedTakeoffReceivers
                                    ? takeoffCard.getResources().getString(R.string.takeoff_ready_description,
                                    takeoffCard.getResources().getQuantityString(R.plurals.takeoff_angle_degrees, medianAngle, medianAngle),
                                    takeoffCard.getResources().getQuantityString(R.plurals.takeoff_range_degrees, highAngle - lowAngle, lowAngle, highAngle),
                                    RadioUtil.priorityLabel(confidenceCode),
                                    takeoffCard.getResources().getQuantityString(R.plurals.takeoff_psk_reporter_receivers,
                                            receivers, receivers))
                                    : takeoffCard.getResources().getString(R.string.takeoff_collecting_description, receivers, recommendedTakeoffReceivers));
                        }
                        // The card's text fields were assigned directly, so invalidate asks the
                        // view to redraw with them.
                        takeoffCard.invalidate();

                        // Band and mode are fetched again for the weather card rather than reused
                        // from the summary card step.
                        Band displayBand = closure.spotsHost.getCurrentBand();
                        FtMode displayMode = closure.spotsHost.activity.getCurrentMode();
                        weatherCard.render(weatherResult, propState, filteredBoard,
                                effectiveGrid, displayBand, displayMode, quarter);
                        List boardItems = filteredBoard.items;
                        boolean satelliteActive = closure.theme.satelliteModeActive;
                        // The map gets the raw position capture, not effectiveGrid. It also gets
                        // the current state of the weather card's day-night, path and horizon
                        // checkboxes.
                        map.setData(boardItems, position, quarter,
                                staleVisual, weatherCard.dayNightCheck.isChecked(), weatherCard.pathCheck.isChecked(),
                                weatherCard.horizonCheck.isChecked(),
                                propState, observer);
                        return;
                    }
        }
    }

    /**
     * The parameters come in the order 1, 2, 6, 7, 3, 4, 5, 8, 9, 10, but each is stored in the
     * capture field of the same name.
     */
    public StationUpdateTask(Object capture1, Object capture2, Object capture6, Object capture7, Object capture3,
            Object capture4, Object capture5, Object capture8, Object capture9, Object capture10, int mode) {
        this.mode = mode;
        this.capture1 = capture1;
        this.capture2 = capture2;
        this.capture6 = capture6;
        this.capture7 = capture7;
        this.capture3 = capture3;
        this.capture4 = capture4;
        this.capture5 = capture5;
        this.capture8 = capture8;
        this.capture9 = capture9;
        this.capture10 = capture10;
    }
}
