package unnamed;

public class DialogSize {
}
