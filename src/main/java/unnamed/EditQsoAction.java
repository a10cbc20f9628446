package unnamed;

public class EditQsoAction {
}
