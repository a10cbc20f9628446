package unnamed;

public class HandlerNode {
}
