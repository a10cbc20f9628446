package unnamed;

public class CatLink {
}
