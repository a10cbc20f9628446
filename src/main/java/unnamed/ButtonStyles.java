package unnamed;

public class ButtonStyles {
}
