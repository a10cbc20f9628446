package unnamed;

/**
 * When a watch rule last alerted the operator about a callsign; the alert is not shown again for
 * the same pair until the rule's cooldown has passed since lastPresentedAtMillis.
 */
public final class WatchRuleCooldown {
    public final String ruleId;
    public final String callsign;
    public final long lastPresentedAtMillis;

    public WatchRuleCooldown(String ruleId, String callsign, long lastPresentedAtMillis) {
        this.ruleId = ruleId;
        this.callsign = callsign;
        this.lastPresentedAtMillis = lastPresentedAtMillis;
    }
}
