/*
 * Holds a frequency in MHz, an index and a MAC address for one sample; the rssi and
 * constraintFactor arrays passed in are not kept.
 */
package unnamed;

public final class BandSample {
    public final double frequencyMhz;
    public final int index;
    public final String macAddress;

    public BandSample(double frequencyMhz, int index, String macAddress, double[] rssi, double[] constraintFactor) {
        this.frequencyMhz = frequencyMhz;
        this.index = index;
        this.macAddress = macAddress;
        // throws if the array is null
        constraintFactor.clone();
    }
}
