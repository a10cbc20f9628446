/*
 * Abstract Runnable that carries a mutable long and an enabled flag.
 */
package unnamed;

public abstract class TimedRunnable implements Runnable
{
	public long t;
	public boolean enabled;

	public TimedRunnable(final long t, final boolean enabled) {
		this.t = t;
		this.enabled = enabled;
	}
}
