package unnamed;

public class DialogResizer {
}
