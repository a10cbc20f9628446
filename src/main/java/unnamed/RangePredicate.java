package unnamed;

import java.util.function.Predicate;

/** Bound test: mode 0 checks an Integer, any other mode a KeyPosition's start. */
public final class RangePredicate implements Predicate {
	public final int mode;
	public final int limit;

	public RangePredicate(int limit, int mode) {
		this.mode = mode;
		this.limit = limit;
	}

	@Override
	public final boolean test(Object value) {
		switch (mode) {
			case 0:
				// Inclusive bound for Integers.
				return ((Integer) value).intValue() <= limit;
			default:
				// Exclusive bound on the start position.
				return ((KeyPosition) value).start < limit;
		}
	}
}
