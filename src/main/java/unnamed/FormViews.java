package unnamed;

public class FormViews {
}
