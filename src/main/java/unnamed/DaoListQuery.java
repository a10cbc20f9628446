package unnamed;

public class DaoListQuery {
}
