package unnamed;

/**
 * RF power state. It keeps an override separate from the default power and
 * converts percentage requests to the unsigned 0-255 power representation.
 */
public final class RfPowerState {
    public Integer powerOverride;
    public Integer defaultPower;
    public ScheduledRequestKey currentSetting;
    public ScheduledRequestKey pendingSetting;
    public boolean dirty;
    public boolean armed;
    public int cachedPower;

    public void update(
            ScheduledRequestKey currentSetting,
            Integer defaultPower,
            Integer operatorOverride,
            boolean autoVariantActive) {
        // A change only marks the state dirty when it is armed, so the cached power is bypassed
        // after any update.
        if (armed) {
            dirty = true;
        }
        this.currentSetting = currentSetting;
        this.defaultPower = defaultPower;
        // The operator override survives only while the auto variant is active. Otherwise it is
        // dropped and the default power applies.
        this.powerOverride = autoVariantActive ? operatorOverride : null;
    }

    public int getPower() {
        // The cached power is used only while armed and not dirty.
        if (armed && !dirty) {
            return cachedPower;
        }
        Integer basePower = powerOverride != null
                ? powerOverride : defaultPower;
        // With neither an override nor a default, the power reports 0.
        return basePower == null
                ? 0
                : ActivationUtils.toRfPowerPercent(basePower);
    }

    /**
     * Builds a power adjustment for the given percentage, reusing the current
     * unsigned 0-255 value when it already maps to that percentage.
     */
    public RfAdjustment createPowerState(
            int rfPercent,
            ScheduledRequestKey setting) {
        // A null setting produces no adjustment.
        if (setting == null) {
            return null;
        }

        Integer basePower = powerOverride != null
                ? powerOverride : defaultPower;
        int radioPower;
        // Reusing the stored raw value when it already maps to the requested percentage keeps
        // repeated requests from drifting through rounding.
        if (basePower != null
                && ActivationUtils.toRfPowerPercent(basePower) == rfPercent) {
            radioPower = basePower;
        } else {
            // The 0–100 check applies only on the conversion path. A matching stored value skips
            // it.
            if (rfPercent < 0 || rfPercent > 100) {
                RemoteDataLoader.throwIllegalMessage(
                        "RF power percentage must be 0\u2013100.");
                return null;
            }
            // For example, 50% gives 50 * 255 / 100 = 127.5, rounded to 128. 0% gives 0 and 100%
            // gives 255.
            radioPower = Math.round(rfPercent * 255.0F / 100.0F);
        }

        return new RfAdjustment(
                radioPower,
                setting);
    }
}
