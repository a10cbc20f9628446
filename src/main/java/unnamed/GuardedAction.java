/*
 * Runs a stored two-argument callback only while its host is open and the host's activity is
 * neither finishing nor destroyed. Both kind values apply the same check and pass the same record
 * and program id.
 */
package unnamed;

import android.app.Activity;

import java.util.function.BiConsumer;

public final class GuardedAction implements Runnable
{
	public final int kind;
	public final ActivationLocationMap host;
	public final BiConsumer consumer;
	public final ActivationRecord first;
	public final ProgramId second;

	public GuardedAction(final ActivationLocationMap host, final BiConsumer consumer, final ActivationRecord first, final ProgramId second, final int kind) {
		this.kind = kind;
		this.host = host;
		this.consumer = consumer;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		case 0: {
			final Activity activity = this.host.activity;
			// Checked at run time, not when the task is built, because the activity can close
			// between posting and running.
			if (!this.host.closed && !activity.isFinishing() && !activity.isDestroyed()) {
				this.consumer.accept(this.first, this.second);
			}
			return;
		}
		default: {
			final Activity activity2 = this.host.activity;
			if (!this.host.closed && !activity2.isFinishing() && !activity2.isDestroyed()) {
				this.consumer.accept(this.first, this.second);
			}
			return;
		}
		}
	}
}
