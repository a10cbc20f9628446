package unnamed;

/** Marks a CI-V radio model that has no secondary XIT control, so its XIT steps are skipped. */
public interface CivRadioWithoutXit {
}
