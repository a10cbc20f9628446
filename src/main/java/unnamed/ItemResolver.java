package unnamed;

/**
 * Builds the CAT driver for a radio on an opened USB serial port; each radio profile carries the
 * factory for its model.
 */
public interface ItemResolver {
    RadioControl2 resolve(UsbCatPort port);

}
