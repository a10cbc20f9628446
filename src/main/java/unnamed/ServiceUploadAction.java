package unnamed;

import app.belleto.app.MainActivity;

import java.util.function.Consumer;

/**
 * Hands a newly saved QSO to one upload service: kind 0 queues it for Club Log, kind 1 admits it to
 * the LoTW queue. The queue step touches the databases, so it runs on the activity's scoped tasks,
 * as the QRZ commit (ActionConsumer3 kind 15) does. A service that is not set up gets nothing.
 */
public final class ServiceUploadAction implements Consumer<QsoRecord2> {
    public final ActivationSession2 session;
    public final int kind;

    public ServiceUploadAction(ActivationSession2 session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void accept(QsoRecord2 qso) {
        if (qso == null) {
            return;
        }
        MainActivity activity = ((ActivityBinding) session.host).activity;
        long now = Clock.SYSTEM.getAsLong();
        if (kind == 0) {
            ServiceLink link = (ServiceLink) activity.controllers.clublog;
            if (link == null || link.service == null) {
                return;
            }
            ClubLogUploader uploader = (ClubLogUploader) link.service;
            if (!activity.scopedTasks.submit(new UiUpdate(uploader, qso, now, 2), "clublog-queue")) {
                uploader.appLogger.logMessage("CLUBLOG|event=QUEUE_DEFERRED|record=" + qso.recordId);
            }
            return;
        }
        OperatorPanel panel = (OperatorPanel) activity.controllers.lotw;
        if (panel == null || panel.uploads == null) {
            return;
        }
        LotwUploadManager manager = (LotwUploadManager) panel.uploads;
        if (!activity.scopedTasks.submit(new UiUpdate(manager, qso, now, 6), "lotw-admission")) {
            manager.logger.publish("LOTW|event=ADMISSION_DEFERRED|record=" + qso.recordId);
        }
    }
}
