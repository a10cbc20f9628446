package unnamed;

import java.util.Random;

// Supplies the Random held by a thread-local holder.
public final class RandomProvider extends RandomBase {
    public final ThreadLocalHolder holder = new ThreadLocalHolder();

    public RandomProvider() {
    }

    /**
     * The holder must yield a Random, otherwise the cast throws.
     */
    @Override public final Random random() {
        Object o = this.holder.get();
        return (Random) o;
    }
}
