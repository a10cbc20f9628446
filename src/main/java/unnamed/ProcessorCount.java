/*
 * Reads the JVM's available processor count once, when the class initialises.
 */
package unnamed;

public abstract class ProcessorCount {

    public static final int processors = Runtime.getRuntime().availableProcessors();
}
