package unnamed;

/** Links device work to the clock host whose hub (its collaborator) runs the device commands. */
public class DeviceHostLink {
    public final ClockHost host;

    public DeviceHostLink(ClockHost host) {
        this.host = host;
    }
}
