package unnamed;

public class QrzCache {
}
