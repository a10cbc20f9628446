package unnamed;

/**
 * Maps a log item to a Radio; whether the result can be null is left to implementations.
 */
public interface ItemResolver {
    Radio resolve(LogItem item);

}
