package unnamed;

public class ButtonOptions {
}
