package unnamed;

public class DatabaseCallbackHandler {
}
