/*
 * Drives the workspace tab strip. It builds a button for each PageType (Operate's is held apart
 * from the tab row), a Stop All row, and a back handler registered with the activity's back
 * dispatcher. Navigation goes through switchWorkspace, which saves the current page's section
 * index under currentKey, sets transitioning and asks the WorkspacePage to leave the selected page
 * through a WorkspaceAcceptor. syncHandlers enables back handling only while the controller is
 * open and a view is shown, and refreshTabs restyles buttons from selected. close runs only once
 * and tears down registered closeables, then back handlers, page cleanup tasks and finally the
 * current view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class WorkspaceController
implements AutoCloseable {
    public final Activity activity;
    public final WorkspacePage page;
    public final DecodeClassifier lifecycleOwner;
    public final ServiceStatus handlers;
    public final FrameLayout container;
    public final View anchorView;
    public final LinearLayout tabRow;
    public final LinearLayout stopRow;
    public final ThemedWidgetStyler themedStyler;
    /**
     * Holds the button for every PageType, Operate included; only the others are added to tabRow.
     */
    public final EnumMap<PageType, Button> tabButtons = new EnumMap(PageType.class);
    public final Button operateButton;
    public View currentView;
    public PageType selected = PageType.OPERATE;
    public int stepIndex = 1;
    public int subIndex = 1;
    public PageType requested = PageType.OPERATE;
    /**
     * Section index saved per currentKey, filled in when leaving a SectionBuilder page.
     */
    public final HashMap<String, Integer> tabs = new HashMap<>();
    /**
     * Set while a navigation is pending; switchWorkspace ignores requests while it is set, and in
     * the code here it is cleared only when tryNavigate throws.
     */
    public boolean transitioning = false;
    public boolean closed = false;
    // Read when the workspace state is saved and restored: the decode list's filter chooser from
    // filterSource.panel, the activity's UI controller from host.ui (its runtime session).
    public final ControllerSet filterSource = new ControllerSet();
    public SyncSession host;

    public WorkspaceController(Activity activity, ThemeColors colors, FrameLayout frameLayout, LinearLayout linearLayout, WorkspacePage page, DecodeClassifier lifecycleOwner) {
        this.activity = activity;
        this.lifecycleOwner = lifecycleOwner;
        // The activity must be a MainActivity, and also a ComponentHost below; these casts throw
        // otherwise.
        this.filterSource.panel = new FilterPanel(((MainActivity) activity).ui.decodePanel.deps);
        this.host = ((MainActivity) activity).syncSession;
        this.handlers = new ServiceStatus(this, page);
        BackDispatcherOwner owner = (BackDispatcherOwner)((ComponentHost)activity).sharedLazy.getValue();
        // Register a back handler with the activity's dispatcher.
        BackCallback callback = new BackCallback(this.handlers);
        BackHandler handler = new BackHandler(this.handlers, callback);
        ((ArrayList)this.handlers.items).add(handler);
        BackDispatcher dispatcher = owner.getDispatcher();
        // Only a handler newly added to the dispatcher's set is attached; if that handler already
        // belongs to another dispatcher, Failures.fail is called.
        if (((LinkedHashSet)dispatcher.handlers).add(handler)) {
            BackDispatcherCore core = (BackDispatcherCore)dispatcher.core;
            if (handler.dispatcher != null) {
                Failures.fail("Handler '", handler, "' is already registered with a dispatcher");
                throw null;
            }
            // The newest handler goes to the front of the stack, then update recomputes the
            // dispatcher's state.
            core.handlerStack.addFirst(handler);
            handler.dispatcher = dispatcher;
            core.update();
        }
        this.page = page;
        this.container = frameLayout;
        this.anchorView = linearLayout;
        this.themedStyler = new ThemedWidgetStyler(colors, activity.getResources().getDisplayMetrics().density);
        this.tabRow = new LinearLayout(activity);
        this.tabRow.setOrientation(LinearLayout.HORIZONTAL);
        this.tabRow.setBackgroundColor(colors.surface);
        // Operate's button is created but not added to tabRow; each other value gets a tag derived
        // from its name, so a value named A_B is tagged workspace-a-b.
        this.operateButton = this.createTabButton(R.string.workspace_operate);
        this.operateButton.setTag((Object)"workspace-operate");
        this.operateButton.setOnClickListener(new ClickDispatcher2(23, this));
        this.tabButtons.put(PageType.OPERATE, this.operateButton);
        PageType workspace2 = PageType.OPERATE;
        for (PageType ws : PageType.values()) {
            if (ws == workspace2) continue;
            Button tabButton = this.createTabButton(ws.labelRes);
            tabButton.setTag((Object)("workspace-" + ws.name().toLowerCase(Locale.ROOT).replace('_', '-')));
            tabButton.setOnClickListener(new ActionClickListener6(20, this, ws));
            this.tabButtons.put(ws, tabButton);
            this.tabRow.addView((View)tabButton);
        }
        this.stopRow = new LinearLayout(activity);
        Button stopButton = this.createTabButton(R.string.stop_all);
        stopButton.setTag((Object)"workspace-stop-all");
        stopButton.setContentDescription((CharSequence)activity.getString(R.string.stop_all_description));
        stopButton.setOnClickListener(new ClickDispatcher2(24, page));
        // Stop All uses style 3; tab buttons use 1 when selected and 2 otherwise, as refreshTabs
        // applies.
        this.themedStyler.styleButton(stopButton, 3);
        this.stopRow.addView((View)stopButton);
        // Runs last, once every button is in tabButtons, so the selection styling covers all of
        // them.
        this.refreshTabs();
    }

    public void syncHandlers() {
        // Back handling is on only while not closed and a page view is shown; only handlers whose
        // flag actually changes trigger a dispatcher update.
        boolean bl = !this.closed && this.currentView != null;
        ServiceStatus handlers = this.handlers;
        handlers.enabled = bl;
        ArrayList backHandlers = (ArrayList)handlers.items;
        int size = backHandlers.size();
        for (int i = 0; i < size; ++i) {
            BackHandler handler = (BackHandler)backHandlers.get(i);
            if (handler.enabled == bl) continue;
            handler.enabled = bl;
            BackDispatcher dispatcher = handler.dispatcher;
            if (dispatcher != null) {
                ((BackDispatcherCore)dispatcher.core).update();
            }
        }
    }

    public void refreshTabs() {
        for (PageType workspace : this.tabButtons.keySet()) {
            String string;
            Button button2 = this.tabButtons.get(workspace);
            button2.setSelected(workspace == this.selected);
            Context context = this.activity;
            // While another page is selected, Operate's description becomes the return-to-operate
            // text; otherwise each label gets the selected suffix when its page is the selected
            // one.
            if (workspace == PageType.OPERATE && this.selected != PageType.OPERATE) {
                string = context.getString(R.string.workspace_return_to_operate);
            } else {
                string = new StringBuilder().append(context.getString(workspace.labelRes)).append(workspace == this.selected ? context.getString(R.string.workspace_selected) : "").toString();
            }
            button2.setContentDescription((CharSequence)string);
            int n = workspace != this.selected ? 2 : 1;
            this.themedStyler.styleButton(button2, n);
        }
    }

    @Override
    public void close() {
        try {
            // A second or later call returns at once, so teardown runs once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            ArrayList backHandlers = (ArrayList)this.handlers.items;
            CopyOnWriteArrayList closeables = (CopyOnWriteArrayList)this.handlers.callbacks;
            // Each registered object is released by its type; the common ForkJoinPool is skipped,
            // and any other type throws IllegalArgumentException out of close before the later
            // steps run.
            Iterator iterator = closeables.iterator();
            while (iterator.hasNext()) {
                Object closeable = iterator.next();
                if (closeable instanceof AutoCloseable) {
                    ((AutoCloseable)closeable).close();
                    continue;
                }
                if (closeable instanceof ExecutorService) {
                    ExecutorService service = (ExecutorService)closeable;
                    if (service == ForkJoinPool.commonPool()) {
                        continue;
                    }
                    boolean terminated = service.isTerminated();
                    if (!terminated) {
                        // Shuts down and waits in one-day slices until terminated; the first
                        // interrupt escalates to shutdownNow, and the thread's interrupt flag is
                        // restored once waiting ends.
                        boolean interrupted = false;
                        service.shutdown();
                        while (!terminated) {
                            try {
                                terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                            }
                            catch (InterruptedException e) {
                                if (!interrupted) {
                                    service.shutdownNow();
                                    interrupted = true;
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    continue;
                }
                if (closeable instanceof TypedArray) {
                    ((TypedArray)closeable).recycle();
                    continue;
                }
                if (closeable instanceof MediaMetadataRetriever) {
                    ((MediaMetadataRetriever)closeable).release();
                    continue;
                }
                if (!(closeable instanceof MediaDrm)) {
                    throw new IllegalArgumentException();
                }
                ((MediaDrm)closeable).release();
            }
            closeables.clear();
            // Unregister every back handler from its dispatcher.
            int size = backHandlers.size();
            for (int index = 0; index < size; ++index) {
                BackHandler handler = (BackHandler)backHandlers.get(index);
                BackDispatcher dispatcher = handler.dispatcher;
                if (dispatcher != null && ((LinkedHashSet)dispatcher.handlers).remove(handler)) {
                    BackDispatcherCore core = (BackDispatcherCore)dispatcher.core;
                    // When this handler is the core's current one, currentHandler, currentState
                    // and pendingEvent are reset before it is removed.
                    if (handler == core.currentHandler) {
                        core.currentHandler = null;
                        core.currentState = 0;
                        core.pendingEvent = null;
                    }
                    core.activeHandlers.remove(handler);
                    core.handlerStack.remove(handler);
                    handler.dispatcher = null;
                    core.update();
                }
            }
            backHandlers.clear();
            WorkspacePage page = this.page;
            MainActivity host = (MainActivity)page.host;
            // Page cleanup runs once per page: closed is set and releaseCount incremented before
            // the tasks run.
            if (!page.closed) {
                page.closed = true;
                page.releaseCount += 1L;
                AppSupport section = (AppSupport)page.section;
                Object[] tasks = {new MainActivityAction(section, 3), new MainActivityAction(section, 4), new MainActivityAction(section, 5), new MainActivityAction(section, 6), new MainActivityAction(section, 7), new MainActivityAction(section, 8),
                        new MainActivityAction(section, 9)};
                // Tasks 3 to 9 are copied into a fixed list and then into a mutable one, so task
                // 10 can be appended.
                ArrayList list = new ArrayList<>(7);
                for (int i = 0; i < 7; ++i) {
                    Object task = tasks[i];
                    Objects.requireNonNull(task);
                    list.add(task);
                }
                List fixedTasks = Collections.unmodifiableList(list);
                ArrayList cleanups = new ArrayList<>(fixedTasks);
                // Tasks 3 to 9 always run. Task 10 runs only while the radio page is open, and
                // the flag is consumed here.
                if (page.radioOpen) {
                    page.radioOpen = false;
                    cleanups.add(new MainActivityAction(section, 10));
                }
                int count = cleanups.size();
                for (int i = 0; i < count; ++i) {
                    Runnable runnable = (Runnable)cleanups.get(i);
                    try {
                        // Each cleanup is run on its own: a runtime or linkage failure is logged
                        // and the remaining tasks still run.
                        runnable.run();
                    }
                    catch (RuntimeException | LinkageError e) {
                        String s = CodeUtils.appendThrowable("Workspace surface cleanup unavailable: ", e);
                        ((ActivityBinding)host.controllers.ui).appendLog(s);
                    }
                }
            }
            if (this.currentView != null) {
                // The page view is detached last, after all cleanup tasks.
                this.container.removeView(this.currentView);
            }
            this.currentView = null;
        }
        catch (Throwable throwable) {
            // Rethrows checked exceptions from AutoCloseable.close without wrapping them.
            throw sneakyThrow(throwable);
        }
    }

    public Button createTabButton(int n) {
        Button button = new Button(this.activity);
        button.setText(n);
        button.setAllCaps(false);
        button.setSingleLine(true);
        // Minimum size is 48 dp in both dimensions; at a density of 2.0 that is 96 px.
        int n2 = Math.round(48.0f * this.activity.getResources().getDisplayMetrics().density);
        button.setMinWidth(n2);
        button.setMinimumWidth(n2);
        button.setMinHeight(Math.round(48.0f * this.activity.getResources().getDisplayMetrics().density));
        this.themedStyler.styleButton(button, 2);
        return button;
    }

    public void switchWorkspace(PageType workspace, int n, Runnable runnable) {
        WorkspacePage page = this.page;
        // Ignored once closed or while another switch is pending.
        if (this.closed || this.transitioning) {
            return;
        }
        // Choosing the page and subIndex already shown skips navigation and runs runnable at once.
        if (workspace == this.selected && n == this.subIndex) {
            runnable.run();
            return;
        }
        if (this.currentView instanceof WorkspacePage.SectionBuilder) {
            // The key is taken before selected changes, so the index is stored under the outgoing
            // page.
            String string = this.currentKey();
            Integer n2 = ((WorkspacePage.SectionBuilder)this.currentView).selectedIndex;
            this.tabs.put(string, n2);
        }
        this.transitioning = true;
        try {
            // tryNavigate gets the page being left and an acceptor carrying the target, n and
            // runnable.
            page.tryNavigate(this.selected, new WorkspaceAcceptor(this, workspace, n, runnable));
            return;
        }
        catch (RuntimeException | LinkageError throwable) {
            // Clearing the pending flag lets later switches go through; then the error is logged
            // and a toast shown.
            this.transitioning = false;
            String message = CodeUtils.appendThrowable("Workspace leave unavailable: ", throwable);
            try {
                ((ActivityBinding)((MainActivity)page.host).controllers.ui).appendLog(message);
            }
            catch (RuntimeException | LinkageError ignored) {
                // Logging is best effort; the toast below still reports the failure.
            }
            Toast.makeText((Context)this.activity, (int)R.string.workspace_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    public void switchTo(PageType workspace) {
        // Defaults to page 1, with nothing to run afterwards.
        this.switchWorkspace(workspace, 1, new NoOpRunnable());
    }

    /** The navigator's name for switchTo. */
    public void show(PageType workspace) {
        switchTo(workspace);
    }

    /** Switches to page n of workspace; then is run once it is shown (restored state uses it). */
    public void navigate(PageType workspace, int n, Runnable then) {
        this.switchWorkspace(workspace, n, then);
    }

    /** Opens the station page; once it is shown, the section of panel is selected. */
    public void openStation(WorkspacePanel panel) {
        this.switchWorkspace(PageType.STATION, 1, new CarrierTask(11, this, panel));
    }

    /** Same as openStation: the navigator's name for showing one station panel. */
    public void showPanel(WorkspacePanel panel) {
        openStation(panel);
    }

    /**
     * Selects the section of panel on the station page now shown. The sections are found by their
     * title, so a page built without that section is left as it is.
     */
    public void selectPanel(WorkspacePanel panel) {
        // Does nothing unless open, on the station page and showing a SectionBuilder; the first
        // section with a matching title resource is selected.
        if (this.closed || this.selected != PageType.STATION
                || !(this.currentView instanceof WorkspacePage.SectionBuilder)) {
            return;
        }
        WorkspacePage.SectionBuilder page = (WorkspacePage.SectionBuilder) this.currentView;
        for (int i = 0; i < page.sections.size(); i++) {
            if (page.sections.get(i).titleRes == panel.titleRes) {
                page.selectSection(i);
                return;
            }
        }
    }

    /**
     * Key for tabs, built from the selected workspace name and subIndex.
     */
    public String currentKey() {
        // For example, STATION with subIndex 1 gives STATION. followed by destinationName(1).
        return this.selected.name() + "." + RadioUtil.destinationName(this.subIndex);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
