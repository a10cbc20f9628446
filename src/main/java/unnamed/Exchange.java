package unnamed;

public class Exchange {
}
