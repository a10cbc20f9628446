package app.belleto.app;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import androidx.work.impl.background.systemjob.SystemJobService;

import unnamed.AdifLotwUtils;
import unnamed.AdifMode;
import unnamed.AppSingleton;
import unnamed.Clock;
import unnamed.ClockController;
import unnamed.ExecutorPool;
import unnamed.ManualSaveQueue;
import unnamed.RadioOperatingController;
import unnamed.RadioStartupHelper;
import unnamed.TaskExecutorRegistry;
import unnamed.ValueTriple;
import unnamed.WorkManagerImpl;

public final class BelletoApplication extends Application {
    public final RadioStartupHelper processEvents = new RadioStartupHelper();
    public final TaskExecutorRegistry sessionRegistry = new TaskExecutorRegistry();
    public final AdifMode settings = new AdifMode();
    /**
     * Shared by every MainActivity of the process: first is the attached radio runtime, second the
     * one activity waiting for that runtime's cleanup, third a startup failure message. All three
     * start empty; MainActivity.onCreate begins the runtime through it.
     */
    public final ValueTriple runtimeCoordinator = new ValueTriple(null, null, null);
    /** The process-wide worker pool; each activity binds its executors to it by kind. */
    public final ExecutorPool executors = new ExecutorPool();
    /** Manual QSO saves still being written, shared so an activity can wait for them. */
    public final ManualSaveQueue manualSaveQueue = new ManualSaveQueue();

    /**
     * Mode and submode start as empty strings rather than null.
     */
    public BelletoApplication() {
        settings.mode = "";
        settings.submode = "";
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        ClockController.initClock(this);
        // The work runtime of the log uploads, its tasks on the process's background pool; the
        // jobs JobScheduler starts run their work through its processor.
        WorkManagerImpl.initialize(this, new RadioOperatingController(null,
                AppSingleton.getInstance().cache.executor, null, null, null));
        SystemJobService.launcher = WorkManagerImpl.getInstance(this).processor;
        // Exit history is started only from API 30. If it fails, a fallback default text is set so
        // startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Clock.startExitHistory(this);
            } catch (RuntimeException | LinkageError failure) {
                AdifLotwUtils.defaultText = "PROCESS_EXIT|event=HISTORY_UNAVAILABLE";
            }
        }
        // A decoder that fails to initialise is logged as a warning and does not stop the
        // application from starting.
        try {
            NativeDecoder.initialize();
        } catch (RuntimeException | LinkageError failure) {
            Log.w("BelleTo", "Native decoder initialization unavailable", failure);
        }
    }
}
