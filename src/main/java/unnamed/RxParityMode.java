/*
 * TX parity choices for receiving, each with display labels and an OperatorId. BOTH has no single
 * parity, so its parity is null.
 */
package unnamed;

public enum RxParityMode {
    EVEN_TX("Even TX", "even RX", OperatorId.EVEN),
    ODD_TX("Odd TX", "odd RX", OperatorId.ODD),
    BOTH("Both TX parities", "RX", null);

    public final String label;
    public final String rxLabel;
    public final OperatorId parity;

    RxParityMode(String label, String rxLabel, OperatorId parity) {
        this.label = label;
        this.rxLabel = rxLabel;
        this.parity = parity;
    }
}
