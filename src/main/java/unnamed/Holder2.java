package unnamed;

public class Holder2 {
}
