/*
 * Sink taking a slice of a short array, given by offset and length.
 */
package unnamed;

public interface ShortBufferConsumer {


    void write(short[] input, int offset, int length);
}
