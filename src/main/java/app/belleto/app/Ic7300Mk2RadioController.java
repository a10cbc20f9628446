package app.belleto.app;

/** Icom IC-7300 MK II controller, also accepting the legacy IC-7300 CI-V address. */
final class Ic7300Mk2RadioController
        extends IcomUsbDataRadioController {
    static final int CIV_ADDRESS = 0xb6;
    static final int LEGACY_IC7300_CIV_ADDRESS = 0x94;

    Ic7300Mk2RadioController(
            RadioControlTransport transport) {
        // Passes both the MK II and the legacy IC-7300 addresses to the base controller, MK II
        // first.
        super(transport, RadioModel.IC7300MK2, "IC7300MK2",
                new int[] {CIV_ADDRESS,
                        LEGACY_IC7300_CIV_ADDRESS},
                new int[] {0x1a, 0x05, 0x00, 0x85});
    }
}
