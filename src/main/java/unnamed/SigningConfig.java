package unnamed;

/**
 * The signing settings kept with a four-text RadioOperatingController (its fifth slot). The form
 * only keeps them; no caller reads them through this type, so it declares no members.
 */
public interface SigningConfig {
}
