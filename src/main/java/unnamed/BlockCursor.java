/*
 * Declares a cursor that reads a header, reads blocks at an offset or in sequence, advances, and
 * reports its source, count and name.
 */
package unnamed;

import java.io.IOException;

public interface BlockCursor {
    CursorHeader readHeader() throws IOException;
    CursorBlock readAt(long offset) throws IOException;
    int advance(boolean peek);
    CursorSource getSource();
    int getCount();
    CursorBlock readNext() throws IOException;
    String getName();
}
