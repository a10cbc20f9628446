package unnamed;

public class ButtonPool {
}
