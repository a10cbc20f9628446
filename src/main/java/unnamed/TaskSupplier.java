/*
 * Groups many unrelated deferred lookups behind one Supplier: each marker from 0 to 11 names one
 * job, and any other value reads the stored GPS fix. Most branches return one call on the payload,
 * such as loading the location, callsign, activation, spot session, config or decode policy.
 * Others build text: a newline-delimited JSON dump of a bounded log queue, or one status line per
 * task executor. Marker 6 builds the whole ClubLog settings panel and returns its root layout.
 */
package unnamed;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * get() branches on typeMarker and casts payload to the type that branch expects. A mismatched
 * pair throws ClassCastException.
 */
public final class TaskSupplier implements Supplier<Object> {
    public final int typeMarker;
    public final Object payload;

    public TaskSupplier(int typeMarker, Object payload) {
        this.typeMarker = typeMarker;
        this.payload = payload;
    }

    @Override
    public Object get() {
        var localTypeData = payload;
        var typeMarker = this.typeMarker;
        switch (typeMarker) {
            case 0: {
                var appSupport = (AppSupport) localTypeData;
                // Markers 0, 1, 3, 7, 9, 10 and 11 each return one call on the payload without
                // change.
                return appSupport.loadLocation();
            }
            case 1: {
                var settingsStore = (SettingsStore) localTypeData;
                return settingsStore.getCallsign();
            }
            case 2: {
                var boundedQueue = (BoundedQueue) localTypeData;
                List<?> records;
                long limit;
                // Copy the retained records and the dropped count under the queue's lock.
                synchronized (boundedQueue) {
                    // A null record makes requireNonNull throw while the lock is held, before any
                    // text is built.
                    ArrayDeque<?> logRecords = (ArrayDeque<?>) boundedQueue.logRecords;
                    ArrayList<Object> copy = new ArrayList<>(logRecords.size());
                    for (Object record : logRecords) {
                        Objects.requireNonNull(record);
                        copy.add(record);
                    }
                    // The formatting below works on this snapshot, so it runs outside the lock.
                    records = Collections.unmodifiableList(copy);
                    limit = boundedQueue.limit;
                }
                // The output is one header object followed by one object per record, each ending
                // in a newline. With two records and a limit of 5, the header reads
                // {"schema":1,"type":"header","retained":2,"dropped":5}; the value held in limit
                // is reported under dropped.
                StringBuilder retainedLog = new StringBuilder("{\"schema\":1,\"type\":\"header\",\"retained\":");
                retainedLog.append(records.size()).append(",\"dropped\":").append(limit).append("}\n");
                for (var record : records) {
                    var item = (LogRecord) record;
                    // Numeric fields are appended raw; only kind and text go through escapeJson,
                    // because they are the only strings here.
                    retainedLog.append("{\"schema\":1,\"sequence\":").append(item.sequence);
                    retainedLog.append(",\"utcMillis\":").append(item.utcMillis);
                    retainedLog.append(",\"elapsedMillis\":").append(item.elapsedMillis);
                    retainedLog.append(",\"kind\":\"").append(BoundedQueue.escapeJson(item.kind));
                    retainedLog.append("\",\"text\":\"").append(BoundedQueue.escapeJson(item.text));
                    retainedLog.append("\"}\n");
                }
                return retainedLog.toString();
            }
            case 3: {
                var activityBinding = (ActivityBinding) localTypeData;
                // The activation in effect: the binding's own, else the store's current one.
                return activityBinding.currentActivation();
            }
            case 4: {
                var registry = (TaskExecutorRegistry) localTypeData;
                var builder = new StringBuilder();
                // Produces one line per TaskType in declaration order, joined by newlines with
                // none at the end. The counters are read one at a time, so a line is not an atomic
                // snapshot.
                for (var taskType : TaskType.values()) {
                    // Each type's stats come from the registry's primary EnumMap, keyed by that
                    // type.
                    var stats = (TaskExecutorStats) ((EnumMap) registry.primary).get(taskType);
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }
                    AtomicLong runsFinished = stats.runsFinished;
                    ThreadPoolExecutor executor = stats.executor;
                    long finished = runsFinished.get();
                    long averageRun = 0L;
                    // The average stays 0 until a run finishes, which avoids division by zero.
                    // Otherwise it is integer division in milliseconds: 9,000,000 ns over 3 runs gives 3.
                    if (finished != 0L) {
                        averageRun = stats.totalRunNanos.get() / finished / 1_000_000L;
                    }
                    var label = taskType.label;
                    // Each line gives the active and queued counts from the executor, then
                    // submitted, completed, failed, rejected, canceled, runs-finished and the
                    // average run in ms.
                    builder.append("Task executor ").append(label).append(": active=").append(executor.getActiveCount()).append(" queued=").append(executor.getQueue().size()).append(" submitted=").append(stats.submitted.get()).append(" completed=").append(stats.completed.get()).append(" failed=").append(stats.failed.get()).append(" rejected=").append(stats.rejected.get()).append(" canceled=").append(stats.canceled.get()).append(" runs-finished=").append(finished).append(" average-run=").append(averageRun).append("ms");
                }
                return builder.toString();
            }
            case 5: {
                var host = ((MainPanelController) localTypeData).host;
                var session = host.getQsoRecord();
                // With no current QSO record, the key falls back to NORMAL mode and a null
                // program.
                var slot = session == null ? AppSupport.activityCqKey(null, MessageMode.NORMAL) : AppSupport.activityCqKey(session.program, session.mode);
                return slot;
            }
            case 6: {
                Object[] formatArgs = new Object[1];
                var composer = (RadioOperatingController) localTypeData;
                ClubLogPanel panel = (ClubLogPanel) composer.second;
                // The panel is reset first; pendingKey then holds an object that is new for this
                // build.
                panel.reset();
                Object token = new Object();
                panel.pendingKey = token;
                var service = panel.styler;
                // This first layout is the frame returned at the end.
                LinearLayout frame = service.buildLayout();
                Context context = panel.context;
                var headline = new TextView(context);
                headline.setText(R.string.clublog_explanation);
                ThemeColors theme = panel.theme;
                headline.setTextColor(theme.primaryText);
                frame.addView(headline);
                // Both fields are shown and also registered in inputFields; the second argument is
                // true only for the password field.
                EditText email = panel.newEditText(R.string.clublog_email_hint, false);
                email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                frame.addView(email);
                ArrayList inputFields = panel.inputFields;
                inputFields.add(email);
                EditText password = panel.newEditText(R.string.clublog_password_hint, true);
                frame.addView(password);
                inputFields.add(password);
                var summary = new TextView(context);
                formatArgs[0] = panel.clubLog.currentCallsign();
                // The station line formats the current ClubLog callsign into the clublog_station
                // string.
                summary.setText(context.getString(R.string.clublog_station, formatArgs));
                summary.setTextColor(theme.primaryText);
                frame.addView(summary);
                panel.statusView = new TextView(context);
                // statusView is tagged "logging-service-summary", so it can be looked up by that
                // tag.
                panel.statusView.setTag("logging-service-summary");
                panel.statusView.setTextColor(theme.primaryText);
                frame.addView(panel.statusView);
                panel.blockedView = new TextView(context);
                panel.blockedView.setTextColor(theme.primaryText);
                frame.addView(panel.blockedView);
                // Runs once statusView and blockedView exist.
                panel.refreshStatus();
                Button check = panel.addButton(R.string.clublog_check, frame);
                View verify = check;
                // Check and save share one listener class, told apart by mode 0 and 1, and each
                // listener gets both fields and its own button.
                verify.setOnClickListener(new ClubLogClickListener(panel, email, password, check, 0));
                Button save = panel.addButton(R.string.clublog_save, frame);
                save.setOnClickListener(new ClubLogClickListener(panel, email, password, save, 1));
                View retry = panel.addButton(R.string.clublog_retry, frame);
                // ButtonClickListener modes 0 to 4 are used for retry, start import, stop import,
                // stop and forget.
                retry.setOnClickListener(new ButtonClickListener(panel, 0));
                // Unlike the addButton buttons, the two history buttons get view ids and are
                // styled through the service's secondary Theme.
                var importHistory = new Button(context);
                importHistory.setId(R.id.clublog_history_import);
                importHistory.setText(R.string.clublog_history_import);
                ((Theme) service.secondary).styleButton(importHistory, false);
                frame.addView(importHistory);
                importHistory.setOnClickListener(new ButtonClickListener(panel, 1));
                var stopHistory = new Button(context);
                stopHistory.setId(R.id.clublog_history_stop);
                stopHistory.setText(R.string.log_history_import_stop);
                ((Theme) service.secondary).styleButton(stopHistory, false);
                frame.addView(stopHistory);
                stopHistory.setOnClickListener(new ButtonClickListener(panel, 2));
                panel.lastView = new TextView(context);
                panel.lastView.setId(R.id.clublog_history_status);
                panel.lastView.setTextColor(theme.primaryText);
                frame.addView(panel.lastView);
                panel.historyView = new TextView(context);
                panel.historyView.setTextColor(theme.primaryText);
                frame.addView(panel.historyView);
                View stop = panel.addButton(R.string.clublog_stop, frame);
                stop.setOnClickListener(new ButtonClickListener(panel, 3));
                View forget = panel.addButton(R.string.clublog_forget, frame);
                forget.setOnClickListener(new ButtonClickListener(panel, 4));
                var delivery = service.buildLayout();
                // The views made above are now grouped into sections: delivery, setup and history.
                SectionTabsLayout.addViewsFullWidth(delivery, panel.statusView, panel.blockedView, retry, stop);
                var setup = service.buildLayout();
                SectionTabsLayout.addViewsFullWidth(setup, headline, summary, email, password, verify, save, forget);
                var history = service.buildLayout();
                SectionTabsLayout.addViewsFullWidth(history, panel.lastView, importHistory, stopHistory, panel.historyView);
                // Sections are added in the order delivery, setup, history.
                var tabs = new SectionTabsLayout(context, theme);
                tabs.addSection(R.string.workspace_service_delivery, delivery);
                tabs.addSection(R.string.workspace_service_setup, setup);
                tabs.addSection(R.string.workspace_service_history, history);
                // The frame is emptied only after the views are grouped, and then holds only the
                // tab layout, at full width and wrapping its height.
                frame.removeAllViews();
                frame.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The blocked and history text are refreshed after the tabs are in place.
                panel.refreshBlocked();
                panel.refreshHistory();
                panel = (ClubLogPanel) composer.second;
                // The importer's status is shown in lastView when that view exists; a status
                // containing "import complete" refreshes the history a second time.
                var status = (String) ((HistoryImporter) composer.third).status;
                var view = panel.lastView;
                if (view != null) {
                    view.setText(status);
                }
                var needle = "import complete";
                var success = status.contains(needle);
                if (success) {
                    panel.refreshHistory();
                }
                // Callers receive the frame built at the start, which now holds only the tabs.
                return frame;
            }
            case 7: {
                var host = (MainActivityBridge) localTypeData;
                return host.spotSession();
            }
            case 8: {
                var settingsStore = (SettingsStore) localTypeData;
                // The stored USB device key, or an empty string when it was never saved.
                return settingsStore.preferences.getString("usb_device_key", "");
            }
            case 9: {
                var receiveWindowHistory = (ReceiveWindowHistory) localTypeData;
                return receiveWindowHistory.currentLocation();
            }
            case 10: {
                var configSource = (ConfigSource) localTypeData;
                return configSource.read();
            }
            case 11: {
                var serviceHub = (RuntimeServiceHub) localTypeData;
                return serviceHub.loadDecodePolicy();
            }
            default: {
                var bridge = ((ActivityBinding) localTypeData).activity;
                var fix = bridge.clockHolder.clock.clockPrefs.getGpsLocation();
                // Without a stored fix the result is null; otherwise only the latitude and
                // longitude are kept.
                return fix == null ? null : new GeoPoint(fix.latitude, fix.longitude);
            }
        }
    }
}
