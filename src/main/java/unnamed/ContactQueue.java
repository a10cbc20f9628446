package unnamed;

public class ContactQueue {
}
