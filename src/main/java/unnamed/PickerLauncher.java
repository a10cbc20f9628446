package unnamed;

/**
 * kind picks the launcher. 0 asks for location permissions, 1 takes ADIF or text types, 2 a
 * suggested database file name, 3 SQLite types, 4 audio recording permission, and any other kind
 * gzip types.
 */
public final class PickerLauncher implements Runnable
{
	public final int kind;
	public final RadioDeviceController launchers;

	public PickerLauncher(final RadioDeviceController launchers, final int kind) {
		this.kind = kind;
		this.launchers = launchers;
	}

	@Override
	public final void run() {
		switch (this.kind) {
		case 0: {
			((ExchangeBuilder) launchers.qsoController).launch(new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" });
			return;
		}
		case 1: {
			((ExchangeBuilder) launchers.qsoLauncher).launch(new String[] { "application/adif", "text/plain", "application/octet-stream", "*/*" });
			return;
		}
		case 2: {
			((ExchangeBuilder) launchers.audioManager).launch("belleto-operator-data.db");
			return;
		}
		case 3: {
			((ExchangeBuilder) launchers.controller).launch(new String[] { "application/x-sqlite3", "application/octet-stream", "*/*" });
			return;
		}
		case 4: {
			((ExchangeBuilder) launchers.useCardCorners).launch("android.permission.RECORD_AUDIO");
			return;
		}
		default: {
			((ExchangeBuilder) launchers.usbManager).launch(new String[] { "application/gzip", "application/octet-stream", "*/*" });
			return;
		}
		}
	}
}
