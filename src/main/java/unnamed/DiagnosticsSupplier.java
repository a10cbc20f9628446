/*
 * Supplies one diagnostics value for its owner, picked by the kind fixed at construction. Kinds 0,
 * 1 and 2 return the owner's status, session and link descriptions. Kind 3 builds a fresh report
 * from each registered contributor. Any other kind returns the application's shared report text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class DiagnosticsSupplier implements Supplier {
    public final int kind;

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                ActivityBinding binding = this.owner;
                return binding.describeStatus();
            }
            case 1: {
                ActivityBinding binding = this.owner;
                return binding.describeSession();
            }
            case 2: {
                ActivityBinding binding = this.owner;
                return binding.describeLinks();
            }
            case 3: {
                ActivityBinding binding = this.owner;
                RuntimeServiceHub services = binding.host.app.services;
                long time = Clock.source.getAsLong();
                DiagnosticsReport report = new DiagnosticsReport(time);
                for (DiagnosticsReport2 contributor
                        : new ArrayList<DiagnosticsReport2>((ArrayList) services.collaborator)) {
                    try {
                        contributor.writeDiagnostics(report);
                    } catch (RuntimeException failure) {
                        report.append3("Diagnostics contributor failed: ");
                        report.append3(failure.getClass().getSimpleName());
                        report.append3("\n");
                    }
                }
                return report.report.toString();
            }
            default: {
                ActivityBinding binding = this.owner;
                DiagnosticsReport diagnosticsReport = binding.host.app.sharedReport;
                // The shared report is read under its own monitor, so writers that synchronize on
                // it can't change it mid-read.
                synchronized (diagnosticsReport) {
                    return diagnosticsReport.report.toString();
                }
            }
        }
    }

    public final ActivityBinding owner;

    public DiagnosticsSupplier(ActivityBinding activityBinding, int kind) {
        this.kind = kind;
        this.owner = activityBinding;
    }
}
