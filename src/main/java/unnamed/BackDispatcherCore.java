package unnamed;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * The state of one back dispatcher: its handlers, newest first, and the back event in progress.
 * anchor is the input that started the event, currentHandler the handler it goes to,
 * pendingEvent the request made for it; currentState is -1 while an event is in progress and 0
 * between events.
 */
public final class BackDispatcherCore {
    public final BackDispatcher owner;
    public final ArrayDeque<BackHandler> handlerStack = new ArrayDeque<>();
    /** Handlers that took part in the event in progress. */
    public final LinkedHashSet<BackHandler> activeHandlers = new LinkedHashSet<>();
    public ClickHandler2 anchor;
    public BackHandler currentHandler;
    public int currentState;
    public RequestHolder pendingEvent;
    /** Whether any registered handler is enabled, as the inputs were last told. */
    public boolean enabled;

    public BackDispatcherCore(BackDispatcher owner) {
        this.owner = owner;
    }

    /** The newest enabled handler, which a back event goes to; null when none is enabled. */
    public BackHandler topHandler() {
        for (BackHandler handler : handlerStack) {
            if (handler.enabled) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Recomputes whether a back press would be taken here. The inputs are told only on a change,
     * so each registers or unregisters its platform callback once.
     */
    public void update() {
        boolean any = topHandler() != null;
        if (any == enabled) {
            return;
        }
        enabled = any;
        for (ClickHandler2 input : owner.inputs) {
            input.onConsumedChanged(any);
        }
    }

    /** Ends the event in progress: no input, handler or request owns it any more. */
    public void finish() {
        anchor = null;
        currentHandler = null;
        currentState = 0;
        pendingEvent = null;
        activeHandlers.clear();
    }

    /** The request for the handler a back event goes to; null when no handler is enabled. */
    public RequestHolder createRequest(int index) {
        BackHandler handler = topHandler();
        if (handler == null) {
            return null;
        }
        currentHandler = handler;
        currentState = index;
        activeHandlers.add(handler);
        return new RequestHolder(handler.owner, new OnBackPressedCallbackInfo(handler.callback.handlers));
    }
}
