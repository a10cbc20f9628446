package unnamed;

public class CwBlock {
}
