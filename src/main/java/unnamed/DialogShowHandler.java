package unnamed;

public class DialogShowHandler {
}
