package unnamed;

public class DaoTask {
}
