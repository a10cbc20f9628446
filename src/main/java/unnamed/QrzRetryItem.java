package unnamed;

public class QrzRetryItem {
}
