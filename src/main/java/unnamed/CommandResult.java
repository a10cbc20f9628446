package unnamed;

/** What a rig command reports back. */
public interface CommandResult {
}
