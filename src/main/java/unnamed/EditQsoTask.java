package unnamed;

public class EditQsoTask {
}
