package unnamed;

public class QsoQueue {
}
