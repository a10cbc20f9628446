/*
 * Unchecked, message-only IllegalArgumentException subtype.
 */
package unnamed;

public final class InvalidRequestException extends IllegalArgumentException {
    public InvalidRequestException(String message) {
        super(message);
    }
}
