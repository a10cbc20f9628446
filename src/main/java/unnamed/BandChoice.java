package unnamed;

/**
 * The band that a guidance card's action offers to switch to; NONE when the card offers no band
 * change (its action is then the stop mode, if any).
 */
public enum BandChoice {
    NONE;
}
