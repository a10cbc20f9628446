package unnamed;

import android.content.DialogInterface;

/**
 * The diagnostics export choice: kind 0 "Save locally" saves through the activity dispatcher,
 * kind 1 "Share" shares through the log store (DatabaseTransfer.exportDiagnostics' two paths).
 */
public final class ExportChoiceListener implements DialogInterface.OnClickListener {
    public final DatabaseTransfer transfer;
    public final String diagnostics;
    public final DiagnosticsSupplier summary;
    public final DiagnosticsSupplier database;
    public final int kind;

    public ExportChoiceListener(DatabaseTransfer transfer, String diagnostics, DiagnosticsSupplier summary, DiagnosticsSupplier database, int kind) {
        this.transfer = transfer;
        this.diagnostics = diagnostics;
        this.summary = summary;
        this.database = database;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        transfer.exportDiagnostics(diagnostics, summary, database, kind == 1);
    }
}
