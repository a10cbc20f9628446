/*
 * Binds the shared Icom USB data controller to the IC-705 by passing its CI-V address and a fixed
 * four-value array, and re-exports the base class's meter conversions as static helpers.
 */
package app.belleto.app;

/** Icom IC-705 controller over CI-V. */
final class Ic705RadioController
        extends IcomUsbDataRadioController {
    static final int CIV_ADDRESS = 0xa4;

    Ic705RadioController(RadioControlTransport transport) {
        super(transport, RadioModel.IC705, "IC705", CIV_ADDRESS,
                new int[] {0x1a, 0x05, 0x01, 0x19});
    }

    static double powerPercentFromMeter(int value) {
        return IcomUsbDataRadioController.powerPercentFromMeter(value);
    }

    static double swrFromMeter(int value) {
        return IcomUsbDataRadioController.swrFromMeter(value);
    }
}
