package unnamed;

public class DaoKeyQuery {
}
