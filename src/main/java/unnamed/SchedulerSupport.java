/*
 * Three static helpers: one assembles the background work manager, one computes the transmit time
 * window for a slot, and one measures the usable area of an activity's window. createWorkManager
 * builds the work database first, then the task executor, a second RadioOperatingController and
 * two schedulers, and passes them all to WorkManagerImpl. createTransmitPermit derives slot
 * timings from the mode and the selection origin, and rejects a window that starts before the slot
 * or ends too early. visibleWindowBounds chooses its measurement source by platform level.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemjob.SystemJobService;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

public abstract class SchedulerSupport {


    /** Builds the work manager with its database, executors and schedulers. */
    public static WorkManagerImpl createWorkManager(
            Context context,
            RadioOperatingController configuration) {
        Objects.requireNonNull(context);
        // dependencies wraps configuration.second as an Executor. Its first slot must hold a
        // SerialExecutor2, which becomes the database query executor.
        RadioOperatingController dependencies = new RadioOperatingController((Executor) configuration.second);
        Context appContext = context.getApplicationContext();
        Objects.requireNonNull(appContext);
        SerialExecutor2 queryExecutor = (SerialExecutor2) dependencies.first;
        Objects.requireNonNull(queryExecutor);
        Object configuration2 = configuration.third;
        DatabaseBuilder builder;
        // A resource flag switches to an unnamed in-memory database. Otherwise the database is
        // stored under the fixed name androidx.work.workdb and opened through AndroidEnvProbe.
        if (context.getResources().getBoolean(R.bool.workmanager_test_configuration)) {
            builder = new DatabaseBuilder(appContext, WorkDatabase.class, null);
            builder.inMemory = true;
        } else {
            builder = StationUtils.databaseBuilder(appContext, WorkDatabase.class, "androidx.work.workdb");
            builder.openHelperFactory = new AndroidEnvProbe(appContext, 4);
        }
        builder.queryExecutor = queryExecutor;
        DatabaseCallback tracker = new DatabaseCallback();
        builder.callbacks.add(tracker);
        // Migrations are registered in ascending version order, mixing the static WorkMigrations
        // steps with AppMigration instances that take the application context.
        builder.addMigration(WorkMigrations.MIGRATION_1_2);
        builder.addMigration(new AppMigration(appContext, 2, 3));
        builder.addMigration(WorkMigrations.MIGRATION_3_4);
        builder.addMigration(WorkMigrations.MIGRATION_4_5);
        builder.addMigration(new AppMigration(appContext, 5, 6));
        builder.addMigration(WorkMigrations.MIGRATION_6_7);
        builder.addMigration(WorkMigrations.MIGRATION_7_8);
        builder.addMigration(WorkMigrations.MIGRATION_8_9);
        builder.addMigration(new AppMigration(appContext));
        builder.addMigration(new AppMigration(appContext, 10, 11));
        builder.addMigration(WorkMigrations.MIGRATION_11_12);
        builder.addMigration(WorkMigrations.MIGRATION_12_13);
        builder.addMigration(WorkMigrations.MIGRATION_13_14);
        builder.addMigration(WorkMigrations.MIGRATION_14_15);
        builder.addMigration(new AppMigration(appContext, 21, 22));
        builder.allowMainThreadQueries = false;
        builder.multiInstanceInvalidation = true;
        builder.fallbackToDestructiveMigrationOnDowngrade = true;
        WorkDatabase database = (WorkDatabase) builder.build();
        RadioOperatingController computability =
                new RadioOperatingController(Objects.requireNonNull(context.getApplicationContext()), dependencies);
        TaskExecutor taskExecutor =
                new TaskExecutor(
                        context.getApplicationContext(),
                        configuration,
                        dependencies,
                        database);
        List schedulers = new ArrayList();
        String tag2 = SchedulerHelper.TAG;
        DatabaseScheduler scheduler = new DatabaseScheduler(
            context, database, configuration
        );
        String tag = PackageManagerHelper.TAG;
        PackageManager packageManager = context.getPackageManager();
        // Dereferencing packageManager makes a null manager fail here with NullPointerException
        // before any component is changed.
        packageManager.getClass();
        // SystemJobService is enabled before the debug log is written and before the scheduler
        // list is built.
        PackageManagerHelper.setComponentEnabled(packageManager,
            new ComponentName(context, SystemJobService.class),
            true, ServiceEnabledCheck.IS_SERVICE_ENABLED);
        TaggedLogger.getInstance()
            .debug(tag2, "Created SystemJobScheduler and enabled SystemJobService");
        
        // DatabaseScheduler is registered first and SystemScheduler second. The list is then
        // copied into an unmodifiable one, so WorkManagerImpl receives a fixed list.
        schedulers.add(scheduler);
        schedulers.add(new SystemScheduler(context, configuration,
            computability,
            taskExecutor,
            new TxSlotTracer(taskExecutor, dependencies),
            dependencies));
        schedulers = Collections.unmodifiableList(new ArrayList(schedulers));
        return new WorkManagerImpl(
            context.getApplicationContext(), configuration,
            dependencies, database, schedulers, taskExecutor, computability);
    }

    /** Computes the transmit window for a slot; returns null when the inputs or the result are invalid. */
    public static SlotWindow createTransmitPermit(FtMode mode, long slotStartMillisUtc, TimeSlotMode origin) {
        // A null mode or a negative slot start is reported through throwIllegalMessage; null is
        // returned only if that call returns.
        if (mode == null || slotStartMillisUtc < 0L) {
            RemoteDataLoader.throwIllegalMessage("Mode and non-negative slot start are required.");
            return null;
        }
        // earliest and latest are offsets from the slot start by the mode's slack and by its
        // duration.
        long earliest = slotStartMillisUtc + mode.getSlackMs();
        long latest = slotStartMillisUtc + mode.getDurationMs();
        Objects.requireNonNull(origin);
        TimeSlotMode operatorSelection = TimeSlotMode.OPERATOR_SELECTION;
        // Operator selection puts the midpoint one millisecond before the end of the mode's
        // duration; any other origin uses BelletoUtils.getSlotHalfWindow.
        long working = origin == operatorSelection
                ? mode.getDurationMs() - 1 : BelletoUtils.getSlotHalfWindow(mode);
        long midpoint = slotStartMillisUtc + working;
        long leadingLimit = Math.max(0L, 150L);
        long trailingLimit = Math.max(0L, 400L);
        // For instance, with a slot start of 30,000 ms, a duration of 12,640, slotMs 15,000 and
        // operator selection: midpoint is 42,639, start is 42,489, latest is 42,640, and end is
        // min(43,040, 44,000) = 43,040.
        long start = midpoint - leadingLimit;
        // end runs 400 ms past the transmission's end but never later than one second before the
        // slot ends.
        long end =
                Math.min(
                        latest + trailingLimit,
                        slotStartMillisUtc + mode.slotMs - 1_000L);
        // Rejected when the window starts before the slot or ends at or before the earliest point.
        if (start < slotStartMillisUtc || end <= earliest) {
            RemoteDataLoader.throwIllegalMessage("Transmit timing policy produced an invalid permit.");
            return null;
        }
        SlotWindow permit = new SlotWindow(
                mode, slotStartMillisUtc, earliest, latest, midpoint, start, end,
                origin == operatorSelection
                        ? mode.getDurationMs() - 1
                        : BelletoUtils.getSlotHalfWindow(mode));
        return permit;
    }

    /**
     * On API 30 and newer the bounds come from the window metrics minus system bars and cutout;
     * older versions use the visible display frame, or the display size when that frame is empty.
     */
    public static Rect visibleWindowBounds(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();

            // Insets are taken ignoring visibility, so bars that are hidden at the moment still
            // reduce the area.
            Insets insets =
                    metrics.getWindowInsets().getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // Width and height are floored at 1. For example, 1,080 × 2,400 bounds with a top
            // inset of 80 and a bottom inset of 48 give a 1,080 × 2,272 area from (0, 80) to
            // (1,080, 2,352).
            int width = Math.max(1, bounds.width()
                    - Math.max(0, insets.left)
                    - Math.max(0, insets.right));
            int height = Math.max(1, bounds.height()
                    - Math.max(0, insets.top)
                    - Math.max(0, insets.bottom));
            
            return new Rect(bounds.left + insets.left,
                bounds.top + insets.top,
                bounds.left + insets.left + width,
                bounds.top + insets.top + height);
        }

        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // An empty visible frame falls back to the full display size, anchored at the origin.
        if (visible.width() > 0 && visible.height() > 0) return visible;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
}
