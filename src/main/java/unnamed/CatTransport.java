package unnamed;

public class CatTransport {
}
