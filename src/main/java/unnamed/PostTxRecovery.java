package unnamed;

import java.util.Locale;

public final class PostTxRecovery {
	public static final PostTxRecovery NO_RECOVERY;
	/** The window was not watched for recovery (the receiver was already back); it counts as clean. */
	public static final PostTxRecovery NOT_TRACKED;
	public String message;
	public boolean ok;
	/**
	 * For a line read (kind 2): the line ran past the reader's length limit, so its text is only a
	 * prefix and the record must not be parsed.
	 */
	public boolean pending;

	static {
		NO_RECOVERY = new PostTxRecovery("no post-TX recovery pending", true);
		NOT_TRACKED = new PostTxRecovery("post-TX recovery not tracked", true);
	}

	public PostTxRecovery() {
		super();
	}

	public PostTxRecovery(final String s, final boolean b) {
		super();
		this.ok = b;
		this.message = s;
	}

	/**
	 * Only any == 4 turns a null message into an empty string; other values keep it as given.
	 */
	public PostTxRecovery(final String message, final int any, final boolean ok) {
		super();
		switch (any) {
			case 4: {
				this.message = message == null ? "" : message;
				this.ok = ok;
				break;
			}
			default: {
				this.message = message;
				this.ok = ok;
				this.pending = any == 2 && ok;
				break;
			}
		}
	}

	/**
	 * ok requires b and both counts above zero. The message is trimmed, so s must not be null.
	 */
	public PostTxRecovery(final boolean b, final int n, final int n2, final long n3, final String s) {
		super();
		this.ok = (b && n > 0 && n2 > 0);
		Math.max(0, n);
		Math.max(0, n2);
		Math.max(0L, n3);
		this.message = s.trim();
	}

	/**
	 * Locale.US keeps the upper-casing independent of the device locale.
	 */
	public static String normalize(final String s) {
		if (s == null) {
			return "";
		}
		return s.trim().toUpperCase(Locale.US);
	}
}
