/*
 * A one-shot completion handle for a radio session that a RadioStartupHelper holds in its state
 * field. complete acts only on its first call, and only while the helper still points at this
 * session.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RadioSession2 {
    public final Object owner;
    public boolean closed;

    public RadioSession2(Map map, boolean closed) {
        this.owner = Collections.unmodifiableMap(new LinkedHashMap(map));
        this.closed = closed;
    }

    public void complete(boolean completed) {
        // Later calls return early, so a cleanup outcome is applied at most once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        RadioStartupHelper helper = (RadioStartupHelper) this.owner;
        // A session the helper has already replaced changes nothing.
        if (helper.state == this) {
            // On failure helper.state keeps pointing at this session; a pending non-strict attempt
            // is dropped, its startup marked cleanupFailed and the failure shown and reported.
            if (!completed) {
                helper.statusMessage = "Radio cleanup could not be confirmed. The next radio session remains disabled.";
                StartupAttempt attempt = (StartupAttempt) helper.timer;
                // The pending attempt is taken out of timer in both branches, so it is acted on at
                // most once.
                helper.timer = null;
                // Strict attempts are discarded with no report and no restart.
                if (attempt != null && !attempt.strict) {
                    RadioStartup startup = (RadioStartup) ((StartupCallback) attempt.callback).session;
                    startup.cleanupFailed = true;
                    AppSupport support = startup.support;
                    ((ActivityBinding) ((MainActivity) support.primary).services.host)
                            .showStatus("Radio cleanup could not be confirmed. The next radio session remains disabled.");
                    support.reportFailure("Radio cleanup could not be confirmed. The next radio session remains disabled.");
                    return;
                }
            } else {
                // Success releases the helper and starts the waiting non-strict attempt.
                helper.state = null;
                StartupAttempt attempt = (StartupAttempt) helper.timer;
                helper.timer = null;
                if (attempt != null && !attempt.strict) {
                    helper.startApplication(attempt);
                }
            }
        }
    }

    public RadioSession2(Object owner) {
        this.owner = owner;
    }

    public RadioSession2(Object plan, boolean closed) {
        this.owner = plan;
        this.closed = closed;
    }
}
