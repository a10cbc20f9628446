package unnamed;

import java.util.ArrayList;

/** One probe of the environment; run() returns the lines or entries it found. */
public interface ProbeTask {
    ArrayList run();
}
