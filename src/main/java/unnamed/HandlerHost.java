package unnamed;

public class HandlerHost {
}
