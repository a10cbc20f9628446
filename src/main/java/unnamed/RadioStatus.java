package unnamed;

/**
 * One published TX meter reading: the power and SWR texts shown beside the radio chip, the SWR
 * colour level and the summary written to the log.
 */
public final class RadioStatus {
    /** True once a reading has been published; false for {@link #empty()}. */
    public final boolean measured;
    /** Whether the meter stream was running when the reading was published. */
    public final boolean live;
    public final MeterReadings readings;
    /** 1 WAITING_FOR_AUDIO, 2 WAITING_FOR_RF, 3 VALID; 0 when nothing was read. */
    public final int validity;
    public final String power;
    public final String swr;
    /** 1 below 1.5, 2 from 1.5 to 2.0, 3 above 2.0, 4 not shown. */
    public final int level;
    public final String summary;

    public RadioStatus(boolean measured, boolean live, MeterReadings readings, int validity,
            String power, String swr, int level, String summary) {
        this.measured = measured;
        this.live = live;
        this.readings = readings;
        this.validity = validity;
        this.power = power;
        this.swr = swr;
        this.level = level;
        this.summary = summary;
    }

    /** No reading yet: dashes for both values and the SWR level that is not shown. */
    public static RadioStatus empty() {
        return new RadioStatus(false, false, null, 0, "PWR \u2014", "SWR \u2014", 4, "");
    }
}
