package unnamed;

public class Contact {
}
