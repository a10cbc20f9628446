package unnamed;

/** An event posted to the open operator sessions. */
public interface SessionEvent {
}
