package unnamed;

public class CatWork {
}
