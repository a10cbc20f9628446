package unnamed;

/**
 * One LoTW station location found in a backup: its name, a detail line (such as the grid), its
 * DXCC entity, whether its signing key is protected by a password, whether the key is in the
 * backup at all, and whether it is the location in use.
 */
public final class BackupLocation {
    public final String name;
    public final String detail;
    public final int dxcc;
    public final boolean keyProtected;
    public final boolean keyPresent;
    public final boolean active;

    public BackupLocation(String name, String detail, int dxcc, boolean keyProtected, boolean keyPresent,
            boolean active) {
        this.name = name == null ? "" : name;
        this.detail = detail == null ? "" : detail;
        this.dxcc = dxcc;
        this.keyProtected = keyProtected;
        this.keyPresent = keyPresent;
        this.active = active;
    }
}
