package unnamed;

public class PendingContact {
}
