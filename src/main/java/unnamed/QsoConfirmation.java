package unnamed;

public class QsoConfirmation {
}
