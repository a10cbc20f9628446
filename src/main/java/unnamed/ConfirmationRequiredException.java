package unnamed;

public class ConfirmationRequiredException {
}
