package unnamed;

public class CommittedQso {
}
