package unnamed;

import android.net.Network;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * What a scheduler knows at the moment it starts a work run and hands on to the worker with the
 * run's token (TxSlotTracer.dispatch): the content URIs and authorities whose change triggered the
 * run, and the network it may use. A run started without a trigger gets empty lists and no network.
 */
public final class ValidationRecord {
    public final List<Uri> triggeredContentUris;
    public final List<String> triggeredContentAuthorities;
    public final Network network;

    public ValidationRecord() {
        this(Collections.emptyList(), Collections.emptyList(), null);
    }

    public ValidationRecord(List<Uri> triggeredContentUris, List<String> triggeredContentAuthorities, Network network) {
        this.triggeredContentUris = triggeredContentUris;
        this.triggeredContentAuthorities = triggeredContentAuthorities;
        this.network = network;
    }
}
