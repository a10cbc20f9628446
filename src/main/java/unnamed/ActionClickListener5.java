package unnamed;

import android.view.View;

import app.belleto.app.MainActivity;

/**
 * The Manage Logs buttons that act on the whole log: 2 exports every QSO as ADIF, 3 exports the
 * activity logs (one ADIF file per activation), 4 exports the operator database, 5 imports an
 * ADIF file, 6 restores the latest QSO backup and 7 restores the operator database. The export,
 * import and restore of files start from the activity's document pickers.
 */
public final class ActionClickListener5 implements View.OnClickListener {
    public final LogbookView host;
    public final int kind;

    public ActionClickListener5(LogbookView host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        ActivityBinding presenter = (ActivityBinding) host.presenter;
        MainActivity activity = presenter.bridge.activity;
        switch (kind) {
            case 2:
                presenter.exportAdif(presenter.allEntries(), "all");
                return;
            case 3:
                presenter.presentList(((RuntimeServiceHub) host.owner).buildGroupedEntries(), "activities");
                return;
            case 4:
                // The picker suggests the operator database's file name.
                new PickerLauncher(activity.callbackPoller, 2).run();
                return;
            case 5:
                new PickerLauncher(activity.callbackPoller, 1).run();
                return;
            case 6:
                // The restore reads and writes the log, so it runs off the UI thread.
                if (!activity.dispatcher.post(new ImportTask(activity.operatingController, 1), "import-latest-qso-backup")) {
                    presenter.showMessage("The QSO backup cannot be restored while BelleTo is stopping.");
                }
                return;
            case 7:
                new PickerLauncher(activity.callbackPoller, 3).run();
                return;
            default:
                throw new IllegalStateException("No log action of kind " + kind);
        }
    }
}
