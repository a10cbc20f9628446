package unnamed;

/**
 * The LoTW panel's provider slot as the panel builds it: the probe (the LoTW backup store), the
 * logbook services and the panel view, kept together for the panel's role.
 */
public final class ConnectivityBanner {
    public final LotwBackupStore probe;
    public final LogbookRepository services;
    public final LotwBackupDialogController panelView;

    public ConnectivityBanner(LotwBackupStore probe, LogbookRepository services, LotwBackupDialogController panelView) {
        this.probe = probe;
        this.services = services;
        this.panelView = panelView;
    }
}
