package unnamed;

/**
 * Marks an object that hands a spot handler to a bound service.
 */
public interface ServiceHook {
}
