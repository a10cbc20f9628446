package unnamed;

public class CatPoller {
}
