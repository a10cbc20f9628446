/*
 * Delivers a fixed boolean to a ResultConsumer when run, chosen by type.
 */
package unnamed;

public final class BooleanConsumerTask implements Runnable {
    public final int type;
    public final ResultConsumer consumer;

    public BooleanConsumerTask(ResultConsumer consumer, int type) {
        this.type = type;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        ResultConsumer consumer = this.consumer;
        // Only type 1 yields TRUE; 0, 2 and every other value yield FALSE, so type 5, for example,
        // reports false.
        switch (this.type) {
            case 1:
                consumer.accept(Boolean.TRUE);
                break;
            case 0:
                consumer.accept(Boolean.FALSE);
                break;
            default:
                consumer.accept(Boolean.FALSE);
                break;
            case 2:
                consumer.accept(Boolean.FALSE);
                break;
        }
    }
}
