package unnamed;

public class DaoCall {
}
