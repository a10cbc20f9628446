package unnamed;

public class QueryCommand {
}
