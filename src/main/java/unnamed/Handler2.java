/*
 * Interface extending Invokable with no members of its own.
 */
package unnamed;

public interface Handler2 extends Invokable {
}
