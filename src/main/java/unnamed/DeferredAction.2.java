package unnamed;

/**
 * Only logs a message. Kind 0 logs a skipped automatic caller and kind 1 a rejected closeout
 * retry. Kind 2 logs a failed closeout preparation, and any other kind a failed CQ auto-start.
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final QsoActionPanel target;
    public final Owner owner;

    public DeferredAction(QsoActionPanel target, Owner owner, int kind) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                QsoActionPanel panel = this.target;
                Owner owner = this.owner;
                ((AppActivityHolder) panel.host).logByKind("Automatic caller skipped: call=" + owner.call + " reason=activation-duplicate");
                return;
            }
            case 1: {
                QsoActionPanel panel = this.target;
                Owner target = this.owner;
                AppActivityHolder host = (AppActivityHolder) panel.host;
                StringBuilder builder = new StringBuilder("Inbound closeout retry rejected by workflow boundary: call=");
                builder.append(target.call);
                builder.append(" phase=");
                builder.append(((QsoRecorder) panel.stateHolder).getState().name());
                builder.append(" alreadyWorked=");
                QsoRecorder recorder = (QsoRecorder) panel.stateHolder;
                boolean alreadyWorked;
                // alreadyWorked is read while holding the recorder's monitor.
                synchronized (recorder) {
                    alreadyWorked = recorder.alreadyWorked;
                }
                builder.append(alreadyWorked);
                host.logByKind(builder.toString());
                return;
            }
            case 2: {
                QsoActionPanel panel = this.target;
                Owner data = this.owner;
                ((AppActivityHolder) panel.host).logByKind("Inbound closeout retry failed to prepare: call=" + data.call);
                return;
            }
            // Kind 3 and any value above 2 log the CQ auto-start failure.
            default: {
                QsoActionPanel panel = this.target;
                Owner data = this.owner;
                ((AppActivityHolder) panel.host).logByKind("CQ response auto-start failed to prepare target=" + data.call
                        + "; response candidates retained for the next decode stage");
                return;
            }
        }
    }

}
