package unnamed;

public class ButtonStyler2 {
}
