package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The POTA reference helper of the activation start form: a panel listing the additional POTA
 * locations of the activation, with an add button that opens the location search (ClickDispatcher2
 * 13). A found park fills the form's primary reference field while that is still blank, and is
 * otherwise kept as an additional location; the start action reads those from locations. The
 * other fields are shared with the code that reads and writes them in its own role.
 */
public class DialogHost {
    /**
     * The form's primary reference field as the helper writes it (ReferenceSetter). offer writes
     * the reference into the field when the field is blank and answers whether the field now names
     * it, written now or typed before.
     */
    public interface PrimaryField {
        boolean offer(String reference);
    }

    public Object openDialog;
    public AppSupport support;
    public Activity activity;
    public MainActivityBridge bridge;
    public boolean paused;
    public Context context;
    public Object activeDialog;
    /** The status line a location search reports to; handle names the same view. */
    public TextView searchTarget;
    /** The location search of the activation form; launcher names the same search. */
    public ActivationSession2 activationSearch;
    /** The references of locations, so a row's remove button drops its location by reference. */
    public java.util.Collection items;
    public TextView handle;
    public ActivationSession2 launcher;
    /** The additional locations, keyed by reference, in the order they were added. */
    public Map<String, ActivationReference> locations;
    /** True while a location search of the add-location dialog runs. */
    public boolean searching;
    public Button addButton;
    public Object searchDialog;
    public ThemeColors theme;
    public PrimaryField primaryField;
    /** The helper's panel, which the form adds below its reference field. */
    public LinearLayout view;
    /** One row per additional location, rebuilt by refresh(). */
    public LinearLayout rows;

    /** A host whose fields its role fills in; it starts with no location. */
    public DialogHost() {
        locations = new LinkedHashMap<>();
        items = locations.keySet();
    }

    public DialogHost(Activity activity, ThemeColors theme, AppSupport support, ActivationSession2 search,
                      PrimaryField primaryField) {
        this();
        this.activity = activity;
        this.context = activity;
        this.theme = theme;
        this.support = support;
        this.activationSearch = search;
        this.launcher = search;
        this.primaryField = primaryField;

        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("Additional POTA locations");
        title.setTextColor(theme.textColor);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        view.addView(title);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        view.addView(rows);
        TextView status = new TextView(activity);
        status.setTextColor(theme.secondaryText);
        searchTarget = status;
        handle = status;
        view.addView(status);
        addButton = new Button(activity);
        addButton.setText("Add POTA location");
        addButton.setTag("pota-add-location");
        support.applyButtonStyle(addButton, 2);
        addButton.setOnClickListener(new ClickDispatcher2(13, this));
        view.addView(addButton);
        refresh();
    }

    /** A park picked in the chooser of several search results. */
    public void select(ActivationReference reference) {
        applyActivation(reference);
    }

    /**
     * Takes a found park: into the blank primary field, or else as an additional location. A park
     * the primary field already names, or one already listed, is not added again.
     */
    public void applyActivation(ActivationReference reference) {
        if (primaryField != null && primaryField.offer(reference.reference)) {
            return;
        }
        if (locations.containsKey(reference.reference)) {
            return;
        }
        // The rows' remove buttons (ActionClickListener6 12) take the location as an ActivityEntry.
        ActivityEntry entry = reference instanceof ActivityEntry ? (ActivityEntry) reference
                : new ActivityEntry(reference.program, reference.reference, reference.gridSquare, reference.latitude,
                        reference.longitude, reference.label, reference.verification, reference.note,
                        reference.source, reference.order);
        locations.put(entry.reference, entry);
        refresh();
    }

    /** Rebuilds the rows from locations: the location's description and its remove button. */
    public void refresh() {
        if (rows == null) {
            return;
        }
        rows.removeAllViews();
        for (ActivationReference location : locations.values()) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(activity);
            label.setText(location.describe());
            label.setTextColor(theme.textColor);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button remove = new Button(activity);
            remove.setText("Remove");
            support.applyButtonStyle(remove, 1);
            remove.setOnClickListener(new ActionClickListener6(12, this, location));
            row.addView(remove);
            rows.addView(row);
        }
    }
}
