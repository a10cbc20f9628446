package unnamed;

public class AllRowsQuery {
}
