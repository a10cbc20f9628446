/*
 * Unchecked argument exception that carries an integer code and a detail string instead of a
 * message.
 */
package unnamed;

public final class CodedArgumentException extends IllegalArgumentException {

    public final int code;
    public final String detail;
    public CodedArgumentException(int kind, String detail) {
        super();
        code = kind;
        this.detail = detail;
    }
}
