package unnamed;

/**
 * The last check before the radio is keyed: it returns normally when keying may go ahead and
 * throws when it must not (the transmission was cancelled, its lease is gone or its timing permit
 * has run out).
 */
public interface TxKeyingCheck {
    void checkBeforeKeying();
}
