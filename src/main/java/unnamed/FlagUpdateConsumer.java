package unnamed;

import java.util.function.Consumer;

/**
 * Handles a SettingsResult. Only an OK result whose value is Boolean.TRUE replaces the
 * controller's FlagPair. The success flag goes on to the next consumer in every case.
 */
public final class FlagUpdateConsumer
        implements Consumer {
    public final RadioOperatingController controller;
    public final boolean applyFirst;
    public final boolean applySecond;
    public final Consumer next;

    public FlagUpdateConsumer(RadioOperatingController controller, boolean bl, boolean bl2, Consumer consumer) {
        this.controller = controller;
        this.applyFirst = bl;
        this.applySecond = bl2;
        this.next = consumer;
    }

    @Override
    public final void accept(Object object) {
        SettingsResult result = (SettingsResult) object;
        boolean bl;
        if (result.isOk() && Boolean.TRUE.equals(result.value)) {
            bl = true;
        } else {
            bl = false;
        }
        if (bl) {
            RadioOperatingController controller = this.controller;
            // applyFirst picks which half is replaced by applySecond. applyFirst true gives
            // FlagPair(applySecond, old second). applyFirst false gives FlagPair(old first,
            // applySecond).
            boolean second = this.applyFirst ? this.applySecond : ((FlagPair) controller.listener).first;
            boolean flag = this.applyFirst ? ((FlagPair) controller.listener).second : this.applySecond;
            controller.listener = new FlagPair(second, flag);
        }
        // A failed or non-true result still reaches next, as Boolean.FALSE.
        this.next.accept(Boolean.valueOf(bl));
    }
}
