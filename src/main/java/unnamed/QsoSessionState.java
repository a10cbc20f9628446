package unnamed;

public class QsoSessionState {
}
