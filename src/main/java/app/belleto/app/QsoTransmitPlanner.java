/*
 * Decides whether a QSO transmission may proceed, returning the first blocking reason or NONE when
 * every condition is satisfied. Input carries one boolean per condition, and evaluate checks them
 * in a fixed order.
 */
package app.belleto.app;

final class QsoTransmitPlanner {
    enum Block {
        NONE,
        BACKGROUND,
        OPERATOR_HOLD,
        SWR_PROTECTION,
        TRANSMIT_BUSY,
        RADIO_NOT_READY,
        NO_DRAFT,
        NO_CAT_DEVICE,
        CAT_PERMISSION,
        NO_TX_AUDIO
    }

    static final class Input {
        final boolean foreground;
        final boolean authorized;
        final boolean swrBlocked;
        final boolean transmitBusy;
        final boolean radioReady;
        final boolean draftPresent;
        final boolean catPresent;
        final boolean catPermission;
        final boolean txAudioPresent;

        Input(boolean foreground,
                     boolean authorized,
                     boolean swrBlocked,
                     boolean transmitBusy,
                     boolean radioReady,
                     boolean draftPresent,
                     boolean catPresent,
                     boolean catPermission,
                     boolean txAudioPresent) {
            this.foreground = foreground;
            this.authorized = authorized;
            this.swrBlocked = swrBlocked;
            this.transmitBusy = transmitBusy;
            this.radioReady = radioReady;
            this.draftPresent = draftPresent;
            this.catPresent = catPresent;
            this.catPermission = catPermission;
            this.txAudioPresent = txAudioPresent;
        }
    }

    /**
     * The order sets which reason is reported when several apply. An unauthorized operator with
     * SWR blocked gets OPERATOR_HOLD, and a null input is treated as BACKGROUND. Reordering the
     * checks changes which block callers see.
     */
    Block evaluate(Input input) {
        if (input == null || !input.foreground) return Block.BACKGROUND;
        if (!input.authorized) return Block.OPERATOR_HOLD;
        if (input.swrBlocked) return Block.SWR_PROTECTION;
        if (input.transmitBusy) return Block.TRANSMIT_BUSY;
        if (!input.radioReady) return Block.RADIO_NOT_READY;
        if (!input.draftPresent) return Block.NO_DRAFT;
        if (!input.catPresent) return Block.NO_CAT_DEVICE;
        if (!input.catPermission) return Block.CAT_PERMISSION;
        if (!input.txAudioPresent) return Block.NO_TX_AUDIO;
        return Block.NONE;
    }
}
