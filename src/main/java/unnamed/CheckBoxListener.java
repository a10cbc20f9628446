package unnamed;

public class CheckBoxListener {
}
