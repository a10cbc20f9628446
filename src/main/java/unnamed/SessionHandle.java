package unnamed;

/** An open operator session, as the registry hands it out and takes it back. */
public interface SessionHandle {
}
