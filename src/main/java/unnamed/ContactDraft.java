package unnamed;

public class ContactDraft {
}
