package unnamed;

public class EventLoopBase {
}
