/*
 * Single-method contract that turns a raw list of items into one string.
 */
package unnamed;

import java.util.List;

public interface ListFormatter {

	String format(List items);
}
