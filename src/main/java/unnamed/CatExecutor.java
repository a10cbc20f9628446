package unnamed;

public class CatExecutor {
}
