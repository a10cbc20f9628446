package unnamed;

public class PostTxPanel {
}
