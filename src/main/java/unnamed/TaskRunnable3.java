/*
 * A small task object whose kind selects the work. Kind 10 runs a scoped task and then removes its
 * holder from the scope's running set. execute handles the other kinds: it detaches a network
 * request or a tracker listener, or it runs a work-database transaction and then reschedules work.
 * Kinds 1 and 2 call SchedulerHelper.scheduleWork only after runInTransaction has returned.
 */
package unnamed;

import android.net.ConnectivityManager;

import androidx.work.impl.WorkDatabase;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

public final class TaskRunnable3 implements Accessor, Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	/** Only the tracked-task shape (kind 10) sets it: the holder of the task's session. */
	public final Object third;

	public TaskRunnable3(int kind, Object first, Object second) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = null;
	}

	/** A task that a ScopedTasks submitted: it runs the task, then leaves the scope's running set. */
	public TaskRunnable3(Object owner, Object task, Object holder, int kind) {
		this.kind = kind;
		this.first = owner;
		this.second = task;
		this.third = holder;
	}

	@Override
	public final void run() {
		// Every kind other than 10 simply runs execute and discards its result.
		if (this.kind != 10) {
			execute();
			return;
		}
		ScopedTasks scope = (ScopedTasks) this.first;
		// The finally block removes the holder even when the task throws.
		try {
			((Runnable) this.second).run();
		} finally {
			// Taken under the lock that submit and close use, so close never cancels a finished task.
			synchronized (scope) {
				((LinkedHashSet<RadioSessionHolder>) scope.target).remove((RadioSessionHolder) this.third);
			}
		}
	}

	@Override
	public final Object execute() {
		int kind = this.kind;
		Object first = this.first;
		Object second = this.second;
		switch(kind) {
			default: {
				SwitchDispatcher switchDispatcher = (SwitchDispatcher)first;
				ConnectivityManager connectivityManager = (ConnectivityManager)second;
				// The default branch removes this dispatcher's entry from the shared request map,
				// all while holding SharedNetworkCallback.lock.
				synchronized (SharedNetworkCallback.lock) {
					Map map = SharedNetworkCallback.requests;
					map.remove(switchDispatcher);
					// Last request gone: drop the shared network callback
					if (map.isEmpty()) {
						TaggedLogger.get().debug(ConstraintTracking.TAG, "NetworkRequestConstraintController unregister shared callback");
						connectivityManager.unregisterNetworkCallback(SharedNetworkCallback.instance);
						// Clearing both states and the registered flag lets the next request
						// register the callback afresh.
						SharedNetworkCallback.lastState = null;
						SharedNetworkCallback.currentState = null;
						SharedNetworkCallback.registered = false;
					}
				}
				return Unit.INSTANCE;
			}
			case 0: {
				ConstraintTracker tracker = ((ChannelFlow)first).channel;
				ResultPair resultPair = (ResultPair)second;
				synchronized (tracker.lock) {
					// Tracking stops only when this call actually removed the pair and left no
					// listeners, so a repeated removal does not stop it again.
					if (tracker.listeners.remove((Object) resultPair) && tracker.listeners.isEmpty()) {
						tracker.stopTracking();
					}
					return Unit.INSTANCE;
				}
			}
			case 1: {
				final WorkManagerImpl workManager = (WorkManagerImpl)first;
				final UUID uuid = (UUID)second;
				final WorkDatabase database = workManager.workDatabase;
				// getClass fails fast with a NullPointerException when the work database is null.
				database.getClass();
				database.runInTransaction(new DispatchTask(14, workManager, uuid));
				SchedulerHelper.scheduleWork(workManager.configuration, workManager.workDatabase, workManager.schedulers);
				return Unit.INSTANCE;
			}
			case 2: {
				final String s = (String)first;
				final WorkManagerImpl workManager = (WorkManagerImpl)second;
				final WorkDatabase database = workManager.workDatabase;
				database.getClass();
				database.runInTransaction(new TaskRunnable4(database, s, workManager, 2));
				SchedulerHelper.scheduleWork(workManager.configuration, workManager.workDatabase, workManager.schedulers);
				return Unit.INSTANCE;
			}
		}
	}
}
