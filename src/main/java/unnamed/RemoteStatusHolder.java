package unnamed;

/**
 * The telemetry monitor's poll timer slot. The monitor creates one with itself and keeps it for
 * its lifetime; nothing is read from it yet.
 */
public final class RemoteStatusHolder {
}
