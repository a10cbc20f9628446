package unnamed;

public class AreaTally {
}
