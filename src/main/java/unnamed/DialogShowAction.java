package unnamed;

public class DialogShowAction {
}
