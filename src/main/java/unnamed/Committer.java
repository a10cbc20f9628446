package unnamed;

public class Committer {
}
