/*
 * Finishes a workspace switch when a SaveState arrives: on READY it builds the target page, swaps
 * it into the controller's container, updates the selection and tabs, and runs onDone. kind sets
 * the page source and the return button: 2 builds the services panel, 1 adds no return button. If
 * the build fails, the controller falls back to the operate view and onDone is not run.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.util.function.Consumer;

public final class WorkspaceAcceptor implements Consumer {
    public final Runnable onDone;
    public final int kind;
    public final WorkspaceController controller;
    public final PageType target;

    public WorkspaceAcceptor(WorkspaceController controller, PageType target, int kind, Runnable onDone) {
        this.controller = controller;
        this.target = target;
        this.kind = kind;
        this.onDone = onDone;
    }

    @Override
    public final void accept(Object obj) {
        String str;
        SaveState state = (SaveState) obj;
        WorkspaceController workspaceController = this.controller;
        PageType workspace = this.target;
        int i = this.kind;
        // transitioning is cleared first, so it is reset even when the switch is dropped for a
        // closed controller or a state other than READY.
        workspaceController.transitioning = false;
        if (workspaceController.closed || state != SaveState.READY) {
            return;
        }
        View page;
        try {
            // kind 2 takes the services panel whatever the target; otherwise an OPERATE target
            // gets no page, leaving the anchor view to show.
            if (i == 2) {
                page = workspaceController.page.buildServicesPanel();
            } else if (workspace == PageType.OPERATE) {
                page = null;
            } else {
                page = workspaceController.page.createPage(workspace);
            }
            // A missing page for any other target is turned into an exception, so it takes the
            // same fallback path as a failed build.
            if (workspace != PageType.OPERATE && page == null) {
                throw new IllegalStateException("Workspace destination returned no page.");
            }
        } catch (RuntimeException | LinkageError e) {
            // Cleanup and each log attempt have their own catch, so a failure in one still lets
            // the toast and the reset to OPERATE run.
            try {
                WorkspacePage workspacePage = this.controller.page;
                workspacePage.dirty = false;
                workspacePage.onSectionChanged(workspace);
            } catch (RuntimeException | LinkageError cleanupError) {
                String message = CodeUtils.appendExceptionName("Workspace cleanup unavailable: ", cleanupError);
                try {
                    ((StatusLogger) ((MainActivity) ((AppSupport) this.controller.page.section).primary).controllers.ui).log(message);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            String str2 = "Workspace unavailable: " + workspace + " " + e.getClass().getSimpleName();
            try {
                ((StatusLogger) ((MainActivity) ((AppSupport) this.controller.page.section).primary).controllers.ui).log(str2);
            } catch (RuntimeException | LinkageError ignored) {
            }
            Toast.makeText(this.controller.activity, R.string.workspace_unavailable, Toast.LENGTH_LONG).show();
            View view = this.controller.currentView;
            if (view != null) {
                this.controller.container.removeView(view);
            }
            WorkspaceController workspaceController2 = this.controller;
            workspaceController2.currentView = null;
            // The fallback shows the anchor view under OPERATE with subIndex 1, then refreshes
            // tabs and handlers without running onDone.
            workspaceController2.selected = PageType.OPERATE;
            workspaceController2.subIndex = 1;
            workspaceController2.anchorView.setVisibility(View.VISIBLE);
            this.controller.refreshTabs();
            this.controller.syncHandlers();
            return;
        }
        View view2 = this.controller.currentView;
        if (view2 != null) {
            this.controller.container.removeView(view2);
        }
        WorkspaceController workspaceController3 = this.controller;
        workspaceController3.currentView = page;
        // On entering SPOTS from another page, the previous selection and subIndex are saved in
        // requested and stepIndex; entering while SPOTS is already selected keeps the earlier
        // saved values.
        if (workspace == PageType.SPOTS) {
            PageType workspace2 = workspaceController3.selected;
            PageType workspace3 = PageType.SPOTS;
            if (workspace2 != workspace3) {
                workspaceController3.requested = workspace2;
                workspaceController3.stepIndex = workspaceController3.subIndex;
            }
        }
        workspaceController3.selected = workspace;
        workspaceController3.subIndex = i;
        if (page instanceof WorkspacePage.SectionBuilder) {
            WorkspacePage.SectionBuilder sectionNavLayout = (WorkspacePage.SectionBuilder) page;
            // Restores the section tab stored for the current key, defaulting to section 0.
            sectionNavLayout.selectSection((Integer) this.controller.tabs.getOrDefault(workspaceController3.currentKey(), 0));
            // Kinds other than 1 get a return button, labeled for the logbook when kind is 2 and
            // for operate otherwise.
            if (i != 1) {
                if (i == 2) {
                    str = sectionNavLayout.context.getString(R.string.workspace_return_to_logbook);
                } else {
                    str = sectionNavLayout.context.getString(R.string.workspace_return_to_operate);
                }
                String str3 = str;
                ControllerAction returnAction = new ControllerAction(this.controller, this.kind, 3);
                if (sectionNavLayout.headerRow == null) {
                    // Returning here leaves the page in currentView but skips attaching it,
                    // refreshing tabs and running onDone.
                    StateChecks.fail("A workspace heading is required");
                    return;
                }
                Button createNavButton = sectionNavLayout.createNavButton(returnAction, str3);
                createNavButton.setTag("workspace-return");
                createNavButton.setSingleLine(true);
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Converts 12 dp to pixels for the end margin; for example, density 2.0 gives 24
                // px.
                layoutParams.setMarginEnd(Math.round(sectionNavLayout.getResources().getDisplayMetrics().density * 12.0f));
                sectionNavLayout.headerRow.addView(createNavButton, 0, layoutParams);
            }
        }
        // The anchor view is shown only when there is no page.
        this.controller.anchorView.setVisibility(this.controller.currentView != null ? View.GONE : View.VISIBLE);
        View view3 = this.controller.currentView;
        if (view3 != null) {
            // A view that still has a parent is detached first, since ViewGroup.addView throws
            // IllegalStateException for a child that already has a parent.
            if (view3.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.controller.currentView.getParent()).removeView(this.controller.currentView);
            }
            this.controller.container.addView(this.controller.currentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.controller.refreshTabs();
        this.controller.syncHandlers();
        // onDone runs only on this success path.
        this.onDone.run();
    }
}
