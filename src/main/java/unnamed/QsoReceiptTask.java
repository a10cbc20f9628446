package unnamed;

public class QsoReceiptTask {
}
