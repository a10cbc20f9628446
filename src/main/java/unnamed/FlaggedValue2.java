/*
 * An immutable holder pairing a HorizonProfile with active and verified flags fixed at
 * construction.
 */
package unnamed;

public final class FlaggedValue2 {

    public final HorizonProfile reference;
    public final boolean active;
    public final boolean verified;

    public FlaggedValue2(HorizonProfile reference, boolean active, boolean verified) {
        this.reference = reference;
        this.active = active;
        this.verified = verified;
    }
}
