/*
 * Runnable that forwards its text to the logbook handler's state bridge as a MonitorTask. The task
 * carries the client currently held in the handler's AtomicReference store and the handler's
 * settings as a string.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class ReplyDispatcher implements Runnable {
    public final String text;
    public final MqttClient owner;
    public final int kind;

    public ReplyDispatcher(MqttClient owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        // Both branches build the same task, except that kind 0 passes 1 as the final argument and
        // every other kind passes 0.
        switch (kind) {
            default: {
                LogbookRepository session = owner.handler;
                MqttClient stored = (MqttClient) ((AtomicReference) session.store).get();
                StateBridge monitor = ((RadioLogger) session.sessionKey).bridge;
                String user = (String) session.settings;
                monitor.post(new MonitorTask(session, user, stored, text, 0));
                return;
            }
            case 0:
                LogbookRepository handler = owner.handler;
                MqttClient client = (MqttClient) ((AtomicReference) handler.store).get();
                StateBridge bridge = ((RadioLogger) handler.sessionKey).bridge;
                String callsign = (String) handler.settings;
                bridge.post(new MonitorTask(handler, callsign, client, text, 1));
                return;
        }
    }
}
