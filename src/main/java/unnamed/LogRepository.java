package unnamed;

import java.util.List;

public interface LogRepository {
    RetryPolicy2 getStore();

    ProgramId getSettings();

    List listItems(LatLon father, long limit);

    List listByKey(long owner, String key);

    void update(long recordId, DispatchingConsumer3 messageBuilder);

    /**
     * Optional hook; the default ignores the change.
     */
    default void onChange(DispatchingConsumer3 messageBuilder) {
    }

    /** The program this catalog serves, as the app lists it (its display name for messages). */
    default ActivityMode describe() {
        return ActivationPrograms.require(getSettings());
    }
}
