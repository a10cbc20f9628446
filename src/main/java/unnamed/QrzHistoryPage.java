package unnamed;

public class QrzHistoryPage {
}
