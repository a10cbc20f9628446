/*
 * Holds sizing limits and state markers for a segmented semaphore. segmentSize and maxSpinCycles
 * are read once at class initialization through AdifParser.readIntProperty, keyed by the named
 * properties, and the four ElementValue markers are distinct shared instances.
 */
package unnamed;

public abstract class SemaphoreConstants {
   public static final int segmentSize = AdifParser.readIntProperty(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
   public static final ElementValue permitState = new ElementValue(2, "PERMIT");
   public static final ElementValue takenState = new ElementValue(2, "TAKEN");
   public static final ElementValue brokenState = new ElementValue(2, "BROKEN");
   public static final ElementValue cancelledState = new ElementValue(2, "CANCELLED");
   public static final int maxSpinCycles = AdifParser.readIntProperty(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
}
