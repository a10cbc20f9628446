package unnamed;

public class Park {
}
