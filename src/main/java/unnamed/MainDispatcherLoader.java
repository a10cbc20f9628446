/*
 * Builds, once at class load, the HandlerDispatcher for the main thread. It reads the fast service
 * loader property, lists the available UiDispatcherFactory instances (here a single built-in one)
 * and takes the first. It then wraps a handler made on the main looper. With no factory or no main
 * looper, it raises a state message through SpotClient instead of creating one.
 */
package unnamed;

import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class MainDispatcherLoader {
	public static final HandlerDispatcher dispatcher;

	static {
		// Reading the field makes sure ProcessorCount is initialized first.
		int processorCount = ProcessorCount.processors;
		Object candidate = null;
		String property = null;
		try {
			property = System.getProperty("kotlinx.coroutines.fast.service.loader");
		} catch (SecurityException ignored) {
		}
		// The flag is parsed but does not change how the factory is found.
		if (property != null) {
			Boolean.parseBoolean(property);
		}

		Iterator factories;
		try {
			// A failure while listing factories is rethrown as ServiceConfigurationError, which
			// makes this class's initialization fail.
			factories = Arrays.asList(new UiDispatcherFactory[]{new UiDispatcherFactory()}).iterator();
		} catch (Throwable failure) {
			throw new ServiceConfigurationError(failure.getMessage(), failure);
		}
		factories.getClass();

		IteratorAdapter adapter = new IteratorAdapter(factories);
		Iterator loaded = IterableUtil.toList(new SingleUseSequence(adapter)).iterator();
		if (loaded.hasNext()) {
			candidate = loaded.next();
			// Any extra factories are only walked; the first one found is the one used.
			if (loaded.hasNext()) {
				((UiDispatcherFactory) candidate).getClass();
				do {
					((UiDispatcherFactory) loaded.next()).getClass();
				} while (loaded.hasNext());
			}
		}

		HandlerDispatcher created = null;
		UiDispatcherFactory dispatcherFactory = (UiDispatcherFactory) candidate;
		if (dispatcherFactory != null) {
			Looper looper = Looper.getMainLooper();
			if (looper != null) {
				created = new HandlerDispatcher(MainHandlers.createAsyncHandler(looper), false);
			} else {
				SpotClient.raiseStateMessage("The main looper is not available");
			}
		} else {
			SpotClient.raiseStateMessage("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
		}
		// dispatcher is assigned exactly once, here, and stays null if nothing was created.
		dispatcher = created;
	}
}
