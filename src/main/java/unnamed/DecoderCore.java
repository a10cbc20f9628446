package unnamed;

/**
 * Several small records share this class; the fields are untyped and each constructor fills the
 * ones of its record, which readers cast back. The QRZ Logbook identity keeps the book id, its
 * owner, the book's name and its first and last dates; the login and lookup replies (session key,
 * error, message, station) and the other records are filled in by the code that builds them.
 */
public final class DecoderCore {
    public Object sessionKey;
    public Object message;
    public Object error;
    public Object e;
    public Object station;
    public Object d;
    public Object clock;
    public Object first;
    public Object second;
    public Object groupedItems;
    public Object primaryItems;
    public Object secondaryItems;
    public Object tertiaryItems;
    public Object quaternaryItems;
    public Object account;
    public Object a;
    public Object apiKey;
    public String callsign;
    public Object label;
    public Object note;

    public final Object bookId;
    public final Object owner;
    public final Object name;
    public final Object startDate;
    public final Object endDate;

    /** The QRZ Logbook a key belongs to, as the book status reports it. */
    public DecoderCore(String bookId, String owner, String name, String startDate, String endDate) {
        this.bookId = bookId;
        this.owner = owner;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** A book identity needs a book id and an owner; name and dates may be empty. */
    public final boolean hasValidIdentity() {
        return bookId instanceof String && !((String) bookId).trim().isEmpty()
                && owner instanceof String && !((String) owner).trim().isEmpty();
    }

    /** A failure as shown to the operator: its message, or its class name when it has none. */
    public static String failureMessage(Throwable failure) {
        String message = failure.getMessage();
        return message == null || message.trim().isEmpty() ? failure.getClass().getSimpleName() : message;
    }
}
