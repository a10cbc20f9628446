package unnamed;

/**
 * The CAT read that follows a CQ transmission, run once the radio is back in RX. Its result is
 * the line the transmitter adds to its report.
 */
public interface UsbCatRxStep {
    String executeCatRx();
}
