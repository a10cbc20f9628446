package unnamed;

public class PendingQso {
}
