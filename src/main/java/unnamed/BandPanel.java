package unnamed;

/**
 * The band panel of the operating screen (controllers.bandControl, MainViewHolder.bandPanel): it
 * keeps the announcement of the QSO that was just started ("QSO|<start>|<CALL>") with the output
 * power, mode and TX slot it runs with, until the next one replaces it.
 */
public class BandPanel {
    public int outputPower;
    public FtMode mode;
    public OperatorId slot;
    public String announcement = "";

    public synchronized void announce(int outputPower, FtMode mode, OperatorId slot, String text) {
        this.outputPower = outputPower;
        this.mode = mode;
        this.slot = slot;
        this.announcement = text == null ? "" : text;
    }
}
