package unnamed;

public class ConfirmButtonReset {
}
