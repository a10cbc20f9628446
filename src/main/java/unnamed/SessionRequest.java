package unnamed;

/** What an operator session is opened for. */
public interface SessionRequest {
}
