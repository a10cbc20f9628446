package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An upload of log rows queued on the log-store controller's worker (RuntimeServiceHub.uploadRows,
 * kind 3), the sibling of the remote-history import (DispatchRunnable kind 3): each frozen row is
 * handed to the response mapper, which sends it and gives the service's response, in row order,
 * and the progress hears every row sent. The callback receives the responses as a read-only list,
 * or the failure that stopped the upload (the same consumer hears a refused enqueue).
 */
public class ContactQueue implements Runnable {
    public final RadioOperatingController owner;
    public final List rows;
    public final Function responseMapper;
    public final String operation;
    public final String label;
    public final UploadProgress progress;
    public final Consumer callback;
    public final int kind;

    public ContactQueue(RadioOperatingController owner, List rows, Function responseMapper, String operation,
            String label, UploadProgress progress, Consumer callback, int kind) {
        this.owner = owner;
        this.rows = rows;
        this.responseMapper = responseMapper;
        this.operation = operation;
        this.label = label;
        this.progress = progress;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 3) {
            throw new IllegalStateException("Unknown contact queue kind " + kind);
        }
        int total = rows.size();
        ArrayList responses = new ArrayList(total);
        try {
            for (int i = 0; i < total; i++) {
                responses.add(responseMapper.apply((Map) rows.get(i)));
                if (progress != null) {
                    progress.onProgress(i + 1, total);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            callback.accept(failure);
            return;
        }
        callback.accept(Collections.unmodifiableList(responses));
    }
}
