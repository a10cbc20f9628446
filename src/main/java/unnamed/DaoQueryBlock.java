package unnamed;

public class DaoQueryBlock {
}
