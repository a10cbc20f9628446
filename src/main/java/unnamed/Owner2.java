/*
 * Five fixed owner values, each carrying a display label.
 */
package unnamed;

public enum Owner2 {
    QSO("QSO"),
    AUTO_CQ("Auto CQ"),
    TUNE("Tune"),
    AUTO_TUNE("Auto Tune"),
    SWR_SWEEP("SWR Sweep");

    public final String label;

    Owner2(String label2) {
        this.label = label2;
    }
}
