/*
 * Describes how one driver recognizes its USB control device and audio endpoint, opens a CDC port
 * and builds its controller. Identity tokens are stored upper-cased and trimmed, and device names
 * are normalized the same way before a substring test. openTransport checks the device and
 * createController checks the transport before acting, so the factory never receives a transport
 * type it cannot cast.
 */
package app.belleto.app;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Locale;

/**
 * Static identity and construction policy for one installed radio driver.
 * A descriptor holds no USB connection state or handles.
 */
final class RadioDriverDescriptor {
    /**
     * Wildcard for vendorId or productId that matches any candidate ID.
     */
    static final int ANY_ID = -1;

    interface ControllerFactory {
        RadioController create(RadioControlTransport transport) throws IOException;
    }

    final RadioModel model;
    final RadioCapabilities capabilities;
    private final int vendorId;
    private final int productId;
    private final String controlIdentityToken;
    private final String audioIdentityToken;
    private final int cdcPortIndex;
    private final boolean asciiTransport;
    private final ControllerFactory controllerFactory;

    RadioDriverDescriptor(RadioModel model, int vendorId, int productId,
                          String controlIdentityToken, String audioIdentityToken,
                          int cdcPortIndex, boolean asciiTransport,
                          ControllerFactory controllerFactory) {
        this.model = model;
        // Capabilities are derived from the model once, at construction.
        this.capabilities = RadioCapabilities.forModel(model);
        this.vendorId = vendorId;
        this.productId = productId;
        this.controlIdentityToken = normalize(controlIdentityToken);
        this.audioIdentityToken = normalize(audioIdentityToken);
        this.cdcPortIndex = cdcPortIndex;
        this.asciiTransport = asciiTransport;
        this.controllerFactory = controllerFactory;
    }

    boolean matchesControlDevice(UsbDevice device) {
        if (device == null || !CdcAcmPort.isSupported(device)) return false;
        return matchesControlIdentity(device.getVendorId(), device.getProductId(),
                device.getProductName(), device.getManufacturerName());
    }

    boolean matchesControlIdentity(int candidateVendorId, int candidateProductId,
                                   String productName, String manufacturerName) {
        // Three cases follow. When both IDs are fixed, the IDs alone decide and the name token is
        // ignored. A fixed vendor with a wildcard product and no token matches the whole vendor.
        // Every other case needs the IDs to match and a non-empty token inside the product and
        // manufacturer names.
        boolean vendorMatches = vendorId == ANY_ID || vendorId == candidateVendorId;
        boolean productMatches = productId == ANY_ID || productId == candidateProductId;
        if (vendorId != ANY_ID && productId != ANY_ID) {
            return vendorMatches && productMatches;
        }
        if (vendorId != ANY_ID && productId == ANY_ID
                && controlIdentityToken.isEmpty()) {
            // Vendor-wide rule without a name token.
            return vendorMatches;
        }
        // With both IDs as wildcards, a device named "QMX Transceiver" normalizes to text
        // containing "QMX" and matches. An empty token always fails here.
        return vendorMatches && productMatches
                && !controlIdentityToken.isEmpty()
                && normalize(productName + " " + manufacturerName)
                        .contains(controlIdentityToken);
    }

    boolean matchesAudioEndpoint(String audioDeviceName) {
        // An empty audio token never matches, so a descriptor without one claims no audio
        // endpoint.
        return !audioIdentityToken.isEmpty()
                && normalize(audioDeviceName).contains(audioIdentityToken);
    }

    RadioControlTransport openTransport(UsbManager usb, UsbDevice device)
            throws IOException {
        if (!matchesControlDevice(device)) {
            throw new IOException(model.label
                    + " driver does not own this USB control device.");
        }
        // Opens the CDC ACM port at this driver's cdcPortIndex.
        return CdcAcmPort.open(usb, device, cdcPortIndex);
    }

    RadioController createController(RadioControlTransport transport)
            throws IOException {
        if (transport == null) throw new IOException("Radio control transport is required.");
        // This runs before the factory because the ASCII drivers' factories cast the transport to
        // AsciiRadioControlTransport.
        if (asciiTransport && !(transport instanceof AsciiRadioControlTransport)) {
            throw new IOException(model.label
                    + " requires an ASCII radio-control transport.");
        }
        return controllerFactory.create(transport);
    }

    private static String normalize(String value) {
        // Null becomes an empty string, and upper-casing with Locale.US makes matching independent
        // of the device's default locale.
        return value == null ? "" : value.toUpperCase(Locale.US).trim();
    }
}
