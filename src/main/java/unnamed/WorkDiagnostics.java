/*
 * Builds a tab-separated text table of work jobs for diagnostics, one row per WorkSpec, by
 * querying three stores for each job.
 */
package unnamed;

import java.util.List;

public abstract class WorkDiagnostics {
    public static final String TAG = TaggedLogger.tagFor("DiagnosticsWrkr");

    public static final String buildDiagnosticsReport(SourceCache schemaCache, TagStore queryCache, StateHolder stateHolder, List<WorkSpec> jobs) {

        StringBuilder sb = new StringBuilder("\n Id \t Class Name\t Job Id"
                + "\t State\t Unique Name\t Tags\t");

        // For each job the system id is looked up by generation and workSpecId, and the unique
        // names and tags are joined with commas; a job with no system id row prints null.
        for (WorkSpec job : jobs) {
            WorkGenerationalId key = UsbAudioUtils.toDescriptor(job);
            String jobId = job.id;
            SystemIdInfo idInfo = (SystemIdInfo) DatabaseExecutor.runQuery(stateHolder.database, true, false,
                    new SqlQueryTask(key.generation, 0, key.workSpecId));
            Integer systemId = idInfo != null ? idInfo.systemId : null;
            String uniqueNames = CollectionsUtil.joinToString(
                    (List) DatabaseExecutor.runQuery(schemaCache.database, true, false, new DaoQueryTask(22, jobId)),
                    ",", null, null, null, 62);

            String tags = CollectionsUtil.joinToString(
                    (List) DatabaseExecutor.runQuery(queryCache.database, true, false, new WorkSpecQuery(5, jobId)),
                    ",", null, null, null, 62);

            // Columns follow the header: id, worker class, system id, state, unique names, tags.
            String line = "\n" + jobId + "\t " + job.workerClassName + "\t " + systemId + "\t " + job.state.name() + "\t " + uniqueNames + "\t " +
                    tags + "\t";
            sb.append(line);
        }

        return sb.toString();
    }
}
