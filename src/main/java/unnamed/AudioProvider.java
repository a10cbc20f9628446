/*
 * Declares a single method that returns a Database as the audio source.
 */
package unnamed;

public interface AudioProvider {
    Database getSource();
}
