package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The logbook screen and the small views that share its builders. Several forms share this class;
 * the fields are untyped and each constructor fills those of its form, which readers cast back:
 * the status strip of the operating screen (one text view per field), the workspace card of the
 * operating screen, and the QRZ callbook credentials form (its fields are made when the form is
 * built). host is always the Activity and theme the colours.
 */
public final class LogbookView {
    public final int kind;
    public final Object host;
    public final Object context;
    public final ThemeColors theme;

    public Object helper;
    public Object presenter;
    public Object root;
    public Object buttonPool;
    public Object summary;
    public Object owner;
    public Object buttons;
    public Object controller;
    public Object gridLabel;
    public Object statusLabel;
    public Object pendingRefresh;
    public Object buttonKeys;
    public Object header;
    public Object chips;
    public Object filters;
    public Object refresh;
    public Object secondary;
    public Object workspace;
    /** The activity the view was built for (host and context hold it too). */
    public final Activity activity;
    // The manual QSO form role: the form snapshot to restore, the source of the live form state
    // (a FormSnapshotSource) and the tasks (ScopedTasks) the form runs its lookups on.
    public Object form;
    public Object formState;
    public Object tasks;
    /** The logbook screen's map (QrzLogbookPanel's holder form), which the action row's Map opens. */
    public QrzLogbookPanel map;

    /** The status strip: mode, band, frequency, TX window, offset, radio state, meter, activity, grid and UTC. */
    public LogbookView(Activity activity, ThemeColors theme, TextView modeText, TextView bandText, TextView frequencyText,
            TextView windowText, TextView offsetText, TextView radioText, TextView meterText, TextView activityText,
            TextView gridText, TextView utcText, RadioPanelController radioPanel) {
        this.kind = 0;
        this.host = activity;
        this.context = activity;
        this.activity = activity;
        this.theme = theme;
        this.helper = modeText;
        this.presenter = bandText;
        this.root = frequencyText;
        this.buttonPool = windowText;
        this.summary = offsetText;
        this.owner = radioText;
        this.buttons = meterText;
        this.controller = activityText;
        this.gridLabel = gridText;
        this.statusLabel = utcText;
        this.refresh = radioPanel;
    }

    /**
     * The workspace card: a header line and a row of chips, some of them filters. The three host
     * actions are kept for the chips bound later.
     */
    public LogbookView(Activity activity, ThemeColors theme, HostCallback onChip, HostTask onFilter, HostCallback onClear) {
        this.kind = 1;
        this.host = activity;
        this.context = activity;
        this.activity = activity;
        this.theme = theme;
        this.helper = onChip;
        this.presenter = onFilter;
        this.owner = onClear;
        LinearLayout card = newColumn();
        this.root = card;
        TextView title = createTextView("");
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        this.header = title;
        this.chips = new ViewCollector(4);
        this.filters = new HashSet();
        this.refresh = new RefreshState();
    }

    /** The QRZ callbook credentials form: repository, QRZ panel and the services holder. */
    public LogbookView(Activity activity, ThemeColors theme, LogbookRepository repository, QrzPanel panel, DensityHolder services) {
        this.kind = 2;
        this.host = activity;
        this.context = activity;
        this.activity = activity;
        this.theme = theme;
        this.owner = repository;
        this.presenter = panel;
        this.helper = services;
        this.controller = new AppSupport(activity, theme);
    }

    /**
     * The logbook screen: the activity binding that reads, edits and exports the log, the runtime
     * hub that lists the entries the Manage dialog exports and clears, and the support holder of
     * the last logged QSO id (its secondary, an AdifMode). The screen's views and its dialog
     * scope (summary) are made by buildLogbook.
     */
    public LogbookView(Activity activity, ThemeColors theme, ActivityBinding presenter, RuntimeServiceHub services,
            AppSupport lastLogged) {
        this.kind = 3;
        this.host = activity;
        this.context = activity;
        this.activity = activity;
        this.theme = theme;
        this.presenter = presenter;
        this.owner = services;
        this.helper = lastLogged;
        // The manual QSO form's scope is read before the form first opens (a restore asks whether
        // a form task is active), so it starts as the screen's first dialog scope.
        this.tasks = dialogScope();
    }

    /** The text of a field, trimmed; an empty field gives "". */
    public static String textOf(EditText field) {
        return field == null ? "" : String.valueOf(field.getText()).trim();
    }

    /** A service status, or "Local only" where the service reports nothing. */
    public static String orLocalOnly(String status) {
        return status == null || status.trim().isEmpty() ? "Local only" : status;
    }

    /** Epoch milliseconds as a UTC date and time, for example "2024-05-01 13:05:00Z". */
    public static String formatUtc(long epochMillis) {
        return DateUtils.format(DateUtils.dateFormatter, epochMillis) + " "
                + DateUtils.format(DateUtils.colonTimeFormatter, epochMillis) + "Z";
    }

    /**
     * Reads a date (YYYY-MM-DD) and a time (HH:MM, HH:MM:SS, HHMM or HHMMSS) typed as UTC. Text
     * that does not parse throws IllegalArgumentException naming the field.
     */
    public static long parseUtcMillis(String date, String time) {
        LocalDate day;
        try {
            day = LocalDate.parse(date == null ? "" : date.trim(), DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Enter the UTC date as YYYY-MM-DD.");
        }
        String text = time == null ? "" : time.trim();
        // HHMM and HHMMSS are read as HH:MM and HH:MM:SS.
        if (text.matches("\\d{4}|\\d{6}")) {
            text = text.length() == 4 ? text.substring(0, 2) + ":" + text.substring(2)
                    : text.substring(0, 2) + ":" + text.substring(2, 4) + ":" + text.substring(4);
        }
        LocalTime clock;
        try {
            clock = LocalTime.parse(text, DateTimeFormatter.ISO_LOCAL_TIME);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Enter the UTC time as HH:MM.");
        }
        return LocalDateTime.of(day, clock).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** Sets both start and both end fields to the same UTC instant. */
    public static void fillUtcFields(EditText startDate, EditText startTime, EditText endDate, EditText endTime, long now) {
        String date = DateUtils.format(DateUtils.dateFormatter, now);
        String time = DateUtils.format(DateUtils.colonTimeFormatter, now);
        startDate.setText(date);
        startTime.setText(time);
        endDate.setText(date);
        endTime.setText(time);
    }

    /**
     * The other station's references typed into the per-program fields, in field order and then in
     * the order typed. Blank fields are skipped. A field whose text its program rejects throws
     * CodedArgumentException code 1, one with more references than the program allows code 2;
     * the detail is the program's name.
     */
    public static ArrayList collectIntegrationRecords(LinkedHashMap fields) {
        ArrayList references = new ArrayList();
        int order = 0;
        for (Object item : fields.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            ActivityMode program = (ActivityMode) entry.getKey();
            String text = textOf((EditText) entry.getValue());
            if (text.isEmpty()) {
                continue;
            }
            if (!program.validator.matchesAll(text)) {
                throw new CodedArgumentException(1, program.displayName);
            }
            List codes = CommandMatcher.splitList(text);
            if (codes.size() > program.maxReferences) {
                throw new CodedArgumentException(2, program.displayName);
            }
            for (Object code : codes) {
                references.add(new QsoActivityReference(2, program.programId, ((String) code).toUpperCase(Locale.US), "", "", order));
                order++;
            }
        }
        return references;
    }

    /** True when the upper-cased query is part of the QSO's callsign, grid, band, mode or references. */
    public static boolean matchesQuery(QsoRecord2 qso, String query) {
        String[] values = {qso.callsign, qso.gridSquare, qso.resolvedBandName(), qso.adifModeName(),
                qso.myActivityReference, qso.theirPotaPark, qso.theirSotaSummit, qso.stationCallsign,
                qso.contactState, qso.contactCountry};
        for (String value : values) {
            if (value != null && value.toUpperCase(Locale.US).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the QSOs made during activations by their activation session into groups, which is
     * cleared first, newest activation first; QSOs outside an activation stay out. Returns the
     * groups whose name, program, notes or callsigns contain the query (all for a blank query).
     */
    public static ArrayList groupQsos(ArrayList qsos, ArrayList groups, String query) {
        LinkedHashMap bySession = new LinkedHashMap();
        for (Object item : qsos) {
            QsoRecord2 qso = (QsoRecord2) item;
            if (qso == null || !qso.hasProgram() || qso.activitySessionId.isEmpty()) {
                continue;
            }
            ActivationGroup group = (ActivationGroup) bySession.get(qso.activitySessionId);
            if (group == null) {
                group = new ActivationGroup(qso.activitySessionId, qso.primaryProgram, qso.myActivityReference);
                bySession.put(qso.activitySessionId, group);
            }
            group.addEntry(qso);
        }
        groups.clear();
        groups.addAll(bySession.values());
        groups.sort((a, b) -> Long.compare(((ActivationGroup) b).lastTime, ((ActivationGroup) a).lastTime));
        String needle = query == null ? "" : query.trim().toUpperCase(Locale.US);
        ArrayList matching = new ArrayList();
        for (Object item : groups) {
            ActivationGroup group = (ActivationGroup) item;
            if (needle.isEmpty() || group.name.toUpperCase(Locale.US).contains(needle)
                    || group.label.toUpperCase(Locale.US).contains(needle)
                    || group.notes.toUpperCase(Locale.US).contains(needle)
                    || containsCall(group, needle)) {
                matching.add(group);
            }
        }
        return matching;
    }

    private static boolean containsCall(ActivationGroup group, String needle) {
        for (Object call : group.calls) {
            if (call != null && ((String) call).toUpperCase(Locale.US).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /** Mode names offered by the manual QSO mode picker; Other is typed, not picked. */
    public List modeLabels() {
        ArrayList labels = new ArrayList();
        for (RadioMode mode : RadioMode.values()) {
            if (mode != RadioMode.OTHER) {
                labels.add(mode.label);
            }
        }
        return labels;
    }

    /** The logbook's count line, for example "12 QSOs shown · 2 activations shown". */
    public String summaryText(int qsoCount, int activationCount) {
        Activity activity = (Activity) host;
        return activity.getResources().getQuantityString(R.plurals.logbook_qsos_shown, qsoCount, qsoCount) + " \u00b7 "
                + activity.getResources().getQuantityString(R.plurals.logbook_activations_shown, activationCount, activationCount);
    }

    public TextView createTextView(String text) {
        TextView view = new TextView((Activity) host);
        view.setText(text);
        view.setTextColor(theme.primaryText);
        view.setTextSize(15);
        return view;
    }

    /** A centred line shown in place of an empty list. */
    public TextView createHeading(String text) {
        TextView view = createTextView(text);
        view.setTextColor(theme.secondaryText);
        view.setGravity(Gravity.CENTER);
        int pad = DisplayUtils.dp((Activity) host, 16);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public TextView createBodyText(int color, String text) {
        TextView view = createTextView(text);
        view.setTextColor(color);
        view.setTextSize(14);
        return view;
    }

    public TextView bodyText(String text) {
        return createBodyText(theme.primaryText, text);
    }

    /** The bold, accent-coloured title over a group of actions. */
    public TextView sectionHeader(String text) {
        TextView view = createTextView(text);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(theme.accent);
        view.setTextSize(13);
        view.setPadding(0, DisplayUtils.dp((Activity) host, 12), 0, DisplayUtils.dp((Activity) host, 4));
        return view;
    }

    public LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout((Activity) host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout newRow() {
        LinearLayout layout = new LinearLayout((Activity) host);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** Role 1 is the main action (filled), 3 a destructive one (danger colour), any other a secondary one (outlined). */
    public void styleActionButton(Button button, int role) {
        Activity activity = (Activity) host;
        int fill = role == 1 ? theme.accent : theme.surfaceAlt;
        int stroke = role == 1 ? theme.accent : role == 3 ? theme.danger : theme.border;
        int text = role == 1 ? theme.onAccent : role == 3 ? theme.danger : theme.primaryText;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DisplayUtils.dp(activity, 8));
        background.setColor(fill);
        background.setStroke(DisplayUtils.dp(activity, 1), stroke);
        button.setBackground(background);
        button.setAllCaps(false);
        // The disabled state is listed first, as the empty state set matches every state.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{theme.secondaryText, text}));
        button.setMinHeight(DisplayUtils.dp(activity, 40));
        // As wide as its label, so the page's row of four actions fits a phone's width unwrapped.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(DisplayUtils.dp(activity, 8));
        button.setLayoutParams(params);
    }

    /** Tabs and filter buttons: the selected one is filled with the accent colour. */
    public void setButtonSelected(Button button, boolean selected) {
        Activity activity = (Activity) host;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DisplayUtils.dp(activity, 16));
        background.setColor(selected ? theme.accent : theme.surface);
        background.setStroke(DisplayUtils.dp(activity, 1), selected ? theme.accent : theme.border);
        button.setBackground(background);
        button.setAllCaps(false);
        button.setTextColor(selected ? theme.onAccent : theme.primaryText);
        button.setSelected(selected);
    }

    /** A chip of the workspace card; the tag identifies it to the click handlers. */
    public Button chip(String tag) {
        Activity activity = (Activity) host;
        Button button = new Button(activity);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setTextSize(13);
        setButtonSelected(button, ((HashSet) filters).contains(tag));
        return button;
    }

    /** Binds the follow-up list: its entries as chips, and the filter chips when showFilter is set. */
    public void bind(ItemList followUp, boolean showFilter) {
        ViewCollector views = (ViewCollector) chips;
        views.views.clear();
        List entries = followUp.entries;
        TextView title = (TextView) header;
        title.setText(((Activity) host).getString(R.string.workspace_candidates) + " (" + entries.size() + ")");
        views.add(title);
        if (showFilter) {
            HashSet shown = (HashSet) filters;
            for (String tag : new String[]{"waiting", "candidates"}) {
                Button filter = chip(tag);
                filter.setText(tag);
                // A filter chip toggles its tag in the filter set.
                filter.setOnClickListener(clicked -> {
                    if (!shown.remove(tag)) {
                        shown.add(tag);
                    }
                    setButtonSelected((Button) clicked, shown.contains(tag));
                });
                views.add(filter);
            }
        }
        for (Object entry : entries) {
            Button button = chip("follow:" + entry);
            button.setText(String.valueOf(entry));
            button.setOnClickListener(new HuntRankClickListener(this, 0));
            views.add(button);
        }
        finish();
    }

    /** Puts the chips collected for this render into the card, in order. */
    public void finish() {
        ((ViewCollector) chips).applyTo((LinearLayout) root);
    }

    /**
     * Builds the logbook screen: the summary line, the QSOs and Activations tabs, the search
     * field, the filter row (All, Normal, the current session, each program), the count, the list
     * and the action row. The QSO snapshot is read off the UI thread and the list is redrawn from
     * it on the UI thread; logOpen makes that first redraw log its timing as an open. The build's
     * dialogs go through a new ScopedTasks (summary), which invalidate and the next build replace.
     */
    public View buildLogbook(boolean logOpen) {
        Activity activity = (Activity) host;
        ActivityBinding binding = (ActivityBinding) presenter;
        ScopedTasks dialogs = new ScopedTasks(activity, new ConsumerAdapter2(binding, 0));
        summary = dialogs;
        LinearLayout screen = newColumn();
        int pad = DisplayUtils.dp(activity, 12);
        screen.setPadding(pad, pad, pad, pad);
        screen.setBackgroundColor(theme.windowBackground);
        TextView summaryView = createBodyText(theme.secondaryText, "");
        screen.addView(summaryView);

        // The one-element arrays are shared with the updater, the loader and the click handlers,
        // which read them on each run.
        int[] tab = {0};
        String[] filter = {""};
        int[] groupCount = {0};
        boolean[] perfRequested = {logOpen};
        long[] perfTimings = {0L};
        Runnable[] redraw = new Runnable[1];
        Runnable[] reload = new Runnable[1];
        ArrayList qsos = new ArrayList<>();
        ArrayList visibleQsos = new ArrayList<>();
        ArrayList visibleActivations = new ArrayList<>();
        ArrayList activationGroups = new ArrayList<>();

        LinearLayout tabs = newRow();
        Button qsoTab = new Button(activity);
        qsoTab.setText("QSOs");
        qsoTab.setTag("logbook-tab-qsos");
        // Kind 6 sets the tab to 0 (QSOs) and redraws.
        qsoTab.setOnClickListener(new ActionClickListener6(6, tab, redraw));
        tabs.addView(qsoTab);
        Button activationsTab = new Button(activity);
        activationsTab.setText("Activations");
        activationsTab.setTag("logbook-tab-activations");
        activationsTab.setOnClickListener(clicked -> {
            tab[0] = 1;
            redraw[0].run();
        });
        tabs.addView(activationsTab);
        screen.addView(tabs);

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Search call, grid, reference or notes");
        search.setTag("logbook-search");
        search.setTextColor(theme.primaryText);
        search.setHintTextColor(theme.secondaryText);
        // Kind 2 redraws on every edit.
        search.addTextChangedListener(new TextWatcherAdapter(2, redraw));
        screen.addView(search);

        HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = newRow();
        filterScroll.addView(filterRow);
        Button reset = new Button(activity);
        reset.setText("Reset");
        reset.setTag("logbook-filter-reset");
        // Reset clears the filter and the search text; the cleared text redraws.
        reset.setOnClickListener(clicked -> {
            filter[0] = "";
            search.setText("");
            redraw[0].run();
        });
        filterRow.addView(reset);
        Button all = filterButton(filterRow, "All", "", filter, redraw);
        Activation current = binding.currentActivation();
        // Only an activation with its own session gets a button; its QSOs carry its name as their
        // session id.
        Activation session = current != null && current.isValid() && current.hasSession() ? current : null;
        Button sessionButton = session == null ? null
                : filterButton(filterRow, session.label(), "SESSION:" + session.name, filter, redraw);
        Button normal = filterButton(filterRow, "Normal", "NORMAL", filter, redraw);
        LinkedHashMap programButtons = new LinkedHashMap<>();
        for (ProgramId program : new ProgramId[]{ProgramId.POTA, ProgramId.SOTA, ProgramId.WWFF, ProgramId.WWBOTA,
                ProgramId.CANPARKS}) {
            programButtons.put(program, filterButton(filterRow, program.label, program.id, filter, redraw));
        }
        screen.addView(filterScroll);

        TextView countView = createBodyText(theme.secondaryText, "");
        screen.addView(countView);
        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setTag("logbook-list");
        // A deleted or edited row reloads the snapshot, so the list shows the stored log.
        list.setAdapter(new ActivationListAdapter(this, tab, visibleQsos, visibleActivations, reload, reload));
        screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout actionRow = newRow();
        actionRow.setPadding(0, DisplayUtils.dp(activity, 8), 0, 0);
        screen.addView(actionRow);

        LogbookViewUpdater updater = new LogbookViewUpdater(this, summaryView, qsos, groupCount, search, tab,
                filterScroll, qsoTab, activationsTab, reset, all, filter, sessionButton, session, normal,
                programButtons, visibleQsos, countView, visibleActivations, activationGroups, list, actionRow,
                reload, perfRequested, perfTimings);
        // A redraw that arrives after this build was replaced or closed leaves the views alone.
        redraw[0] = () -> {
            if (summary == dialogs && !dialogs.isClosed()) {
                updater.run();
            }
        };
        Runnable[] loaded = {() -> activity.runOnUiThread(redraw[0])};
        TaskRunnable loader = new TaskRunnable(this, qsos, groupCount, activationGroups, perfTimings, loaded);
        reload[0] = () -> {
            ScopedTasks background = binding.activity.scopedTasks;
            // With no background runner (or one that refuses) the in-memory copy is read here.
            if (background == null || !background.submit(loader, "logbook-snapshot")) {
                loader.run();
            }
        };
        root = screen;
        // reload() runs the loader of the latest build.
        refresh = reload[0];
        // The first redraw comes with the snapshot, so an open logs its timing with it.
        reload[0].run();
        return screen;
    }

    /**
     * Reads the logbook screen's QSO snapshot again and redraws it (after an import, say). Before
     * the screen is built there is nothing to reload; after it is disposed the redraw is dropped.
     */
    public void reload() {
        if (kind == 3 && refresh instanceof Runnable) {
            ((Runnable) refresh).run();
        }
    }

    /** A filter button that selects value (an empty value is All) and redraws. */
    public Button filterButton(LinearLayout row, String label, String value, String[] filter, Runnable[] redraw) {
        Button button = new Button((Activity) host);
        button.setText(label);
        button.setTag("logbook-filter:" + value);
        button.setAllCaps(false);
        button.setOnClickListener(clicked -> {
            filter[0] = value;
            redraw[0].run();
        });
        row.addView(button);
        return button;
    }

    /**
     * Opens the editor of a logged QSO, its fields filled from the record: callsign, UTC start and
     * end, frequency, mode (picked from a list), grid, reports, the contact's state, country,
     * DXCC and county, the other station's references per program, and the optional UTC time the
     * contact was made. Save checks the fields (QsoBuilder) and queues the edit through
     * SwitchedCallback.editQso; a saved edit hands the stored contact to onSaved and closes the
     * dialog. onClosed runs once the dialog is gone.
     */
    public void showQsoEditor(QsoRecord2 record, Consumer onSaved, Runnable onClosed) {
        showQsoEditor(record, onSaved, onClosed, false);
    }

    /**
     * The QSO editor; adding makes it the manual QSO form, whose Save adds the contact as a new
     * QSO (saveNewQso) instead of queueing an edit of a stored one.
     */
    private void showQsoEditor(QsoRecord2 record, Consumer onSaved, Runnable onClosed, boolean adding) {
        Activity activity = (Activity) host;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout form = newColumn();
        int pad = DisplayUtils.dp(activity, 16);
        form.setPadding(pad, DisplayUtils.dp(activity, 8), pad, 0);
        scroll.addView(form);
        EditText callsign = editorField(form, "Callsign", record.callsign);
        EditText startDate = editorField(form, "Start date (UTC)", DateUtils.format(DateUtils.dateFormatter, record.startMillis));
        EditText startTime = editorField(form, "Start time (UTC)", DateUtils.format(DateUtils.colonTimeFormatter, record.startMillis));
        EditText endDate = editorField(form, "End date (UTC)", DateUtils.format(DateUtils.dateFormatter, record.endMillis));
        EditText endTime = editorField(form, "End time (UTC)", DateUtils.format(DateUtils.colonTimeFormatter, record.endMillis));
        EditText frequency = editorField(form, "Frequency (MHz)",
                record.frequencyHz > 0L ? String.format(Locale.US, "%.6f", record.frequencyHz / 1e6) : "");
        EditText mode = editorField(form, ((Activity) host).getString(R.string.logbook_field_mode), record.adifModeName());
        // The mode is picked from the list (kind 4), not typed.
        mode.setFocusable(false);
        mode.setOnClickListener(new ActionClickListener6(4, this, mode));
        EditText grid = editorField(form, "Grid", record.gridSquare);
        EditText sent = editorField(form, "RST sent", record.rstSent);
        EditText received = editorField(form, "RST received", record.rstReceived);
        EditText state = editorField(form, "State", record.contactState);
        EditText country = editorField(form, "Country", record.contactCountry);
        EditText dxcc = editorField(form, "DXCC", record.contactDxcc);
        EditText county = editorField(form, "County", record.contactCounty);
        // A field the user edits keeps its text when the callsign changes; an untouched one
        // belonged to the old call and is dropped. The watchers come after the fields are filled,
        // so only the user's edits set the flags (filling stays false).
        boolean[] filling = {false};
        boolean[] stateEdited = {false};
        boolean[] countryEdited = {false};
        boolean[] dxccEdited = {false};
        boolean[] countyEdited = {false};
        state.addTextChangedListener(new TextChangeWatcher(filling, stateEdited, 0));
        country.addTextChangedListener(new TextChangeWatcher(filling, countryEdited, 1));
        dxcc.addTextChangedListener(new TextChangeWatcher(filling, dxccEdited, 2));
        county.addTextChangedListener(new TextChangeWatcher(filling, countyEdited, 3));
        // The other station's references, one field per program, filled in their stored order.
        LinkedHashMap references = new LinkedHashMap<>();
        for (ActivityMode program : ActivationPrograms.PROGRAMS) {
            StringBuilder typed = new StringBuilder();
            for (QsoActivityReference reference : record.theirActivityReferences) {
                if (program.programId.equals(reference.program)) {
                    typed.append(typed.length() == 0 ? "" : ", ").append(reference.reference);
                }
            }
            references.put(program, editorField(form, program.displayName + " reference", typed.toString()));
        }
        form.addView(sectionHeader(activity.getString(R.string.logbook_contact_established_utc)));
        boolean timed = record.timeSource == 2;
        EditText contactDate = editorField(form, activity.getString(R.string.logbook_contact_date_hint),
                timed ? DateUtils.format(DateUtils.dateFormatter, record.contactEstablishedMillis) : "");
        EditText contactTime = editorField(form, activity.getString(R.string.logbook_contact_time_hint),
                timed ? DateUtils.format(DateUtils.colonTimeFormatter, record.contactEstablishedMillis) : "");
        TextView help = createBodyText(theme.secondaryText, activity.getString(R.string.logbook_contact_established_help));
        form.addView(help);
        // A logged QSO's history ("What happened", ClickHandler mode 1), which its dialog shares; a
        // history that arrives after the editor closed is dropped.
        boolean[] editorOpen = {true};
        if (!adding) {
            Button history = new Button(activity);
            history.setText(R.string.logbook_what_happened);
            history.setTag("qso-history");
            history.setOnClickListener(new ClickHandler(this, history, record, editorOpen));
            form.addView(history);
        }

        QsoBuilder builder = new QsoBuilder(this, new LogbookRepository(contactDate, contactTime, null), record, callsign,
                startDate, startTime, endDate, endTime, frequency, mode, grid, sent, received, state, country, dxcc, county,
                references, stateEdited, countryEdited, dxccEdited, countyEdited);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(adding ? activity.getString(R.string.logbook_add_qso) : record.callsign)
                .setView(scroll)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        InputLocker editor = new InputLocker(activity, dialog, form, builder, new SwitchedCallback(0, this, record), onSaved);
        // Save is wired after show, so a failed check leaves the dialog open (kind 10 saves).
        dialog.setOnShowListener(shown -> {
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(editor.attachListener);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(adding
                    ? clicked -> saveNewQso(dialog, builder, onSaved)
                    : new ClickDispatcher2(10, editor));
        });
        Runnable closed = () -> {
            editorOpen[0] = false;
            editor.close();
            onClosed.run();
        };
        dialogScope().showTracked(dialog, closed, new NoOpRunnable());
    }

    /**
     * Exports an activation's log: the batch's entries (its QSOs, in batch order) go out as one
     * ADIF file under the "activity" scope, as the logbook's own exports do. onQueued, when given,
     * runs once the export has been handed on.
     */
    public void submitBatch(RecordBatch batch, Runnable onQueued) {
        ((ActivityBinding) presenter).exportAdif(new ArrayList<>(batch.entries()), "activity");
        if (onQueued != null) {
            onQueued.run();
        }
    }

    /**
     * Opens the manual QSO form, here the QSO editor on a new contact: the one a saved form held
     * (restored, after the activity was recreated) or, without one, a contact of now with an empty
     * callsign at the operating mode and dial frequency. While it is open, form holds the form's
     * snapshot as opened, formState hands that snapshot to the saved instance state and tasks is
     * the dialog scope showing it; closing clears form and formState. Save adds the contact to
     * the log as a new QSO (saveNewQso) and runs onSaved.
     */
    public void showManualQso(Runnable onSaved, ManualQsoForm restored) {
        ActivityBinding binding = (ActivityBinding) presenter;
        long now = Clock.source.getAsLong();
        QsoRecord2 record;
        StationContext station;
        if (restored != null) {
            station = restored.station;
            // A field the form held half typed does not parse; it opens at now (or no frequency)
            // for the operator to fill in again.
            long start = now;
            long end = now;
            long frequencyHz = 0L;
            try {
                start = parseUtcMillis(restored.startDate, restored.startTime);
                end = parseUtcMillis(restored.endDate, restored.endTime);
            } catch (IllegalArgumentException unparsed) {
                end = Math.max(start, end);
            }
            try {
                frequencyHz = restored.frequency.isEmpty() ? 0L : BelletoUtils.parseFrequencyHz(restored.frequency);
            } catch (IllegalArgumentException unparsed) {
                frequencyHz = 0L;
            }
            record = new QsoRecord2(restored.callsign, start, end, restored.mode, frequencyHz, restored.grid,
                    restored.sent, restored.received, String.valueOf(station.call), null, "", "", "", "",
                    false, false, "", "", String.valueOf(station.grid), false);
        } else {
            String call = binding.bridge.stationCallsign();
            station = new StationContext(binding.currentActivation(), call, "", null, "", now);
            FtMode operating = binding.currentMode();
            RadioMode mode = RadioMode.parseOrNull(operating.name());
            record = new QsoRecord2("", now, now, mode, binding.bridge.dialFrequencyHz(), "", "", "", call, null,
                    "", "", "", "", false, false, "", "", "", false);
        }
        // The contact is logged under the activation the form was opened in.
        record = record.withDraft((Activation) station.activation);
        ManualQsoForm snapshot = new ManualQsoForm(station, restored != null ? restored.submissionId : record.recordId,
                record.callsign, DateUtils.format(DateUtils.dateFormatter, record.startMillis),
                DateUtils.format(DateUtils.colonTimeFormatter, record.startMillis),
                DateUtils.format(DateUtils.dateFormatter, record.endMillis),
                DateUtils.format(DateUtils.colonTimeFormatter, record.endMillis), record.mode,
                Band.fromFrequency(record.frequencyHz),
                record.frequencyHz > 0L ? String.format(Locale.US, "%.6f", record.frequencyHz / 1e6) : "",
                record.gridSquare, record.rstSent, record.rstReceived,
                restored != null ? restored.contactState : "", restored != null ? restored.contactCountry : "",
                restored != null ? restored.contactDxcc : "", restored != null ? restored.contactCounty : "",
                restored != null ? restored.programReferences : new LinkedHashMap<>(),
                restored != null && restored.sentEdited, restored != null && restored.receivedEdited,
                restored != null && restored.endEdited, restored != null && restored.stateEdited,
                restored != null && restored.startEdited);
        form = snapshot;
        formState = (FormSnapshotSource) () -> form;
        tasks = dialogScope();
        showQsoEditor(record, saved -> onSaved.run(), () -> {
            form = null;
            formState = null;
        }, true);
    }

    /**
     * Save of the manual QSO form: the fields are checked as an edit's are (QsoBuilder), the
     * callsign must have a callsign's shape, and the contact is appended to the log on the
     * activity's task runner. A failed check or insert keeps the dialog open with the reason; a
     * saved contact goes to onSaved and the dialog closes.
     */
    private void saveNewQso(AlertDialog dialog, QsoBuilder builder, Consumer onSaved) {
        Activity activity = (Activity) host;
        QsoRecord2 entry;
        try {
            entry = (QsoRecord2) builder.get();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            Toast.makeText(activity, invalid.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (entry == null) {
            return;
        }
        if (!BelletoUtils.hasCallsignShape(BelletoUtils.normalizeUpper(entry.callsign))) {
            Toast.makeText(activity, activity.getString(R.string.callsign_invalid), Toast.LENGTH_LONG).show();
            return;
        }
        MainActivity mainActivity = ((ActivityBinding) presenter).bridge.activity;
        LogbookManager logbook = mainActivity.logbookManager;
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setEnabled(false);
        // The logbook appends it and publishes its view again, which the list reloads from; the
        // operating persistence hands the logged QSO to the log services, as a manual commit does.
        mainActivity.taskRunner.submit("manual-qso-save", () -> {
            WriteResult written = logbook.appendQso(entry);
            mainActivity.operatingController.notifyQsoIntegration(written);
            return written.isSuccess();
        }, inserted -> {
            save.setEnabled(true);
            if ((Boolean) inserted) {
                onSaved.accept(entry);
                dialog.dismiss();
            } else {
                Toast.makeText(activity, "The QSO could not be added to the log.", Toast.LENGTH_LONG).show();
            }
        }, failure -> {
            save.setEnabled(true);
            Toast.makeText(activity, "The QSO could not be added to the log: "
                    + ((Throwable) failure).getClass().getSimpleName(), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Reopens the manual QSO form from the snapshot in form (ModeChangeAction, after a restore);
     * fresh drops the snapshot and opens a new contact of now. After a save the logbook reloads.
     */
    public void open(boolean fresh) {
        ManualQsoForm restored = fresh ? null : (ManualQsoForm) form;
        showManualQso(this::reload, restored);
    }

    /**
     * Asks before queueing one saved QSO for upload (ActionClickListener4 kinds 0 to 2); the
     * callback's kind names the service: 0 LoTW, 1 Club Log, 2 QRZ. On OK the button is disabled
     * while the queue request runs on the runner's background executor; its message goes to the
     * status line and the callback on the main thread, and the button is enabled again.
     */
    public void confirmUpload(QsoRecord2 record, int messageRes, QueueCallback callback, TextView status, TaskRunner runner,
            Button button) {
        Activity activity = (Activity) host;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(record.callsign)
                .setMessage(messageRes)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, (shown, which) -> {
                    if (button != null) {
                        button.setEnabled(false);
                    }
                    Consumer done = message -> {
                        String text = message == null ? "" : message.toString();
                        if (status != null) {
                            status.setText(text);
                        }
                        if (button != null) {
                            button.setEnabled(true);
                        }
                        callback.accept(text);
                    };
                    queueUpload(record, callback, runner, done);
                })
                .create();
        dialogScope().showDialog(dialog);
    }

    /**
     * Runs the service's own manual queue step for the QSO and hands its message to done: LoTW
     * through its panel's queue task (TaskRunnable4 kind 21, which posts the message itself),
     * Club Log and QRZ through their queue methods.
     */
    private void queueUpload(QsoRecord2 record, QueueCallback callback, TaskRunner runner, Consumer done) {
        ActivityBinding binding = callback.presenter;
        MainActivity mainActivity = binding.bridge.activity;
        String name = callback.queueName() + "-manual-queue";
        Consumer failed = error -> done.accept(callback.queueName() + " could not queue this QSO: "
                + ((Throwable) error).getClass().getSimpleName());
        switch (callback.kind) {
            case 0: {
                OperatorPanel lotw = (OperatorPanel) mainActivity.controllers.lotw;
                if (lotw == null) {
                    done.accept("Complete LoTW setup first.");
                    return;
                }
                runner.submit(name, new TaskRunnable4(lotw, record, done, 21), failed);
                return;
            }
            case 1: {
                ServiceLink link = (ServiceLink) mainActivity.controllers.clublog;
                if (link == null) {
                    done.accept("Complete ClubLog setup first.");
                    return;
                }
                ClubLogUploader uploader = (ClubLogUploader) link.service;
                long now = binding.now();
                runner.submit(name, () -> uploader.queueManualQso(now, record.recordId), done, failed);
                return;
            }
            default: {
                QsoSyncManager qrz = mainActivity.qrzLogbook;
                if (qrz == null) {
                    done.accept("Complete QRZ logbook setup first.");
                    return;
                }
                long now = binding.now();
                runner.submit(name, () -> qrz.queueQrzUpload(now, record.recordId), done, failed);
            }
        }
    }

    /**
     * The dialog scope of the current build (summary); a dialog opened before the screen was
     * built gets a scope of its own, which the next build replaces.
     */
    public ScopedTasks dialogScope() {
        if (!(summary instanceof ScopedTasks)) {
            summary = new ScopedTasks((Activity) host, new ConsumerAdapter2((ActivityBinding) presenter, 0));
        }
        return (ScopedTasks) summary;
    }

    /** A labelled single-line field of the QSO editor, added to form. */
    public EditText editorField(LinearLayout form, String label, String text) {
        TextView caption = createBodyText(theme.secondaryText, label);
        caption.setTextSize(12);
        form.addView(caption);
        EditText field = new EditText((Activity) host);
        field.setSingleLine(true);
        field.setText(text);
        field.setTextColor(theme.primaryText);
        form.addView(field);
        return field;
    }

    /** Fills a logbook row, reusing convertView when it is one. */
    public View bindQsoRow(QsoRecord2 record, Runnable onDelete, Consumer onEdited, View convertView) {
        SwipeQsoRow row = convertView instanceof SwipeQsoRow ? (SwipeQsoRow) convertView : new SwipeQsoRow(this);
        row.qso = record;
        row.onDeleteClick = onDelete;
        row.onSwipe = onEdited;
        row.setTag("qso-row:" + record.recordId);
        row.callView.setText(record.callsign);
        String band = record.resolvedBandName();
        row.detailView.setText(band.isEmpty() ? record.adifModeName() : band + " \u00b7 " + record.adifModeName());
        row.timeView.setText(formatUtc(record.startMillis));
        StringBuilder detail = new StringBuilder();
        if (record.frequencyHz > 0L) {
            detail.append(String.format(Locale.US, "%.6f MHz", record.frequencyHz / 1e6));
        }
        if (!record.gridSquare.isEmpty()) {
            detail.append(detail.length() == 0 ? "" : " \u00b7 ").append(record.gridSquare);
        }
        if (!record.rstSent.isEmpty() || !record.rstReceived.isEmpty()) {
            detail.append(detail.length() == 0 ? "" : " \u00b7 ").append(record.rstSent).append('/').append(record.rstReceived);
        }
        row.frequencyView.setText(detail.toString());
        row.frequencyView.setVisibility(detail.length() == 0 ? View.GONE : View.VISIBLE);
        // A recycled row may still be slid aside from its last record.
        row.contentLayout.setTranslationX(0f);
        row.deleteLabel.setVisibility(View.INVISIBLE);
        row.updateDescription();
        return row;
    }

    /** Shows the password in clear text or hides it, keeping the cursor at the end. */
    public void setPasswordMode(boolean hidden) {
        EditText field = (EditText) buttons;
        if (field == null) {
            return;
        }
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (hidden ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        field.setSelection(field.getText().length());
    }

    /** The status line of the credentials form, in the given colour. */
    public void setStatus(int color, String text) {
        TextView status = (TextView) buttonKeys;
        if (status == null) {
            return;
        }
        status.setTextColor(color);
        status.setText(text);
    }

    /** Says whether a QRZ login is stored; does nothing before the form is built. */
    public void refreshCredentialStatus() {
        if (buttonKeys == null) {
            return;
        }
        LogbookRepository repository = (LogbookRepository) owner;
        if (repository.getCredentialStatus(true) == 1) {
            setStatus(theme.green, "QRZ login saved on this device.");
        } else {
            setStatus(theme.secondaryText, "No QRZ login saved.");
        }
    }

    /**
     * Ends the work of the last build without dropping its views: the build's ScopedTasks
     * (summary) closes, which dismisses the dialogs it shows and cancels its tasks, so results
     * that arrive for that build are dropped. The next build sets a new one.
     */
    public void invalidate() {
        if (summary instanceof ScopedTasks) {
            ((ScopedTasks) summary).close();
        }
    }

    /**
     * Drops the views of the last build. A new summary token is set by the next build, so tasks
     * that finish for the old one find a different token and leave the new views alone.
     */
    public void dispose() {
        // The status strip and the workspace card keep their views for the life of the screen.
        if (kind == 0 || kind == 1) {
            return;
        }
        summary = null;
        buttonPool = null;
        buttons = null;
        buttonKeys = null;
        pendingRefresh = null;
        if (root instanceof android.app.Dialog) {
            ((android.app.Dialog) root).dismiss();
        }
        root = null;
    }
}
