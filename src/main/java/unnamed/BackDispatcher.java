package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * An activity's back dispatcher. Handlers register in handlers and on core's stack; inputs (the
 * platform back callbacks, ClickHandler2) register with a priority and are told whether any
 * handler is enabled. members holds what other components add (ActivityInitializer kind 2), and
 * listener, when set, is told of each addition.
 */
public final class BackDispatcher {
    public final LinkedHashSet<BackHandler> handlers = new LinkedHashSet<>();
    public final BackDispatcherCore core = new BackDispatcherCore(this);
    public final ArrayList<ClickHandler2> inputs = new ArrayList<>();
    /** The priority of each input, at the same index as in inputs. */
    public final ArrayList<Integer> priorities = new ArrayList<>();
    public final LinkedHashSet<Object> members = new LinkedHashSet<>();
    /** A MemberListener when set. */
    public Object listener;

    /** Told of each member added to a dispatcher, with the index it was added at (-1: at the end). */
    public interface MemberListener {
        void onAdded(BackDispatcher dispatcher, Object member, int index);
    }
    /** Run when a back event finds no enabled handler; set by the dispatcher's maker. */
    public Runnable fallback;

    /**
     * Adds an input at the given priority (0 takes the event before 1). An input belongs to one
     * dispatcher only; it learns at once whether a handler is enabled.
     */
    public void register(ClickHandler2 input, int priority) {
        if (input.dispatcher != null) {
            Failures.fail("Input '", input, "' is already added to a dispatcher");
            throw null;
        }
        int index = 0;
        // Inputs stay ordered by priority; an input joins the end of its priority group.
        while (index < priorities.size() && priorities.get(index) <= priority) {
            index++;
        }
        inputs.add(index, input);
        priorities.add(index, priority);
        input.dispatcher = this;
        input.onConsumedChanged(core.enabled);
    }

    /**
     * Starts a back event from input: the input owns the event until it has been handled, and
     * event, when given, is the request already made for it.
     */
    public void attach(ClickHandler2 input, RequestHolder event) {
        input.consumed = true;
        core.anchor = input;
        core.currentState = -1;
        core.pendingEvent = event;
        BackHandler handler = core.topHandler();
        core.currentHandler = handler;
        if (handler != null) {
            core.activeHandlers.add(handler);
        }
    }
}
