/*
 * Throwable carrying an integer code; its fillInStackTrace override returns the exception itself
 * without recording a stack trace, so construction skips stack capture.
 */
package unnamed;

public class CodedException extends Throwable {
    public final int code;

    public CodedException(int i, String str) {
        super(str);
        this.code = i;
    }

    @Override
    public final Throwable fillInStackTrace() {
        int i = this.code;
        synchronized (this) {
            switch (i) {
                default: {
                    return this;
                }
            }
        }
    }
}
