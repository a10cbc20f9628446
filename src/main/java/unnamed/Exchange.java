package unnamed;

import java.util.ArrayList;

/**
 * The exchange of the running QSO as the QSO state keeps it: the worked call, the slot parity it
 * is worked in, and the messages taken for it. The QSO completion handoff (MainActivityBridge)
 * offers a received report through acceptMessage only after it has matched call, mode, parity and
 * target; the exchange itself takes each message once, so a repeated decode of the same report,
 * or one decoded before the last message taken, is not counted as a new report.
 */
public class Exchange {
    public String call = "";
    public OperatorId parity;
    /** The texts taken, in the order they were taken. */
    public final ArrayList<String> messages = new ArrayList<>();
    /** When the last message taken was decoded; Long.MIN_VALUE before the first. */
    public long lastMessageAt = Long.MIN_VALUE;
    /**
     * The messages taken, one a line: the receive path logs it after each window as the QSO
     * decision, and hands the same lines to the decoder as its a-priori context.
     */
    public String decisionText = "";

    public synchronized boolean acceptMessage(String text, long timestamp) {
        if (timestamp < lastMessageAt || messages.contains(text)) {
            return false;
        }
        messages.add(text);
        lastMessageAt = timestamp;
        decisionText = String.join("\n", messages);
        return true;
    }

    /** A copy of the messages taken, so the caller may join it outside the QSO state's lock. */
    public synchronized ArrayList<String> decisionLines() {
        return new ArrayList<>(messages);
    }
}
