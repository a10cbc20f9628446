/*
 * Holds either an Activation or an error message from a lookup.
 */
package unnamed;

public final class LookupResult {
	public final Activation value;
	public final String error;

	public LookupResult(Activation value, String error) {
		this.value = value;
		this.error = error;
	}

	public static LookupResult failure(String message) {
        return new LookupResult(null, message);
    }

	/**
	 * Success depends only on value, so a result that carries both a value and an error still
	 * counts as a success.
	 */
	public final boolean isSuccess() {
		return this.value != null;
	}
}
