package unnamed;

import java.util.Locale;

/** One line of message text as the clock view lists it: trimmed, upper case, never blank. */
public final class TextMessage {
    public final String text;

    private TextMessage(String text) {
        this.text = text;
    }

    public static TextMessage parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Message text is required");
        }
        return new TextMessage(text.trim().toUpperCase(Locale.US));
    }

    @Override
    public String toString() {
        return text;
    }
}
