package unnamed;

public class ContactEventResult {
}
