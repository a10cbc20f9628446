package unnamed;

public class QsoHandler {
}
