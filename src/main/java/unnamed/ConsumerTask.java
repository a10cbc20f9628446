/*
 * Runnable that passes its stored string to its stored Consumer when run; kind picks a switch
 * case, but cases 0, 1 and the default each make the same accept call, so kind does not change
 * what happens.
 */
package unnamed;

import java.util.function.Consumer;

public final class ConsumerTask implements Runnable {
    public final int kind;
    public final Consumer consumer;
    public final String value;

    public ConsumerTask(Consumer consumer, String value, int kind) {
        this.kind = kind;
        this.consumer = consumer;
        this.value = value;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.value;
        Consumer consumer = this.consumer;
        switch (i) {
            case 0:
                consumer.accept(str);
                return;
            case 1:
                consumer.accept(str);
                return;
            default:
                consumer.accept(str);
                return;
        }
    }
}
