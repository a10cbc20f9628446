/*
 * Context element that carries a value for one ThreadLocal and is identified by a ThreadLocalKey
 * that wraps that ThreadLocal.
 */
package unnamed;

public final class ThreadLocalContextElement implements Element {
	public final Object value;
	public final ThreadLocal threadLocal;
	public final ThreadLocalKey key;

	public ThreadLocalContextElement(Object obj, ThreadLocal threadLocal) {
		this.value = obj;
		this.threadLocal = threadLocal;
		this.key = new ThreadLocalKey(threadLocal);
	}

	@Override
	public final Composable then(ContextKey key) {
		// Removes by key: a key equal to this element's key leaves the empty context, and any
		// other key leaves this element in place.
		return this.key.equals(key) ? EmptyContext.instance : this;
	}

	@Override
	public final ContextKey getKey() {
		return this.key;
	}

	@Override
	public final Object apply(Object initial, BinaryFunction operation) {
		// Folding over a single element applies the operation once, with this element as the
		// second argument.
		return operation.apply(
				initial,
                this
		);
	}

	@Override
	public final Composable merge(Composable context) {
		return BelletoUtils.filterOrSelf(this, context);
	}

	@Override
	public final String toString() {
		return "ThreadLocal(value=" + this.value + ", threadLocal = " + this.threadLocal + ")";
	}

	@Override
	public final Element observe(ContextKey key) {
		// Returns this element only for a key equal to its own key, and null otherwise.
		return this.key.equals(key) ? this : null;
	}
}
