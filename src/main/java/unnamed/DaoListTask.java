package unnamed;

public class DaoListTask {
}
