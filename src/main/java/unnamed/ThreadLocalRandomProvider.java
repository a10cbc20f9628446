/*
 * Hands out the calling thread's ThreadLocalRandom, so each thread draws from its own generator.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomBase {
    @Override // unnamed.RandomBase
    public final Random random() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
