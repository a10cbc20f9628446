/*
 * Base built with 0 whose subclasses supply a Random through random().
 */
package unnamed;

import java.util.Random;

public abstract class RandomBase extends Base {
    public abstract Random random();

    public RandomBase() {
        super(0);
    }
}
