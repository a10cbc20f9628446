package unnamed;

/**
 * A contact as the activation log keeps it on storage; the export merges these with the contacts
 * still in memory, matching them by the contact's activation session.
 */
public final class StoredContact {
    public final QsoRecord2 contact;

    public StoredContact(QsoRecord2 contact) {
        this.contact = contact;
    }

    public String sessionId() {
        return contact.activitySessionId;
    }
}
