/*
 * Holds a DatabaseTransfer, a name and two suppliers whose strings are read each time openFile
 * runs and passed, with the name, to writeDiagnostics.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

// Creates a diagnostics bundle named by this opener from the two supplied values.
public final class FileOpener {
    public final DatabaseTransfer store;
    public final String name;
    public final DiagnosticsSupplier firstSupplier;
    public final DiagnosticsSupplier secondSupplier;

    public FileOpener(DatabaseTransfer store, DiagnosticsSupplier firstSupplier, DiagnosticsSupplier secondSupplier, String name) {
        this.store = store;
        this.firstSupplier = firstSupplier;
        this.secondSupplier = secondSupplier;
        this.name = name;
    }

    public File openFile() throws IOException {
        // Throws ClassCastException if the store's dependencies are not a
        // RadioOperatingController.
        RadioOperatingController usb = (RadioOperatingController) this.store.dependencies;
        String str1 = (String) this.firstSupplier.get();
        String str2 = (String) this.secondSupplier.get();
        return usb.writeDiagnostics(this.name, str1, str2);
    }

    /**
     * Same fields as the first constructor; only the position of the name parameter differs, which
     * keeps the two overloads distinct.
     */
    public FileOpener(DatabaseTransfer store, String name, DiagnosticsSupplier firstSupplier, DiagnosticsSupplier secondSupplier) {
        this.store = store;
        this.name = name;
        this.firstSupplier = firstSupplier;
        this.secondSupplier = secondSupplier;
    }
}
