package unnamed;

/**
 * Work run against the runtime hub on the device's transport (RuntimeServiceHub.requestDevice):
 * a ThrowingFunction under the name DeviceController implements.
 */
public interface HubFunction extends ThrowingFunction {
}
