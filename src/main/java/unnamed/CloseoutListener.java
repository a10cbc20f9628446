package unnamed;

public class CloseoutListener {
}
