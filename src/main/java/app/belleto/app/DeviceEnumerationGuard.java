/*
 * Wraps a device query so callers get a Result rather than a null list, null entries or a runtime
 * exception. On success the devices come back, minus null entries, in an unmodifiable list with an
 * empty problem; on failure the list is empty and the problem holds readable text.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DeviceEnumerationGuard {
    interface Query<T> {
        List<T> run();
    }

    static final class Result<T> {
        final List<T> devices;
        final String problem;

        Result(List<T> devices, String problem) {
            this.devices = devices;
            this.problem = problem;
        }

        boolean failed() {
            // An empty problem string marks success.
            return !problem.isEmpty();
        }
    }

    private DeviceEnumerationGuard() {
    }

    static <T> Result<T> run(String serviceName, Query<T> query) {
        // A null or blank service name is labelled "Device".
        String label = serviceName == null || serviceName.trim().isEmpty()
                ? "Device" : serviceName.trim();
        if (query == null) {
            return failure(label, new IllegalStateException("service unavailable"));
        }
        try {
            List<T> queried = query.run();
            if (queried == null) {
                return failure(label, new IllegalStateException(
                        "platform returned a null inventory"));
            }
            ArrayList<T> safe = new ArrayList<T>(queried.size());
            for (T device : queried) {
                if (device != null) {
                    safe.add(device);
                }
            }
            return new Result<T>(Collections.unmodifiableList(safe), "");
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught; checked throwables cannot arise from run(), and
            // Errors propagate.
            return failure(label, ex);
        }
    }

    private static <T> Result<T> failure(String label,
                                         RuntimeException ex) {
        String detail = ex.getMessage();
        if (detail == null || detail.trim().isEmpty()) {
            detail = ex.getClass().getSimpleName();
        } else {
            // Gives text such as "Audio enumeration failed: IllegalStateException: service
            // unavailable"; only the class name is kept when the message is blank.
            detail = ex.getClass().getSimpleName()
                    + ": " + detail.trim();
        }
        return new Result<T>(Collections.<T>emptyList(),
                label + " enumeration failed: " + detail);
    }
}
