package unnamed;

public class CatOpenTask {
}
