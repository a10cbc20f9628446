package unnamed;

public class Completion2 {
}
