package unnamed;

/**
 * Where published LoTW reports are shown: the activity's components, whose host bridge takes the
 * posts to the UI thread (AppSupport.publishReport).
 */
public final class ReportHost {
    public final ActivityBridge binding;

    public ReportHost(ActivityBridge binding) {
        this.binding = binding;
    }
}
