package unnamed;

import app.belleto.app.PskReporterUploader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The PSK Reporter link of the running activity: decodes go out through the IPFIX uploader on one
 * background thread, and reports of who heard us are kept in {@link #buffer} for the station
 * dialog. While {@link #suspended} is set, nothing is uploaded.
 */
public final class PskReporterClient {
    /** Windows waiting for the upload thread; a full queue rejects the newest window. */
    private static final int MAX_QUEUED_WINDOWS = 8;

    public final PskReporterUploader uploader;
    public final ThreadPoolExecutor uploadExecutor;
    public final PskReportBuffer buffer = new PskReportBuffer();
    public volatile boolean suspended;
    private final Consumer<String> logger;

    public PskReporterClient(PskReporterUploader uploader, Consumer<String> logger) {
        this.uploader = uploader;
        this.logger = logger;
        this.uploadExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(MAX_QUEUED_WINDOWS), runnable -> {
                    Thread thread = new Thread(runnable, "psk-reporter-upload");
                    thread.setDaemon(true);
                    return thread;
                });
        this.uploadExecutor.allowCoreThreadTimeOut(true);
    }

    public void log(String message) {
        if (logger != null) {
            logger.accept(message);
        }
    }
}
