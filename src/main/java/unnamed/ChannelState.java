/*
 * A public class without members, so only the implicit no-argument constructor exists.
 */
package unnamed;

public class ChannelState {
}
