package unnamed;

import android.view.View;
import android.widget.Button;

import app.belleto.app.MainActivity;

import java.util.function.Consumer;

/**
 * The station page's Save button: applies the station settings and shows the outcome in the
 * page's feedback line. A page rebuilt since this button was made (another save generation)
 * ignores the click and the late outcome.
 */
public final class SaveClickListener implements View.OnClickListener, Consumer {
    public final long generation;
    public final WorkspacePage page;
    public final Button saveButton;

    public SaveClickListener(long generation, WorkspacePage page, Button saveButton) {
        this.generation = generation;
        this.page = page;
        this.saveButton = saveButton;
    }

    @Override
    public void onClick(View view) {
        if (page.saveCount != generation) {
            return;
        }
        // Disabled while the save runs, so a second tap cannot start another one.
        saveButton.setEnabled(false);
        StationSetupPanel settingsPanel = ((MainActivity) ((AppSupport) page.section).primary).views.mapController;
        settingsPanel.applyChanges(this, new AlwaysTrueSupplier(1));
    }

    @Override
    public void accept(Object result) {
        saveButton.setEnabled(true);
        if (page.saveCount != generation) {
            return;
        }
        page.updateFeedback((Outcome) result);
    }
}
