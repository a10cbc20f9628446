package unnamed;

public class DaoAction {
}
