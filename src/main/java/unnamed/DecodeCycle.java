package unnamed;

import java.util.List;

/** The decodes of one receive window of a mode, as the decode history keeps them. */
public class DecodeCycle {
    public final FtMode mode;
    public final long windowStart;
    public final List decodes;

    public DecodeCycle(FtMode mode, long windowStart, List decodes) {
        this.mode = mode;
        this.windowStart = windowStart;
        this.decodes = decodes;
    }
}
