package unnamed;

public class Band2 {
}
