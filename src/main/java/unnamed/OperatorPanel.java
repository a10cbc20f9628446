package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Operator panel support: view builders, QRZ lookup presentation, GPS timing
 * and the armed CQ transmission. Each constructor fills the shared slots for
 * one of these roles.
 */
public final class OperatorPanel implements OperatorService2 {
    /**
     * Role-dependent. The GPS role keeps its last status text here, the CQ transmit role an
     * AtomicLong count of dropped diagnostic lines, and updateLookupView reads it as the QSO row
     * block it keeps inside the container.
     */
    public Object message;
    /**
     * Role-dependent. In the GPS role it is the lock-timeout Runnable that startTracking posts on
     * the Handler and stopGpsUpdates removes. In the CQ transmit role it is the AtomicLong count
     * of queued diagnostic lines, and in the LoTW role the history-import generation. emitMessage
     * reads it as a Consumer<String>.
     */
    public Object callback;
    /**
     * The GPS role's current location listener, removed and nulled by stopGpsUpdates; the QRZ
     * role's retry button; the LoTW role's SettingsStore of kind 5.
     */
    public Object listener;
    /**
     * Final, so its role is fixed at construction: the RuntimeServiceHub the view builders use for
     * dp sizes, the GPS role's Handler, or the CQ role's radio session.
     */
    public final Object metrics;
    /**
     * The GPS role's ClockOwnerRef presenter, the LoTW role's upload manager read by scheduleTask,
     * or the guidance role's detail text view.
     */
    public Object state;
    /**
     * In the GPS role, the staged fix. onFreshLocation sets it outside an idle boundary, and
     * applyClockCorrection, stopTracking and startTracking clear it. In the QRZ role it is the
     * station text view.
     */
    public Object detail;
    /**
     * The GPS role's GnssState, whose flags are read and written under its own lock; the QRZ
     * role's status badge; the CQ role's LocalCacheStore that transmitCq waits on before audio
     * preparation.
     */
    public Object status;
    /**
     * Final: the Activity views are created on, the TxCoordinator in the CQ transmit role, or the
     * LoTW role's RadioOperatingController.
     */
    public final Object host;
    /**
     * Final: the ThemeColors for views, the LocationManager in the GPS role (the GPS methods check
     * it for null), or the RadioOperatingController in the CQ role.
     */
    public final Object provider;
    /**
     * The CQ role's CqTransmitBridge, the GPS role's activation-discovery listener (null while
     * none is registered), or the QRZ role's container layout.
     */
    public Object session;
    // Slots of the LoTW role: the dialog controller, the report-check generation and the
    // history-import coordinator.
    public Object gpsState;
    public Object statusText;
    public Object view;
    // The station detail dialog while it is open; its dismiss listener clears it.
    public Object dialog;
    // The station the detail dialog shows (the QRZ retry looks it up again), its overview
    // panel and its QRZ section, kept so later lookup results can update them in place.
    public String callsign;
    public Object overview;
    public Object qrzSection;
    /**
     * Set only by the no-argument constructor's role; -1 means no time has been recorded yet.
     */
    public long timestamp;
    /**
     * The CQ transmit role's parts under the names its tasks read them by, and the view role's
     * dimensions and theme. Each holds the same object as the generic slot its constructor fills
     * (session, host, provider, listener, state, metrics), and stays null in the other roles.
     */
    public Object txSession;
    public Object context;
    public Object controller;
    // The band-choice consumer beside txSession's stop-mode choice (ActionClickListener kind 12).
    public Object gpsListener;
    // The LoTW panel role's upload manager (also in state and controller), read by the QSO rows.
    public Object uploads;
    public Object txLock;
    public Object runtime;
    public Object dimens;
    public Object theme;
    // In the CQ transmit role (MainActivity.actionContext): the radio port keyed for CQ, set when the
    // runtime attaches, and the counts of PTT sequences started and finished on it.
    public Object port;
    public final AtomicLong startedCount = new AtomicLong();
    public final AtomicLong finishedCount = new AtomicLong();

    /**
     * The activity's own panel, built before any view exists; it only carries timestamp until the
     * runtime fills its slots. host is the activity, which the station-details dialog is shown on.
     */
    public OperatorPanel(Activity activity) {
        // metrics and provider are final and stay null here, so the view builders and the GPS
        // methods that read them can't be used on this instance.
        this.metrics = null;
        this.host = activity;
        this.provider = null;
    }

    /**
     * LoTW role: builds the report access, upload manager, sync coordinator and backup dialog.
     * Each part is placed under every slot name its readers use, so the report check, the QSO rows
     * and the tasks find the same objects.
     */
    public OperatorPanel(Activity activity,
                         ThemeColors theme,
                         SharedPreferences preferences,
                         RadioOperatingController operations,
                         LogbookRepository services,
                         PickerLauncher callbacks) {
        // Generation counters of the LoTW report check (statusText) and of the history import
        // (callback): a result is shown only while its generation is still the current one.
        statusText = new AtomicLong();
        callback = new AtomicLong();
        // Settings of kind 7 go to both the report access and the upload manager; kinds 5 and 6
        // open separate stores over the same preferences.
        final SettingsStore settings = new SettingsStore(preferences, 7);
        this.listener = new SettingsStore(preferences, 5, false);
        // One AppSupport of kind 18 is handed to both the report access and the upload manager.
        final AppSupport cache = new AppSupport(18);
        // The report access (its login store and the LoTW service), which the report check and
        // the login removal read as dimens.
        metrics = dimens = new ReceiveWindowHistory(settings, cache);
        // The same backup store is passed to the upload manager's local cache, the
        // RadioOperatingController and the QsoLogStore.
        final LotwBackupStore probe = new LotwBackupStore(activity, 0);
        final LotwUploadManager uploads =
                new LotwUploadManager(
                        new SettingsStore(preferences, 6),
                        new LocalCacheStore(18, probe),
                        OperatorDataDatabase.getInstance(activity),
                        new LotwUploader(),
                        new DrainWorkScheduler(activity, 1),
                        new LotwLogCallbacks(new AppSupport(activity, new NetworkGateway(4)), preferences, 1),
                        settings,
                        cache);
        // The upload manager sits in three slots: scheduleTask reads it as state, the QSO rows
        // read it as uploads, and controller holds it as well.
        this.state = uploads;
        this.uploads = uploads;
        this.controller = uploads;
        final Looper mainLooper = Looper.getMainLooper();
        // A main-looper Handler, so work the bridge posts through it runs on the UI thread.
        final Handler handler = new Handler(mainLooper);
        final OperatorDataDatabase database = OperatorDataDatabase.getInstance(activity);
        final RuntimeServiceHub hub = new RuntimeServiceHub(database, operations);
        // The bridge carries the services, the main-thread handler and this panel to the upload
        // coordinator.
        final RadioStartupHelper bridge = new RadioStartupHelper(services, handler, this);
        // The coordinator combines the upload manager, the service hub over the database and radio
        // operations, and the bridge; detail and view both hold it.
        final QsoSyncManager coordinator = new QsoSyncManager(uploads, hub, bridge);
        detail = coordinator;
        view = coordinator;
        // Each command and consumer carries this panel and a kind number.
        // LotwBackupDialogController receives them by position, so the argument order below
        // decides which of its slots gets which kind.
        final LotwCommand action8 = new LotwCommand(this, 8);
        final LotwCommand action0 = new LotwCommand(this, 0);
        final LotwCommand action1 = new LotwCommand(this, 1);
        final LotwActionConsumer toggle0 = new LotwActionConsumer(this, 0);
        final LotwCommand action2 = new LotwCommand(this, 2);
        // The history tasks of kinds 0 and 1 run against the coordinator rather than this panel.
        final LotwHistoryTask upload0 = new LotwHistoryTask(coordinator, 0);
        final LotwHistoryTask upload1 = new LotwHistoryTask(coordinator, 1);
        final LotwActionConsumer toggle1 = new LotwActionConsumer(this, 1);
        final LotwCommand action3 = new LotwCommand(this, 3);
        final LotwCommand action4 = new LotwCommand(this, 4);
        final LotwSetupViewFactory refresh = new LotwSetupViewFactory(this, 0);
        final LotwBackupDialogController panelView = new LotwBackupDialogController(activity, theme, callbacks, action8, action0, action1,
                toggle0, action2, upload0, upload1, toggle1, action3, action4, refresh);
        status = panelView;
        gpsState = panelView;
        final ContentResolver contentResolver = activity.getContentResolver();
        final ForwardingCallback forwarding = new ForwardingCallback(17, uploads);
        // host is final and is assigned only here in this constructor. The
        // RadioOperatingController gets the content resolver, the backup store, the services, the
        // dialog controller and a kind-17 forwarding callback into the upload manager.
        this.host = new RadioOperatingController(contentResolver, probe, services, panelView, forwarding);
        provider = new QsoLogStore(probe, services, panelView);
        // The report check and the login removal read the logbook services as txSession.
        session = txSession = services;
    }

    /** Appends one compact station-detail line, omitting only empty values. */
    public static void appendLine(final StringBuilder builder, final String value) {
        // Null counts as empty and values are trimmed; a newline is written only between lines.
        // Example: appending "  Ohio " to an empty builder gives "Ohio", and then "Grid EN80"
        // gives "Ohio", a newline and "Grid EN80".
        final String line = value == null ? "" : value.trim();
        if (line.isEmpty()) return;
        if (builder.length() > 0) builder.append('\n');
        builder.append(line);
    }

    /** Operator-facing QRZ detail text. */
    public static String describeStation(final QrzRecord record, final boolean cached) {
        // A null record yields an empty string, which updateLookupView replaces with its
        // no-information text.
        if (record == null) {
            return "";
        }
        // The string fields read below are called with isEmpty, so modified, qslManager, aliases,
        // expires, licenseClass, dxcc, county and nickname must be non-null; name may be null
        // unless a nickname is present.
        final String modified =
                record.modified;
        final String qslManager =
                record.qslManager;
        final boolean mailQsl = record.mqsl;
        final boolean eqsl = record.eqsl;
        final String aliases =
                record.aliases;
        final String expires =
                record.expires;
        final String classCode =
                record.licenseClass;
        final String dxcc = record.dxcc;
        final String county = record.county;
        final String name = record.name;
        final String nickname =
                record.nickname;
        final StringBuilder builder =
                new StringBuilder();
        // The name comes first, then the record summary, county, DXCC, license, aliases, QSL and
        // update lines; appendLine drops whichever of these is empty.
        appendLine(builder, name);
        // The nickname is added only when the name doesn't already contain it, compared in upper
        // case under Locale.US. For the name "Ann Lee", the nickname "ann" adds nothing and
        // "Annie" adds a Nickname line.
        if (!nickname.isEmpty() && !name.toUpperCase(Locale.US)
                .contains(nickname.toUpperCase(Locale.US))) {
            appendLine(builder, "Nickname: " + nickname);
        }
        appendLine(builder, record.summary());
        appendLine(builder, county.isEmpty() ? "" : "County: " + county);
        appendLine(builder, dxcc.isEmpty() ? "" : "DXCC: " + dxcc);
        // The expiry rides on the license line, so an expiry without a class code is not shown.
        // Class "E" with expires "X" gives "License class: E · expires X".
        appendLine(builder, classCode.isEmpty() ? ""
                : "License class: " + classCode
                        + (expires.isEmpty() ? "" : " · expires " + expires));
        appendLine(builder, aliases.isEmpty() ? "" : "Aliases: " + aliases);
        // QSL methods are joined with " · ". eQSL plus mail plus manager K gives "QSL: eQSL · Mail
        // QSL · Manager K", a manager alone gives "QSL: Manager K", and none of them drops the
        // line.
        final StringBuilder qsl =
                new StringBuilder();
        if (eqsl) qsl.append("eQSL");
        if (eqsl && mailQsl) qsl.append(" · ");
        if (mailQsl) qsl.append("Mail QSL");
        if (!qslManager.isEmpty()) {
            qsl.append(qsl.length() == 0 ? "" : " · ")
                    .append("Manager ")
                    .append(qslManager);
        }
        appendLine(builder, qsl.length() == 0 ? "" : "QSL: " + qsl);
        appendLine(builder, modified.isEmpty() ? ""
                : "QRZ record updated: " + modified);
        // updateLookupView passes cached=false only for the live status, so every other status
        // ends with the cached line.
        if (cached) appendLine(builder, "Cached QRZ information");
        return builder.toString();
    }

    /** False only while the current decode slot still matches the certified start and mode. */
    public boolean isSlotChanged(final OperatorId certifiedMode,
                                 final CacheKey3 certifiedStart) {
        // CQ transmit role: the current slot start comes from the activity's decode state, reached
        // through the transmit bridge held in session.
        final CacheKey3 currentStart =
                ((MainActivity) ((CqTransmitBridge) session).host.activity)
                        .runtime.decodeState.slotStart;
        // A null certified start counts as changed. With matching slot numbers, a null current
        // mode or the same mode object (compared by reference) counts as unchanged, and a
        // different mode counts as changed. Example: certified slot 7 with mode M against current
        // slot 7 with mode null returns false; current slot 8 returns true.
        if (certifiedStart != null && currentStart.slot == certifiedStart.slot) {
            final OperatorId currentMode = currentStart.key;
            if (currentMode == null || currentMode == certifiedMode) {
                return false;
            }
        }
        return true;
    }

    /** Theme-aware button construction with the standardized labeled-button sizing. */
    public Button createButton(final String label, final View.OnClickListener listener) {
        // Needs host as the Activity and metrics as the RuntimeServiceHub, as in the view role.
        // The 48dp minimum height and the 9dp top margin space out full-width buttons stacked in a
        // vertical layout.
        final Button button = new Button((Activity) host);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        final RuntimeServiceHub dimens = (RuntimeServiceHub) metrics;
        button.setMinHeight(dimens.dp(48));
        button.setOnClickListener(listener);
        final LinearLayout.LayoutParams parameters =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, dimens.dp(9), 0, 0);
        button.setLayoutParams(parameters);
        return button;
    }

    /** Moves the next corrected GPS clock onto the FTx scheduler. */
    public void applyClockCorrection(final Location location) {
        // GPS role: the presenter's clock service belongs to the MainActivity whose transmit
        // coordinator and offset controller are realigned below.
        final ClockOwnerRef presenter = (ClockOwnerRef) state;
        final MainActivity host = (MainActivity) presenter.service.activity;
        // A fix without a UTC time or an elapsed-realtime stamp is ignored, and any fix staged in
        // detail is left untouched.
        if (location != null && location.getTime() > 0L && location.getElapsedRealtimeNanos() > 0L) {
            final long nowNanos = ClockService.elapsedRealtimeNanos();
            final long fixTime = location.getTime();
            // Correction = fix age in ms (floored at 0) + fix UTC − current clock UTC, i.e. how
            // far the clock lags the fix carried forward to now. Example: a fix time of 1,000,000
            // taken 300 ms ago, with the clock reading 999,900, gives 300 + 1,000,000 − 999,900 =
            // 400 ms.
            final long correction =
                    Math.max(0L, (nowNanos - location.getElapsedRealtimeNanos()) / 1000000L)
                            + fixTime - presenter.service.currentUtcMillis();
            // Only a difference of at least 500 ms in either direction realigns transmissions. The
            // 400 ms example updates the clock without realigning.
            final boolean realign = Math.abs(correction) >= 500L;
            // Clearing the staged fix here keeps a later call from applying it a second time.
            detail = null;
            ((GnssState) status).markApplied();
            presenter.applyFix(location, "GPS lock", true, true);
            if (realign) {
                presenter.status("GPS corrected UTC by " + correction
                        + " ms. Future transmissions were realigned to the refreshed clock.");
                // The schedule reset runs under the coordinator's monitor, so it can't interleave
                // with code holding the same lock.
                host.txCoordinator.realign();
                final TxCoordinator coordinator = host.txCoordinator;
                synchronized (coordinator) {
                    coordinator.schedule.reset();
                }
            }
            // The logged source age is the same floored age that entered the correction.
            presenter.log("GPS clock correction applied between slots: correction=" + correction
                    + "ms sourceAge="
                    + Math.max(0L, (nowNanos - location.getElapsedRealtimeNanos()) / 1000000L) + "ms");
            ((ActivityBinding) host.controllers.ui).refreshControls();
            presenter.refresh();
            // The offset controller resyncs only after the controls and the presenter have been
            // refreshed with the corrected clock.
            if (realign) {
                host.txOffsetController.resync();
            }
        }
    }

    /**
     * The text and the stroke share one color over the theme's surface fill, with 8dp sides and
     * 4dp top and bottom padding.
     */
    public TextView createBadge(final int color,
                                final String text) {
        final TextView badge = createTextView(11, color, text, true);
        badge.setLetterSpacing(0.05f);
        badge.setGravity(Gravity.CENTER);
        final RuntimeServiceHub dimens = (RuntimeServiceHub) metrics;
        badge.setPadding(
                dimens.dp(8),
                dimens.dp(4),
                dimens.dp(8),
                dimens.dp(4));
        badge.setBackground(createRoundedBackground(
                color,
                ((ThemeColors) provider).surface));
        return badge;
    }

    /**
     * A vertical card with 12dp by 11dp padding. Its 6dp bottom margin separates cards stacked in
     * a list.
     */
    public LinearLayout createCard(final int stroke) {
        final LinearLayout card = new LinearLayout((Activity) host);
        card.setOrientation(LinearLayout.VERTICAL);
        final RuntimeServiceHub dimens = (RuntimeServiceHub) metrics;
        card.setPadding(
                dimens.dp(12),
                dimens.dp(11),
                dimens.dp(12),
                dimens.dp(11));
        card.setBackground(createRoundedBackground(
                stroke,
                ((ThemeColors) provider).cardBackground));
        final LinearLayout.LayoutParams parameters =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, 0, 0, dimens.dp(6));
        card.setLayoutParams(parameters);
        return card;
    }

    /**
     * A 1dp stroke and 9dp corner radius give badges, cards and headers the same rounded shape.
     */
    public GradientDrawable createRoundedBackground(final int stroke,
                                                    final int fill) {
        final GradientDrawable drawable =
                new GradientDrawable();
        drawable.setColor(fill);
        final RuntimeServiceHub dimens = (RuntimeServiceHub) metrics;
        drawable.setStroke(dimens.dp(1), stroke);
        drawable.setCornerRadius(
                dimens.dp(9));
        return drawable;
    }

    /** Stops GPS updates and ends the current GNSS session. */
    public void stopTracking() {
        // keepClock is read before stopGpsUpdates runs and is then passed to GnssState.finish.
        final ClockOwnerRef presenter = (ClockOwnerRef) state;
        final boolean keepClock = presenter.isEnabled();
        stopGpsUpdates();
        // Dropping the staged fix means a correction found during this session is not applied
        // later.
        detail = null;
        ((GnssState) status).finish(keepClock);
        presenter.refresh();
    }

    /** Runs the CQ transmit cleanup actions and refreshes the operating panels. */
    public void cleanupCqTx(
            final ReleaseToken clearedActivation) {
        ((TxCoordinator) ((RadioOperatingController) provider).first).cancelled = false;
        // Once the cancelled flag of the TxCoordinator, held by the operations controller as
        // first, is reset, cleanup actions of kinds 0 and then 1 go to postRadio in that order.
        // The status report and panel refresh follow on the calling thread.
        final CqTransmitBridge txSession = (CqTransmitBridge) session;
        ((MainActivityBridge) txSession.host.bridge)
                .postRadio(new CleanupAction(txSession, 0));
        ((MainActivityBridge) txSession.host.bridge)
                .postRadio(new CleanupAction(txSession, 1));
        // transmitCq calls this from its outer finally block, so it follows every path that got
        // past device setup, including re-arm returns and rethrown IOExceptions.
        txSession.reportStatus(
                clearedActivation,
                "CQ TX cleanup");
        ((MainActivityBridge) txSession.host.bridge)
                .refreshOperatingPanels();
    }

    /** Shows a GPS status message and ends tracking unless the GPS clock stays active. */
    public void reportStatus(final String text) {
        // Depends on the GPS role's GnssState and presenter.
        final GnssState stateStore =
                (GnssState) status;
        final ClockOwnerRef presenter =
                (ClockOwnerRef) state;
        // The text stays in message until startTracking or onFreshLocation resets it to empty.
        message = text;
        final boolean callerOwnsGnss;
        // active is read under the GnssState lock, the lock that startTracking and stopGpsUpdates
        // write it under. The read must come before stopGpsUpdates below, which clears it.
        synchronized (stateStore) {
            callerOwnsGnss = stateStore.active;
        }
        // The clock is kept only when this session started with an extrapolating clock and the
        // presenter still reports it enabled; otherwise stopTracking ends the session with the
        // presenter's current choice.
        final boolean gpsLocked = callerOwnsGnss
                && presenter.isEnabled();
        presenter.status(text);
        if (!gpsLocked) {
            stopTracking();
            return;
        }
        // Keeping the clock: updates and the timeout stop, and finish receives true regardless of
        // the presenter.
        stopGpsUpdates();
        stateStore.finish(true);
        presenter.refresh();
    }

    /** Builds one compact card used by both receive and transmit edit tabs. */
    public LinearLayout createSection(final String title, final List rows, final boolean compact) {
        // Uses the view role's slots.
        final RuntimeServiceHub m =
                (RuntimeServiceHub) metrics;
        final Activity a = (Activity) host;
        final ThemeColors t =
                (ThemeColors) provider;
        final int strokeColor = t.borderStrong;
        final int textColor = t.primaryText;
        final LinearLayout section = createCard(strokeColor);
        // The title is shown only when rows is null or empty; with rows present, the card holds
        // only the rows.
        if (rows == null || rows.isEmpty()) {
            section.addView(createTextView(
                    14,
                    t.secondaryText,
                    title,
                    false));
            return section;
        }
        for (int index = 0; index < rows.size(); index++) {
            // A 1dp divider with 5dp margins goes between rows; none goes before the first.
            if (index > 0) {
                final View divider =
                        new View(a);
                divider.setBackgroundColor(t.border);
                final LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                m.dp(1));
                params.setMargins(
                        0,
                        m.dp(5),
                        0,
                        m.dp(5));
                divider.setLayoutParams(params);
                section.addView(divider);
            }
            // Rows must hold Strings or null, and a null row shows as empty text.
            final String value = (String) rows.get(index);
            final LinearLayout row =
                    new LinearLayout(a);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(
                    m.dp(2),
                    m.dp(5),
                    m.dp(2),
                    m.dp(5));
            final String text = value == null ? "" : value;
            final int newline = text.indexOf('\n');
            // In compact mode a row is split at its first newline. A heading, a newline and then a
            // callsign show as a 13sp accent monospace heading over a 16sp monospace callsign, and
            // any later newline stays in the second line. Rows without a newline, and all rows in
            // non-compact mode, show as one 14sp line.
            if (compact && newline >= 0) {
                final TextView heading = createTextView(13,
                        t.accent,
                        text.substring(0, newline), true);
                heading.setTypeface(
                        Typeface.MONOSPACE,
                        Typeface.BOLD);
                row.addView(heading);
                final TextView callsign = createTextView(16,
                        textColor,
                        text.substring(newline + 1), true);
                callsign.setTypeface(
                        Typeface.MONOSPACE,
                        Typeface.BOLD);
                callsign.setPadding(0, m.dp(3), 0, 0);
                row.addView(callsign);
            } else {
                row.addView(createTextView(
                        14,
                        textColor,
                        text,
                        false));
            }
            section.addView(row);
        }
        return section;
    }

    /**
     * The subtitle is the large 20sp monospace line on top and the title the small 11sp caption
     * below it, the reverse of the parameter order.
     */
    public LinearLayout createHeader(final String title, final String subtitle) {
        final LinearLayout header =
                new LinearLayout((Activity) host);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        final RuntimeServiceHub dimens = (RuntimeServiceHub) metrics;
        header.setPadding(
                dimens.dp(8),
                dimens.dp(7),
                dimens.dp(8),
                dimens.dp(7));
        final ThemeColors theme = (ThemeColors) provider;
        header.setBackground(
                createRoundedBackground(
                        theme.borderStrong,
                        theme.surface));
        final TextView callsign = createTextView(20,
                theme.primaryText, subtitle, true);
        callsign.setTypeface(
                Typeface.MONOSPACE,
                Typeface.BOLD);
        header.addView(callsign);
        final TextView caption = createTextView(11,
                theme.secondaryText, title, true);
        caption.setLetterSpacing(0.06f);
        header.addView(caption);
        return header;
    }

    /**
     * LoTW role: state is the upload manager. The action is wrapped in a LiveStatusTask gated by
     * the active flag. A SyncTask with an empty table-name array and its own registered flag is
     * added as an observer on the manager's database tracker. The wrapped task then runs once at
     * once, and the returned ResourceReleaser of kind 2 holds the active flag and the
     * registration.
     */
    public ResourceReleaser scheduleTask(final Runnable action) {
        final AtomicBoolean active =
                new AtomicBoolean(true);
        final LiveStatusTask drainedTask =
                new LiveStatusTask(this,
                        active,
                        action,
                        0);
        final LotwUploadManager manager =
                (LotwUploadManager) state;
        final AtomicBoolean registered =
                new AtomicBoolean(true);
        final SyncTask task =
                new SyncTask(new String[0],
                        registered, drainedTask);
        manager.database.getTracker().addObserver(task);
        final ListenerRegistration registration = new ListenerRegistration(
                manager, registered, task,
                1);
        drainedTask.run();
        return new ResourceReleaser(2,
                active, registration);
    }

    /**
     * CQ transmit role. The steps run in order: configure the USB transmit device, wait until 2000
     * before the claimed slot start, and recheck the window and the offset. It then adds the clock
     * and PCM reports, plays the samples through captureReceiveAudio with the transmit, cancel,
     * capture and CAT tasks, and judges the playback. A window or offset change gives a re-arm
     * text Outcome. A stopped worker, missing signal, recorded failure or success give Outcomes
     * with first codes 4, 2, 5 and 1 respectively.
     */
    public Outcome transmitCq(final UsbDevice device,
                                   final AudioDeviceInfo outputDevice,
                                   final ModeSettings mode,
                                   final String encodedTransmission,
                                   final int audioFrequencyHz,
                                   final OperatorId certifiedMode,
                                   final long certifiedSlotStart,
                                   final ReleaseToken certifiedActivation,
                                   final AudioChunk cachedHandle,
                                   final short[] outputSamples,
                                   final RxSlotInfo slotClaim,
                                   final SlotWindow alignment,
                                   final AudioWriteTracker decodeSlot,
                                   final AtomicBoolean autoCqEnabled,
                                   final RfPowerAdjuster measuredPower,
                                   final long certifiedDeadlineMillis,
                                   final CacheKey3 certifiedStart) throws IOException, InterruptedException {
        // Collects every step's text; it becomes the success Outcome's text or the tail of the
        // abort text.
        final StringBuilder transmitResult =
                new StringBuilder();
        // The first recorded failure wins. The worker status, the route change and the worker's
        // result text each try to set it only while it is still null.
        final AtomicReference<String>
                transmitFailureMessage =
                new AtomicReference<>();
        // Handed to the transmit, capture and radio tasks; the finally block reads whatever worker
        // it holds then, which may be null.
        final AtomicReference<LookupWorker>
                worker =
                new AtomicReference<>();
        measuredPower.logStage(
                "configure-request",
                "");
        final TxAudioHost transmitHost = ((CqTransmitBridge) session).host;
        // This setup runs before the outer try, so an exception thrown here leaves the method
        // before cleanupCqTx.
        transmitResult.append(
                (String) ((MainActivity) transmitHost.activity).usbRuntime
                        .requestTransmitDevice(
                                device,
                                new MultiCallback(
                                        (ClockHost) transmitHost.activity.controllers.clockHost,
                                        device,
                                        measuredPower,
                                        4)));
        transmitResult.append("\n");
        measuredPower.logStage(
                "configured",
                "");

        final CqTransmitBridge txSession = (CqTransmitBridge) session;
        // host is the TxCoordinator in this role; its worker's running flag and status message
        // decide the stopped-worker paths below.
        final TxCoordinator coordinator = (TxCoordinator) host;
        try {
            // Waits on the cache store until 2000 before slotClaim.startTime, guarded by a kind-0
            // GuardedBooleanSupplier over the certified mode and start. A false result is handled
            // like a changed window: slot start 60,000 sets the wait bound at 58,000.
            final boolean preparationCompleted =
                    ((LocalCacheStore) status).waitWhile(
                            slotClaim.startTime
                                    - 2000L,
                            new GuardedBooleanSupplier(
                                    this,
                                    certifiedMode,
                                    certifiedStart,
                                    0));
            measuredPower.logStage(
                    "audio-prepare",
                    "");
            if (!preparationCompleted
                    || isSlotChanged(
                    certifiedMode,
                    certifiedStart)) {
                measuredPower.recordFailure(
                        2,
                        "selected transmit window"
                                + " changed before"
                                + " audio"
                                + " preparation");
                return Outcome.ofText(
                        "CQ re-armed for the"
                                + " selected"
                                + " transmit window.");
            }

            // audioFrequencyHz is the offset this waveform was built for. If the bridge's current
            // index differs, the method returns the waveform-updated text without playing
            // anything.
            if (audioFrequencyHz
                    != txSession.currentIndex()) {
                measuredPower.recordFailure(
                        2,
                        "selected offset changed"
                                + " before audio"
                                + " preparation");
                // The logged PTT margin is the alignment's pttMarginMs minus the bridge's current
                // time.
                measuredPower.logStage(
                        "rearm-before-audio",
                        "CQ TX rearm before audio"
                                + " preparation:"
                                + " slot="
                                + certifiedSlotStart
                                + " oldOffset="
                                + audioFrequencyHz
                                + " newOffset="
                                + txSession
                                .currentIndex()
                                + " pttMarginMs="
                                + (alignment
                                .pttMarginMs
                                - txSession
                                .currentTime()));
                return Outcome.ofText(
                        "CQ waveform updated for"
                                + " the selected"
                                + " offset.");
            }

            transmitResult.append(
                    txSession.host
                            .describeClock());
            transmitResult.append("\n");
            // cachedHandle.timestamp is reported as the generation duration in ms, and its clipped
            // flag as a cache hit.
            transmitResult.append(
                            "TX PCM generation:"
                                    + " duration=")
                    .append(cachedHandle.timestamp)
                    .append("ms cache=")
                    .append(cachedHandle.clipped
                            ? "hit"
                            : "miss")
                    .append(" samples=")
                    .append(outputSamples.length)
                    .append("\n");
            transmitResult.append(
                            txSession.host
                                    .buildPcmReport(
                                            mode,
                                            slotClaim))
                    .append("\n");

            try {
                // captureReceiveAudio returns an ExchangeBuilder: settings carries the
                // PlaybackResult, and session and cache carry two report texts appended next.
                final ExchangeBuilder outcome =
                        ((RadioOperatingController) provider).captureReceiveAudio(
                                outputDevice,
                                outputSamples,
                                alignment,
                                slotClaim,
                                new CqTransmitTask(
                                        this,
                                        device,
                                        certifiedActivation,
                                        alignment,
                                        mode.mode,
                                        encodedTransmission,
                                        audioFrequencyHz,
                                        certifiedMode,
                                        certifiedSlotStart,
                                        worker,
                                        certifiedDeadlineMillis,
                                        certifiedStart),
                                new ClearLogsTask(this,
                                        audioFrequencyHz,
                                        certifiedMode,
                                        certifiedStart),
                                new MultiCallback(this,
                                        worker,
                                        decodeSlot,
                                        1),
                                null,
                                new CachedValue(
                                        this,
                                        certifiedSlotStart),
                                new RadioTask(14,
                                        null,
                                        worker),
                                new UsbCatRxTask(
                                        this,
                                        device,
                                        mode,
                                        certifiedSlotStart,
                                        measuredPower),
                                measuredPower);
                final PlaybackResult captureResult = (PlaybackResult) outcome.settings;
                transmitResult.append((String) outcome.session);
                transmitResult.append("\n");
                transmitResult.append((String) outcome.cache);
                transmitResult.append("\n");

                // These checks apply only when no signal frame was played, in this order: window
                // change, offset change, stopped worker, then plain missing signal. Once any
                // signal went out, only the failure checks further down judge the frame.
                if (captureResult.signalFrames == 0
                        && isSlotChanged(certifiedMode,
                        certifiedStart)) {
                    measuredPower.recordFailure(
                            2,
                            "selected transmit window"
                                    + " changed before"
                                    + " PTT");
                    return Outcome.ofText(
                            "CQ re-armed for the"
                                    + " selected"
                                    + " transmit window.");
                }
                if (captureResult.signalFrames == 0
                        && audioFrequencyHz
                        != txSession.currentIndex()) {
                    measuredPower.recordFailure(
                            2,
                            "selected offset changed"
                                    + " before PTT");
                    measuredPower.logStage(
                            "frame-canceled",
                            "Armed CQ frame canceled"
                                    + " before PTT:"
                                    + " offset="
                                    + audioFrequencyHz
                                    + "Hz replacement="
                                    + txSession
                                    .currentIndex()
                                    + "Hz");
                    return Outcome.ofText(
                            "CQ re-armed at "
                                    + txSession
                                    .currentIndex()
                                    + " Hz.");
                }
                // The failure code comes from ErrorCodes for the worker's status message, which
                // also ends the Outcome text.
                if (captureResult.signalFrames == 0
                        && !coordinator.worker.running) {
                    measuredPower.recordFailure(
                            ErrorCodes.codeFor(coordinator.worker.statusMessage),
                            coordinator.worker.statusMessage);
                    return new Outcome(
                            4,
                            10,
                            "CQ canceled before signal:"
                                    + " "
                                    + coordinator.worker.statusMessage);
                }
                if (captureResult.signalFrames == 0) {
                    measuredPower.recordFailure(
                            6,
                            "no signal audio inside"
                                    + " certified window");
                    measuredPower.logStage(
                            "no-signal-audio",
                            "CQ TX produced no signal"
                                    + " audio inside its"
                                    + " certified window:"
                                    + " "
                                    + captureResult
                                    .summary());
                    return new Outcome(
                            2,
                            10,
                            "TX deferred:"
                                    + " decoder-certified"
                                    + " signal-start"
                                    + " deadline elapsed.");
                }

                // Only a frame that carried signal reaches this point; its encoded text and
                // playback summary are added to the report.
                transmitResult.append("TX: ")
                        .append(encodedTransmission)
                        .append("\n")
                        .append(captureResult.summary());
                transmitResult.append("\n");

                // A stopped worker turns its terminal status into the transmit failure.
                if (!coordinator.worker.running) {
                    // The 13-character "TX watchdog: " prefix is stripped because the finally
                    // block writes that prefix itself, so "TX watchdog: PTT timeout" becomes "PTT
                    // timeout". A null, empty or "running" status becomes the generic stopped
                    // text.
                    String normalizedFailure =
                            coordinator.worker.statusMessage;
                    if (normalizedFailure != null
                            && !normalizedFailure.isEmpty()
                            && !"running".equals(normalizedFailure)) {
                        if (normalizedFailure.startsWith("TX watchdog: ")) {
                            normalizedFailure = normalizedFailure.substring(13);
                        }
                    } else {
                        normalizedFailure = "CQ transmission stopped";
                    }
                    // compareAndSet(null, x) stores x only while the slot is empty. The loop ends
                    // once it succeeds or another value is present, so an earlier failure is never
                    // replaced.
                    while (
                            !transmitFailureMessage.compareAndSet(
                                    null,
                                    normalizedFailure)
                                    && transmitFailureMessage.get() == null)
                        continue;
                }
                // An unstable audio route counts as a failure even after signal was played.
                if (!captureResult.routeStable) {
                    final String routeFailure =
                            "TX audio route changed: "
                                    + captureResult.routeName;
                    while (
                            !transmitFailureMessage.compareAndSet(
                                    null,
                                    routeFailure)
                                    && transmitFailureMessage.get() == null)
                        continue;
                }
            } catch (final IOException exception) {
                // A ReceiveOverrun cause means the selected window superseded this waveform, and a
                // SuperseededFrame cause means the selected offset did; both return a re-arm text.
                // Any other IOException is rethrown after both finally blocks run.
                if (exception.getCause()
                        instanceof ReceiveOverrun) {
                    measuredPower.recordFailure(
                            2,
                            "selected transmit window"
                                    + " superseded armed"
                                    + " waveform");
                    return Outcome.ofText(
                            "CQ re-armed for the"
                                    + " selected"
                                    + " transmit window.");
                }
                if (!(exception.getCause()
                        instanceof SuperseededFrame)) {
                    throw exception;
                }
                measuredPower.recordFailure(
                        2,
                        "selected offset superseded"
                                + " armed waveform");
                measuredPower.logStage(
                        "frame-superseded",
                        "Armed CQ frame superseded"
                                + " before PTT: "
                                + exception.getCause()
                                .getMessage());
                return Outcome.ofText(
                        "CQ re-armed at "
                                + txSession
                                .currentIndex()
                                + " Hz.");
            } finally {
                // Runs on every exit from the playback block, the re-arm returns included. The
                // worker's output goes into the report, and its result text becomes the failure if
                // none was recorded yet.
                final LookupWorker completedWorker = worker.get();
                txSession.appendTo(
                        completedWorker,
                        transmitResult);
                if (completedWorker != null
                        && completedWorker.getResultText()
                        != null) {
                    final String workerFailure =
                            completedWorker.getResultText();
                    while (
                            !transmitFailureMessage.compareAndSet(
                                    null,
                                    workerFailure)
                                    && transmitFailureMessage.get() == null)
                        continue;
                }
                // The watchdog line is written only when the recorded failure is not the worker's
                // own result text.
                if (transmitFailureMessage.get() != null
                        && (completedWorker == null
                        || !transmitFailureMessage
                        .get()
                        .equals(completedWorker
                                .getResultText())))
                    transmitResult
                            .append("TX watchdog: ")
                            .append(transmitFailureMessage
                                    .get())
                            .append("\n");
            }
        } finally {
            cleanupCqTx(certifiedActivation);
        }
        // A failure recorded on any path turns the result into an abort whose text carries the
        // failure first and the full report after it.
        if (transmitFailureMessage.get() != null) {
            return new Outcome(
                    5,
                    10,
                    "TX aborted: "
                            + transmitFailureMessage
                            .get()
                            + "\n" + transmitResult);
        }

        // Only a transmission with no recorded failure re-enables auto CQ and starts the POTA
        // spot.
        autoCqEnabled.set(true);
        ((MainActivityBridge) txSession.host.bridge).startPotaSpot();
        return new Outcome(
                1,
                10,
                transmitResult.toString());
    }

    // As the CQ transmit context, this is the trace the CQ cycle's close guard (LocalCacheStore
    // kind 4) writes an unfinished transmit to: the CQ diagnostic queue.
    @Override
    public void traceObd(final String message) {
        traceCqDiagnostic(message);
    }

    // The CQ transmit context keeps no session registry; only the trace side is used.
    @Override
    public Object getRegistry() {
        throw new UnsupportedOperationException("The CQ transmit context has no session registry.");
    }

    /** Queues one CQ transmit diagnostic line; counts it as dropped when it can't be queued. */
    public void traceCqDiagnostic(final String diagnostic) {
        // CQ transmit role: message and callback hold the dropped and posted counters created by
        // that role's constructor.
        final AtomicLong dropped =
                (AtomicLong) message;
        final AtomicLong posted =
                (AtomicLong) callback;
        final CqTransmitBridge txSession = (CqTransmitBridge) session;
        String line;
        // A failure while building the line, which reads the bridge's time, counts as dropped, and
        // nothing is posted.
        try {
            line = "TX_CQ_DIAGNOSTIC|at="
                    + txSession.currentTime()
                    + "|" + diagnostic;
        } catch (final RuntimeException
                       | LinkageError exception) {
            dropped.incrementAndGet();
            return;
        }

        // posted is raised before queueing and lowered again when generalIo rejects the task or
        // throws, so a rejected line moves from posted to dropped. Example: of three lines with
        // one rejected, this method alone adds 2 to posted and 1 to dropped.
        posted.incrementAndGet();
        boolean accepted = false;
        try {
            final DispatchTask task =
                    new DispatchTask(8, this, line);
            accepted =
                    ((MainActivity) txSession.host.activity)
                            .generalIo
                            .tryRun(task, "qso-tx-trace-drain");
        } catch (final RuntimeException
                       | LinkageError exception) {
            // Not queued; counted as dropped below.
        }
        if (!accepted) {
            posted.decrementAndGet();
            dropped.incrementAndGet();
        }
    }

    /** True when location permission, GPS hardware and an enabled GPS provider are present. */
    public boolean isGpsAvailable() {
        // GPS role. A missing permission, missing GPS hardware or null manager returns false; a
        // provider query that throws is logged and also returns false.
        final ClockOwnerRef presenter = (ClockOwnerRef) state;
        final ClockController clock = presenter.service;
        if (clock.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                && clock.activity.getPackageManager()
                        .hasSystemFeature("android.hardware.location.gps")) {
            final LocationManager manager = (LocationManager) provider;
            if (manager != null) {
                try {
                    return manager.isProviderEnabled("gps");
                } catch (final RuntimeException | LinkageError exception) {
                    presenter.log("GPS provider state unavailable: "
                            + exception.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    /** Passes one operator message to the registered consumer. */
    public void emitMessage(final String text) {
        ((Consumer<String>) callback).accept(text);
    }

    /** Starts GPS time and location acquisition, keeping an active GPS clock when asked. */
    public void startTracking(final boolean keepClock) {
        // The clock keeps extrapolating only when the caller asks and the presenter reports it
        // enabled; this decides which GnssState flags survive below.
        final boolean extrapolating = keepClock && ((ClockOwnerRef) state).isEnabled();
        // Removing the old listener and timeout first means this method leaves at most one
        // registered tracking listener and one pending timeout.
        stopGpsUpdates();
        detail = null;
        message = "";
        final GnssState gnss = (GnssState) status;
        long startedAt;
        try {
            // The start time is elapsedRealtime in ms, with System.nanoTime() / 1,000,000 as the
            // fallback.
            startedAt = SystemClock.elapsedRealtime();
        } catch (final RuntimeException exception) {
            startedAt = System.nanoTime() / 1000000L;
        }
        // When not extrapolating, the locked, timeValid and refreshing flags reset, so a previous
        // lock doesn't carry into this session.
        synchronized (gnss) {
            gnss.tracking = true;
            gnss.active = extrapolating;
            gnss.awaitingFresh = false;
            gnss.startedAt = startedAt;
            if (!extrapolating) {
                gnss.locked = false;
                gnss.timeValid = false;
                gnss.refreshing = false;
            }
        }
        final ClockOwnerRef presenter = (ClockOwnerRef) state;
        // Without GPS hardware, reportStatus ends the attempt; it keeps the clock only if this
        // session started extrapolating.
        if (!presenter.service.activity.getPackageManager().hasSystemFeature("android.hardware.location.gps")) {
            reportStatus("This Android device does not report GPS/GNSS hardware.");
            return;
        }
        if (presenter.service.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            final LocationManager manager = (LocationManager) provider;
            if (manager == null) {
                reportStatus("GPS provider is disabled. Enable Location/GPS in Android settings.");
                return;
            }
            presenter.status(extrapolating
                    ? "Refreshing GPS time and location; the extrapolated GPS clock remains active."
                    : "Waiting for GPS lock. Time and grid remain read-only until GPS locks or times out.");
            presenter.refresh();
            try {
                // With the provider enabled, the last known fix is applied as provisional, and the
                // kind-0 listener is kept in listener so stopGpsUpdates can remove it. Updates are
                // then requested with no minimum time or distance, and the lock timeout in
                // callback is posted for 45 s on the metrics Handler.
                if (manager.isProviderEnabled("gps")) {
                    final Location lastKnown = manager.getLastKnownLocation("gps");
                    if (lastKnown != null) {
                        presenter.applyFix(lastKnown, "last known GPS (provisional)", false, false);
                    }
                    final GnssListener gnssListener = new GnssListener(this, 0);
                    listener = gnssListener;
                    manager.requestLocationUpdates("gps", 0L, 0.0F, gnssListener);
                    ((Handler) metrics).postDelayed((Runnable) callback, 45000L);
                    return;
                }
                reportStatus("GPS provider is disabled. Enable Location/GPS in Android settings.");
                return;
            } catch (final RuntimeException | LinkageError exception) {
                reportStatus("GPS could not be started: " + exception.getMessage());
                return;
            }
        }
        // Without permission, message holds the reason and the permission is requested. GnssState
        // stays flagged as tracking even though no listener is registered.
        message = "Location permission is required to acquire GNSS time.";
        try {
            presenter.requestPermission();
        } catch (final RuntimeException | LinkageError exception) {
            reportStatus("Location permission request failed: " + exception.getMessage());
            return;
        }
        presenter.status("Location permission is required for GPS grid.");
        presenter.refresh();
    }

    /**
     * A count is appended after two spaces, a middle dot and two spaces: the title "Spots" with 3
     * gives "Spots  ·  3". A null count leaves the title alone.
     */
    public TextView createSectionTitle(final Integer count, final String title) {
        final RuntimeServiceHub dimens = (RuntimeServiceHub) metrics;
        final String text = title.concat(count == null ? "" : "  ·  " + count);
        final TextView view = createTextView(13, ((ThemeColors) provider).secondaryText, text, true);
        view.setLetterSpacing(0.08f);
        view.setPadding(dimens.dp(2), dimens.dp(13), dimens.dp(2), dimens.dp(5));
        return view;
    }

    /** Applies a fresh GPS fix now at an idle slot boundary, or stages it for the next one. */
    public void onFreshLocation(final Location location) {
        message = "";
        // Location's copy constructor detaches the applied or staged fix from the caller's object.
        final Location fix = new Location(location);
        final GnssState gnss = (GnssState) status;
        synchronized (gnss) {
            gnss.awaitingFresh = false;
        }
        ((ClockOwnerRef) state).applyFix(fix, "fresh GPS location", false, false);
        final ClockController clock = ((ClockOwnerRef) state).service;
        final MainActivity host = (MainActivity) clock.activity;
        final FtMode mode = ((ActivityBinding) host.controllers.ui).currentMode();
        final boolean txLocked = host.txOffsetController.isTxLocked();
        // A fix is applied at once only at an idle slot boundary where transmit is not locked.
        // Otherwise it is staged in detail, and applyClockCorrection applies and clears it later.
        // This way the clock never jumps in the middle of a slot. The network time correction
        // asks AlignmentWindow the same question.
        if (AlignmentWindow.allows(clock.currentTimeMillis(), mode.slotMillis, !txLocked)) {
            applyClockCorrection(fix);
            return;
        }
        detail = fix;
        ((ClockOwnerRef) state).status(
                "Fresh GPS clock acquired; correction will be applied at the next idle FTx slot boundary.");
        final ClockOwnerRef presenter = (ClockOwnerRef) state;
        final long fixTime = fix.getTime();
        // The staged fix is logged with its UTC time, the transmit lock and the mode that held it
        // back.
        presenter.log("GPS clock correction staged: fixUtc=" + LogbookView.formatUtc(fixTime)
                + " txLocked=" + txLocked
                + " mode=" + mode.name());
        ((ClockOwnerRef) state).refresh();
    }

    /** Starts live GNSS updates while an activation is being chosen. */
    public void startActivationTracking() {
        // Registers only when at least one activation watcher is counted and no live listener is
        // already held in session, so repeated calls don't add listeners.
        final GnssState gnss = (GnssState) status;
        final boolean watching;
        synchronized (gnss) {
            watching = gnss.activationWatchers > 0;
        }
        if (watching && (GnssListener) session == null) {
            final ClockOwnerRef presenter = (ClockOwnerRef) state;
            if (!isGpsAvailable()) {
                presenter.status("Live GNSS location is unavailable while choosing an activation.");
                return;
            }
            try {
                final GnssListener liveListener = new GnssListener(this, 1);
                session = liveListener;
                ((LocationManager) provider).requestLocationUpdates("gps", 0L, 0.0F, liveListener);
                presenter.log("Live GNSS location started for activation discovery");
            } catch (final RuntimeException | LinkageError exception) {
                // On failure, stopActivationTracking clears session so a later call can try again.
                stopActivationTracking();
                presenter.status("Live GNSS location could not start while choosing an activation.");
                presenter.log("Live activation GNSS start failed: " + exception.getMessage());
            }
        }
    }

    /**
     * Ends live GNSS for activation discovery when the provider goes away. The watchers stay
     * counted, so startActivationTracking can register again once the provider returns.
     */
    public void stopLiveGnss() {
        stopActivationTracking();
        ((ClockOwnerRef) state).status("Live GNSS location stopped: the GPS provider is disabled.");
    }

    /**
     * The title takes the remaining width (zero width, weight 1), and the badge, drawn in the
     * stroke color, sits to its right. The body follows 7dp lower in secondary text.
     */
    public LinearLayout createStatusCard(final int stroke, final String title, final String badge,
                                         final String text) {
        final LinearLayout card = createCard(stroke);
        final LinearLayout headerRow = new LinearLayout((Activity) host);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        final ThemeColors theme = (ThemeColors) provider;
        headerRow.addView(createTextView(15, theme.primaryText, title, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        headerRow.addView(createBadge(stroke, badge));
        card.addView(headerRow);
        final TextView body = createTextView(14, theme.secondaryText, text, false);
        body.setPadding(0, ((RuntimeServiceHub) metrics).dp(7), 0, 0);
        card.addView(body);
        return card;
    }

    /**
     * session is cleared even when there is no LocationManager or removal throws, which lets
     * startActivationTracking register again.
     */
    public void stopActivationTracking() {
        final LocationManager manager = (LocationManager) provider;
        if (manager != null) {
            final GnssListener liveListener = (GnssListener) session;
            if (liveListener != null) {
                try {
                    manager.removeUpdates(liveListener);
                } catch (final RuntimeException | LinkageError exception) {
                    ((ClockOwnerRef) state).log("Live activation GNSS stop failed: " + exception.getMessage());
                }
            }
        }
        session = null;
    }

    /**
     * Cancels the pending lock timeout, unregisters the tracking listener, and clears tracking and
     * active under the GnssState lock. The locked and timeValid flags and the times are left as
     * they are.
     */
    public void stopGpsUpdates() {
        ((Handler) metrics).removeCallbacks((Runnable) callback);
        final LocationManager manager = (LocationManager) provider;
        if (manager != null) {
            final GnssListener gnssListener = (GnssListener) listener;
            if (gnssListener != null) {
                try {
                    manager.removeUpdates(gnssListener);
                } catch (final RuntimeException | LinkageError exception) {
                    // Updates are already gone or the provider is unavailable.
                }
            }
        }
        listener = null;
        final GnssState gnss = (GnssState) status;
        synchronized (gnss) {
            gnss.tracking = false;
            gnss.active = false;
        }
    }

    /**
     * Reads only host as the Activity; a null text shows as empty, and line spacing is 1.08 times
     * normal.
     */
    public TextView createTextView(final int size, final int color, final String text, final boolean bold) {
        final TextView view = new TextView((Activity) host);
        view.setText(text == null ? "" : text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(0.0F, 1.08F);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /** Updates the QRZ lookup badge, station text and retry button. */
    public void updateLookupView(final QrzRecord record, final int lookupStatus, final String failure) {
        // QRZ role: status is the badge, detail the station text and listener the retry button;
        // nothing is updated until all three are set.
        final ThemeColors theme = (ThemeColors) provider;
        if ((TextView) status == null || (TextView) detail == null || (Button) listener == null) return;
        final int color;
        final String text;
        final String statusText;
        final boolean showRetry;
        // Status 0 is treated as 6 before Helpers.ordinalOf maps it to a case. Ordinals 0 to 4
        // show the setup, offline, cached, looking-up and live texts; any other ordinal is a
        // failure, and only that case shows the retry button.
        switch (Helpers.ordinalOf(lookupStatus == 0 ? 6 : lookupStatus)) {
            case 0:
                color = theme.warning;
                text = record == null
                        ? "Validate QRZ Callbook credentials from QRZ"
                        + " Integration."
                        : describeStation(record, true)
                        + "\n\nValidate credentials to refresh this cached record.";
                statusText = "SETUP REQUIRED";
                showRetry = false;
                break;
            case 1:
                color = theme.warning;
                text = record == null
                        ? "No cached QRZ information. Connect to the Internet to look up this station."
                        : describeStation(record, true)
                        + "\n\nOffline · cached information retained.";
                statusText = "OFFLINE";
                showRetry = false;
                break;
            case 2:
                color = theme.accent;
                // A null record gives empty text here, which is replaced below by the
                // no-information line.
                text = describeStation(record, true);
                statusText = "CACHED";
                showRetry = false;
                break;
            case 3:
                color = theme.accent;
                text = record == null
                        ? "Retrieving QRZ Callbook information…"
                        : describeStation(record, true)
                        + "\n\nRefreshing from QRZ…";
                statusText = "LOOKING UP";
                showRetry = false;
                break;
            case 4:
                color = theme.green;
                // Only this case passes cached=false, so the live text carries no cached line.
                text = describeStation(record, false);
                statusText = "LIVE";
                showRetry = false;
                break;
            default:
                color = theme.danger;
                // A failure with no record and no message leaves empty text, shown as the
                // no-information line. With a record, the cached details come first and the
                // trimmed failure follows.
                text = record == null
                        ? (failure == null ? "" : failure.trim())
                        : describeStation(record, true)
                        + "\n\nRefresh failed: "
                        + (failure == null ? "" : failure.trim());
                statusText = "LOOKUP FAILED";
                showRetry = true;
                break;
        }
        ((TextView) status).setText(statusText);
        ((TextView) status).setTextColor(color);
        ((TextView) status).setBackground(createRoundedBackground(color, theme.surface));
        ((TextView) detail).setText(text.isEmpty()
                ? "QRZ returned no displayable information." : text);
        ((Button) listener).setVisibility(showRetry ? View.VISIBLE : View.GONE);
        // With a record shown, keep the row block as the container's second child.
        if (record != null && (LinearLayout) session != null) {
            final LinearLayout rows = (LinearLayout) message;
            if (rows != null) {
                final LinearLayout container = (LinearLayout) session;
                // The block moves only when it already belongs to this container at an index other
                // than 1.
                if (rows.getParent() == container && container.indexOfChild(rows) != 1) {
                    container.removeView(rows);
                    container.addView(rows, 1);
                }
            }
        }
    }

    /**
     * Guidance role: host is the outer horizontal layout, and metrics and state are the title and
     * detail views. listener and session hold the two actions, while message and callback start at
     * StopMode.NONE and IssueKind.NONE.
     */
    public OperatorPanel(Activity activity, ThemeColors theme, ActionHandler primaryAction,
                         ActionHandler secondaryAction) {
        this.message = StopMode.NONE;
        callback = IssueKind.NONE;
        this.provider = activity;
        final LinearLayout layout = new LinearLayout(activity);
        host = layout;
        this.detail = theme;
        this.listener = primaryAction;
        this.session = secondaryAction;
        layout.setTag("operating-guidance");
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(theme.cardBackground);
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The padding is 6dp converted to pixels and rounded, and the vertical padding is half of
        // it. Density 2.625 gives 15.75 → 16 px at the sides and 8 px at the top and bottom.
        final int padding = Math.round(activity.getResources().getDisplayMetrics().density * 6.0F);
        final int halfPadding = padding / 2;
        content.setPadding(padding, halfPadding, padding, halfPadding);
        final TextView title = new TextView(activity);
        metrics = title;
        title.setTextSize(14.0F);
        title.setTag("operating-guidance-title");
        final TextView guidanceDetail = new TextView(activity);
        state = guidanceDetail;
        guidanceDetail.setTextSize(12.0F);
        guidanceDetail.setTag("operating-guidance-detail");
        guidanceDetail.setTextColor(theme.secondaryText);
        content.addView(title);
        content.addView(guidanceDetail);
        // Zero width with weight 1 lets the text column fill the row.
        layout.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
    }

    /**
     * Summary role: title goes in provider and summary in metrics, and the seven lists go in
     * state, status, detail, listener, session, message and callback in parameter order. None of
     * the lists may be null, since size() is called on each.
     */
    public OperatorPanel(ServiceRegistry services, String title, String summary, List station,
                         List workedStation, List workedQso, List dxHere, List dxEverywhere, List readiness,
                         List config) {
        this.host = services;
        this.provider = title;
        this.metrics = summary;
        final ArrayList stationCopy = new ArrayList<>(station.size());
        final Iterator stationIterator = station.iterator();
        while (stationIterator.hasNext()) {
            Helpers.addNext(stationIterator, stationCopy);
        }
        // Each copy is built by stepping its iterator through Helpers.addNext into a new list and
        // is wrapped by Collections.unmodifiableList, so nothing can change it through this field.
        state = Collections.unmodifiableList(stationCopy);
        final ArrayList workedStationCopy = new ArrayList<>(workedStation.size());
        final Iterator workedStationIterator = workedStation.iterator();
        while (workedStationIterator.hasNext()) {
            Helpers.addNext(workedStationIterator, workedStationCopy);
        }
        status = Collections.unmodifiableList(workedStationCopy);
        final ArrayList workedQsoCopy = new ArrayList<>(workedQso.size());
        final Iterator workedQsoIterator = workedQso.iterator();
        while (workedQsoIterator.hasNext()) {
            Helpers.addNext(workedQsoIterator, workedQsoCopy);
        }
        detail = Collections.unmodifiableList(workedQsoCopy);
        final ArrayList dxHereCopy = new ArrayList<>(dxHere.size());
        final Iterator dxHereIterator = dxHere.iterator();
        while (dxHereIterator.hasNext()) {
            Helpers.addNext(dxHereIterator, dxHereCopy);
        }
        listener = Collections.unmodifiableList(dxHereCopy);
        final ArrayList dxEverywhereCopy = new ArrayList<>(dxEverywhere.size());
        final Iterator dxEverywhereIterator = dxEverywhere.iterator();
        while (dxEverywhereIterator.hasNext()) {
            Helpers.addNext(dxEverywhereIterator, dxEverywhereCopy);
        }
        session = Collections.unmodifiableList(dxEverywhereCopy);
        final ArrayList readinessCopy = new ArrayList<>(readiness.size());
        final Iterator readinessIterator = readiness.iterator();
        while (readinessIterator.hasNext()) {
            Helpers.addNext(readinessIterator, readinessCopy);
        }
        message = Collections.unmodifiableList(readinessCopy);
        final ArrayList configCopy = new ArrayList<>(config.size());
        final Iterator configIterator = config.iterator();
        while (configIterator.hasNext()) {
            Helpers.addNext(configIterator, configCopy);
        }
        callback = Collections.unmodifiableList(configCopy);
    }

    public OperatorPanel(RadioSession radioSession, RuntimeServiceHub dimens, SpotStore spots,
                         UiScheduler scheduler, Section primarySection,
                         Section secondarySection, Section tertiarySection, FilterBar filters,
                         Consumer<String> messages, Consumer<String> errors, WorkScheduler work) {
        // Spot list role: the three sections sit in provider, status and detail, the filters in
        // message, and the two consumers in callback and listener. emitMessage delivers to the
        // messages consumer.
        this.metrics = radioSession;
        this.state = dimens;
        this.host = spots;
        this.provider = primarySection;
        this.status = secondarySection;
        this.detail = tertiarySection;
        this.message = filters;
        this.callback = messages;
        this.listener = errors;
        this.session = work;
    }

    public OperatorPanel(SettingsStore preferences, LocationManager locationManager, Handler handler,
                         ClockOwnerRef presenter) {
        // GPS role: -1 marks no fix and no start time yet.
        final GnssState gnss = new GnssState();
        gnss.lastFixAt = -1L;
        gnss.startedAt = -1L;
        status = gnss;
        // The location listeners reach the GNSS state through gpsState.
        gpsState = gnss;
        message = "";
        // callback is the lock timeout that startTracking posts for 45 s and stopGpsUpdates
        // removes.
        callback = new DispatchRunnable4(28, this);
        this.host = preferences;
        this.provider = locationManager;
        this.metrics = handler;
        this.state = presenter;
        // The lock timeout (DispatchRunnable4 kind 28) reaches the presenter as controller.
        this.controller = presenter;
    }

    /**
     * The retune handler's panel (ThrottleHandler): the mode-change guard (theme's filter) that
     * may hold operations back, the USB host that names the radio's device, the radio session and
     * the USB hub a retune is checked against and runs through, the background queue (gpsState)
     * it is handed to, and where its messages go.
     */
    public OperatorPanel(DecodeMatcher guard, UsbHost usb, RadioSession session, RuntimeServiceHub hub,
                         DecodeMatcher queue, Consumer<String> messages) {
        // callback holds the messages consumer, so emitMessage on this panel delivers retune
        // messages.
        this.metrics = session;
        this.host = usb;
        this.provider = hub;
        this.theme = guard;
        this.context = usb;
        this.dimens = session;
        this.controller = hub;
        this.gpsState = queue;
        this.callback = messages;
    }

    /**
     * host, provider and metrics are exactly what createTextView, createCard,
     * createRoundedBackground and the other view builders read.
     */
    public OperatorPanel(Activity activity, ThemeColors theme, RuntimeServiceHub dimens) {
        callback = "";
        this.host = activity;
        this.provider = theme;
        this.metrics = dimens;
        this.theme = theme;
        this.dimens = dimens;
    }

    public OperatorPanel(TxCoordinator coordinator,
                         RadioOperatingController operations,
                         RadioSession radioSession,
                         RuntimeServiceHub dimens,
                         LocalCacheStore cacheStore,
                         app.belleto.app.Encoder encoder,
                         SessionAdapter sessionAdapter,
                         CqTransmitBridge txSession) {
        // The two counters used by traceCqDiagnostic: dropped lines in message and posted lines in
        // callback.
        message = new AtomicLong();
        callback = new AtomicLong();
        this.host = coordinator;
        this.provider = operations;
        this.metrics = radioSession;
        this.state = dimens;
        this.status = cacheStore;
        this.detail = encoder;
        this.listener = sessionAdapter;
        this.session = txSession;
        this.txSession = txSession;
        this.context = coordinator;
        this.controller = operations;
        this.txLock = sessionAdapter;
        this.runtime = dimens;
        this.dimens = dimens;
    }
}
