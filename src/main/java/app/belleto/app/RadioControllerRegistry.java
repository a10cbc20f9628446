/*
 * Resolves a USB control device to one driver descriptor from a fixed, ordered table, then lets
 * that descriptor open the transport and build the controller. With a known model, only that
 * model's descriptor is tried and a mismatch is an error. Otherwise the first descriptor in table
 * order whose control identity matches wins, so table order settles overlaps. Audio endpoint names
 * are checked the same way against each descriptor's audio token. The class holds no mutable
 * state.
 */
package app.belleto.app;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Static registry of installed radio drivers. */
final class RadioControllerRegistry {
    private static final int ICOM_VENDOR_ID = 0x0C26;
    private static final int IC705_PRODUCT_ID = 0x0036;
    private static final int QRP_LABS_VENDOR_ID = 0x0483;
    private static final int QMX_QDX_PRODUCT_ID = 0xA34C;

    /**
     * Order matters here: the name-token entries come before the two RadioModel.UNKNOWN fallbacks,
     * so a device whose name carries a model token is bound to that model. A device that matches
     * only by its IDs falls through to a fallback. For example, a device with the fifth entry's
     * vendor and product IDs named "QDX Transceiver" matches the second entry; a name without
     * either token reaches the fifth entry, which probes the radio through
     * createQrpLabsController.
     */
    private static final List<RadioDriverDescriptor> DRIVERS = Collections.unmodifiableList(Arrays.asList(
        new RadioDriverDescriptor(RadioModel.QMX, RadioDriverDescriptor.ANY_ID, RadioDriverDescriptor.ANY_ID,
                "QMX", "QMX", 0, true, transport ->
                new QmxRadioController((AsciiRadioControlTransport) transport)),
        new RadioDriverDescriptor(RadioModel.QDX, RadioDriverDescriptor.ANY_ID, RadioDriverDescriptor.ANY_ID,
                "QDX", "QDX", 0, true, transport ->
                new QdxRadioController((AsciiRadioControlTransport) transport)),
        new RadioDriverDescriptor(RadioModel.IC705, ICOM_VENDOR_ID, IC705_PRODUCT_ID,
                "IC-705", "USB AUDIO CODEC", 0, false, Ic705RadioController::new),
        new RadioDriverDescriptor(RadioModel.IC7300MK2, ICOM_VENDOR_ID,
                RadioDriverDescriptor.ANY_ID, "IC-7300MK2", "USB AUDIO DEVICE", 0,
                false, Ic7300Mk2RadioController::new),
        new RadioDriverDescriptor(RadioModel.UNKNOWN, QRP_LABS_VENDOR_ID,
                QMX_QDX_PRODUCT_ID, "", "", 0, true,
                RadioControllerRegistry::createQrpLabsController),
        new RadioDriverDescriptor(RadioModel.UNKNOWN, ICOM_VENDOR_ID,
                RadioDriverDescriptor.ANY_ID, "", "USB AUDIO DEVICE", 0, false,
                Ic7300Mk2RadioController::new)));

    private RadioControllerRegistry() {}

    static List<RadioDriverDescriptor> installedDrivers() {
        return DRIVERS;
    }

    static RadioDriverDescriptor descriptorFor(UsbDevice device, RadioModel knownModel)
            throws IOException {
        // A null model is treated as UNKNOWN, which selects the table scan below.
        RadioModel hint = knownModel == null ? RadioModel.UNKNOWN : knownModel;
        if (hint != RadioModel.UNKNOWN) {
            RadioDriverDescriptor descriptor = descriptorForModel(hint);
            // descriptorForModel returns the first entry for the model, so a hinted model is
            // tested against that one descriptor only.
            if (descriptor == null || !descriptor.matchesControlDevice(device)) {
                throw new IOException("Selected USB device does not match the "
                        + hint.label + " driver.");
            }
            return descriptor;
        }
        for (RadioDriverDescriptor descriptor : DRIVERS) {
            if (descriptor.matchesControlDevice(device)) return descriptor;
        }
        throw new IOException("No installed radio driver recognizes this USB control device.");
    }

    static RadioDriverDescriptor descriptorForModel(RadioModel model) {
        for (RadioDriverDescriptor descriptor : DRIVERS) {
            if (descriptor.model == model) return descriptor;
        }
        return null;
    }

    /**
     * Turns descriptorFor's exception into false; only the unhinted table scan is used.
     */
    static boolean supportsControlDevice(UsbDevice device) {
        try {
            descriptorFor(device, RadioModel.UNKNOWN);
            return true;
        } catch (IOException unsupported) {
            return false;
        }
    }

    /**
     * This method and create each resolve the descriptor again, so the same device and model must
     * be passed to both for the transport and the controller to come from one driver.
     */
    static RadioControlTransport openTransport(UsbManager usb, UsbDevice device,
                                               RadioModel knownModel) throws IOException {
        return descriptorFor(device, knownModel).openTransport(usb, device);
    }

    static RadioController create(RadioControlTransport transport, UsbDevice device,
                                  RadioModel knownModel) throws IOException {
        return descriptorFor(device, knownModel).createController(transport);
    }

    /**
     * Unlike descriptorFor, this never throws; a device matched only by a fallback entry, or by no
     * entry, yields UNKNOWN.
     */
    static RadioModel hintedModel(UsbDevice device) {
        for (RadioDriverDescriptor descriptor : DRIVERS) {
            if (descriptor.matchesControlDevice(device)) return descriptor.model;
        }
        return RadioModel.UNKNOWN;
    }

    static boolean isInstalledRadioAudioEndpoint(String name) {
        for (RadioDriverDescriptor descriptor : DRIVERS) {
            if (descriptor.matchesAudioEndpoint(name)) return true;
        }
        return false;
    }

    /**
     * A null or UNKNOWN model accepts any installed driver's audio token; a named model accepts
     * only its own descriptor's token.
     */
    static boolean audioEndpointMatches(RadioModel model, String name) {
        RadioModel resolved = model == null ? RadioModel.UNKNOWN : model;
        if (resolved == RadioModel.UNKNOWN) return isInstalledRadioAudioEndpoint(name);
        RadioDriverDescriptor descriptor = descriptorForModel(resolved);
        return descriptor != null && descriptor.matchesAudioEndpoint(name);
    }

    private static RadioController createQrpLabsController(RadioControlTransport transport)
            throws IOException {
        // createController guards this cast, because this descriptor is marked as needing an ASCII
        // transport.
        AsciiRadioControlTransport ascii = (AsciiRadioControlTransport) transport;
        // Asks the radio to identify itself through transactForReplies, passing the fixed query,
        // 800 as the wait argument and "VN" as the expected reply. A null reply becomes an empty
        // string and so ends in the exception below.
        String reply = ascii.transactForReplies("VN;OM;", 800, "VN");
        String identity = reply == null ? "" : reply.toUpperCase(Locale.US);
        // The reply is upper-cased with Locale.US, so the checks ignore case. The QMX tokens are
        // tested before QDX, so a reply containing both yields a QmxRadioController.
        if (identity.contains("QMX") || identity.contains("OMQC")) {
            return new QmxRadioController(ascii);
        }
        if (identity.contains("QDX")) return new QdxRadioController(ascii);
        throw new IOException("QRP Labs USB device did not identify itself as QMX or QDX.");
    }
}
