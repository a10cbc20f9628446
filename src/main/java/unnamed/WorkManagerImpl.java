package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.work.impl.WorkDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide WorkManager: its database, processor and schedulers, and the unique-work
 * operations the sync managers call. Enqueue and cancel run in order on one background thread:
 * each changes the WorkSpec, WorkName and WorkTag rows in one transaction and then hands the
 * work that is due to the schedulers, which start the workers through the processor.
 */
public final class WorkManagerImpl {
    public static final String TAG = TaggedLogger.tagFor("WorkManagerImpl");

    private static final Object INSTANCE_LOCK = new Object();
    private static WorkManagerImpl instance;

    public final Context context;
    public final RadioOperatingController configuration;
    public final RadioOperatingController taskExecutor;
    public final WorkDatabase workDatabase;
    /** The same database as workDatabase, under the name the cancel path reads. */
    public final WorkDatabase database;
    public final List schedulers;
    public final TaskExecutor processor;
    public final RadioOperatingController trackers;
    /** Runs enqueue and cancel operations one after another, in the order they were asked for. */
    public final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    public WorkManagerImpl(Context context, RadioOperatingController configuration,
            RadioOperatingController taskExecutor, WorkDatabase workDatabase, List schedulers,
            TaskExecutor processor, RadioOperatingController trackers) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        this.taskExecutor = taskExecutor;
        this.workDatabase = workDatabase;
        this.database = workDatabase;
        this.schedulers = schedulers;
        this.processor = processor;
        this.trackers = trackers;
    }

    /** Builds the process-wide instance once; later calls keep the first one. */
    public static void initialize(Context context, RadioOperatingController configuration) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = SchedulerSupport.createWorkManager(context.getApplicationContext(), configuration);
            }
        }
    }

    public static WorkManagerImpl getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                throw new IllegalStateException("WorkManager is not initialized properly. Call "
                        + "WorkManagerImpl.initialize(context, configuration) in Application#onCreate.");
            }
            return instance;
        }
    }

    /**
     * Enqueues the request under a unique name. While unfinished work holds that name it is kept
     * and the new request is dropped, so a drain that is queued or running is not started twice.
     */
    public void enqueueUnique(String name, QueuedRequest request) {
        serialExecutor.execute(() -> {
            boolean inserted;
            workDatabase.beginTransaction();
            try {
                inserted = insertUnique(name, request);
                workDatabase.setTransactionSuccessful();
            } finally {
                workDatabase.endTransaction();
            }
            // Schedulers read the committed rows, so they are told only after the commit.
            if (inserted) {
                SchedulerHelper.scheduleWork(configuration, workDatabase, schedulers);
            }
        });
    }

    /**
     * Cancels the unfinished work under this unique name, with its dependents, then reschedules:
     * cancelling may unblock or free room for other work.
     */
    public void cancelUnique(String name) {
        serialExecutor.execute(() -> new TaskRunnable3(2, name, this).execute());
    }

    public void cancelUniqueWork(String name) {
        cancelUnique(name);
    }

    /** cancelUnique under its shrunk name. */
    public void a(String name) {
        cancelUnique(name);
    }

    public void cancelWorkById(UUID id) {
        serialExecutor.execute(() -> new TaskRunnable3(1, this, id).execute());
    }

    private SQLiteDatabase sqlite() {
        return workDatabase.getOpenHelper().getWritableDatabase().database;
    }

    /** Ids under the name whose state is neither SUCCEEDED (2), FAILED (3) nor CANCELLED (5). */
    private List<String> unfinishedIds(String name) {
        ArrayList<String> ids = new ArrayList<>();
        try (Cursor cursor = sqlite().rawQuery(
                "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN "
                        + "(SELECT work_spec_id FROM workname WHERE name=?)",
                new String[]{name})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** Runs inside the caller's transaction; false when unfinished work kept the name. */
    private boolean insertUnique(String name, QueuedRequest request) {
        if (!unfinishedIds(name).isEmpty()) {
            TaggedLogger.get().debug(TAG, "Keeping unfinished work named " + name);
            return false;
        }
        SQLiteDatabase db = sqlite();
        String id = request.stringId();
        WorkSpec spec = request.spec;
        spec.lastEnqueueTime = System.currentTimeMillis();
        db.insertOrThrow("workspec", null, workSpecValues(id, spec));
        for (String tag : request.tags) {
            ContentValues tagRow = new ContentValues();
            tagRow.put("tag", tag);
            tagRow.put("work_spec_id", id);
            db.insertWithOnConflict("worktag", null, tagRow, SQLiteDatabase.CONFLICT_IGNORE);
        }
        ContentValues nameRow = new ContentValues();
        nameRow.put("name", name);
        nameRow.put("work_spec_id", id);
        db.insertWithOnConflict("workname", null, nameRow, SQLiteDatabase.CONFLICT_IGNORE);
        return true;
    }

    /**
     * Transport types, then capabilities, each as a count and its values: the layout
     * ResultResolver.bytesToNetworkRequest reads. Empty bytes, where there is no request or the
     * platform cannot list a request's parts, leave the network type alone to decide.
     */
    private static byte[] networkRequestToBytes(NetworkRequestSpec spec) {
        if (spec == null || spec.networkRequest == null || Build.VERSION.SDK_INT < 31) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            int[] transports = spec.networkRequest.getTransportTypes();
            int[] capabilities = spec.networkRequest.getCapabilities();
            out.writeInt(transports.length);
            for (int transport : transports) {
                out.writeInt(transport);
            }
            out.writeInt(capabilities.length);
            for (int capability : capabilities) {
                out.writeInt(capability);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not store the network request", e);
        }
        return bytes.toByteArray();
    }

    /** The WorkSpec row in the column encodings that the WorkSpec queries decode. */
    private static ContentValues workSpecValues(String id, WorkSpec spec) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("state", ResultResolver.toStateCode(spec.state == null ? CallsignRecord.ENQUEUED : spec.state));
        row.put("worker_class_name", spec.workerClassName);
        row.put("input_merger_class_name", spec.inputMergerClassName);
        row.put("input", DataConverter.toByteArray(spec.input == null ? DataMap.EMPTY : spec.input));
        row.put("output", DataConverter.toByteArray(spec.output == null ? DataMap.EMPTY : spec.output));
        row.put("initial_delay", spec.initialDelay);
        row.put("interval_duration", spec.intervalDuration);
        row.put("flex_duration", spec.flexDuration);
        row.put("run_attempt_count", spec.runAttemptCount);
        // Backoff policy, network type and out-of-quota policy are stored as their declaration
        // order, the codes ResultResolver reads back.
        row.put("backoff_policy", spec.backoffPolicy == null ? 0 : spec.backoffPolicy.ordinal());
        row.put("backoff_delay_duration", spec.backoffDelayDuration);
        row.put("last_enqueue_time", spec.lastEnqueueTime);
        row.put("minimum_retention_duration", spec.minimumRetentionDuration);
        row.put("schedule_requested_at", spec.scheduleRequestedAt);
        row.put("run_in_foreground", spec.expedited ? 1 : 0);
        row.put("out_of_quota_policy", spec.outOfQuotaPolicy == null ? 0 : spec.outOfQuotaPolicy.ordinal());
        row.put("period_count", spec.periodCount);
        row.put("generation", spec.generation);
        row.put("next_schedule_time_override", spec.nextScheduleTimeOverride);
        row.put("next_schedule_time_override_generation", spec.nextScheduleTimeOverrideGeneration);
        row.put("stop_reason", spec.stopReason);
        row.put("trace_tag", spec.traceTag);
        if (spec.backOffOnSystemInterruptions == null) {
            row.putNull("backoff_on_system_interruptions");
        } else {
            row.put("backoff_on_system_interruptions", spec.backOffOnSystemInterruptions ? 1 : 0);
        }
        WorkConstraints constraints = spec.constraints;
        row.put("required_network_type",
                constraints.requiredNetworkType == null ? 0 : constraints.requiredNetworkType.ordinal());
        row.put("required_network_request", networkRequestToBytes(constraints.requiredNetworkRequest));
        row.put("requires_charging", constraints.charging ? 1 : 0);
        row.put("requires_device_idle", constraints.deviceIdle ? 1 : 0);
        row.put("requires_battery_not_low", constraints.batteryNotLow ? 1 : 0);
        row.put("requires_storage_not_low", constraints.storageNotLow ? 1 : 0);
        row.put("trigger_content_update_delay", constraints.contentTriggerUpdateDelayMillis);
        row.put("trigger_max_content_delay", constraints.contentTriggerMaxDelayMillis);
        row.put("content_uri_triggers", ResultResolver.setOfTriggersToByteArray(constraints.contentUriTriggers));
        return row;
    }
}
