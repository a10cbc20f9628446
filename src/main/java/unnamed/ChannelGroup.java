/*
 * Holds an immutable grouping of a scan session with a label, an enabled flag and two unmodifiable
 * lists built in the constructor, plus value-style equality, hashing and text form over those five
 * fields, and a static helper that builds a RateLimitEntry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ChannelGroup extends RadioUtil {
    public final ScanSession band; public final String label; public final boolean enabled;
    public final List primary;
    public final List secondary;
    /**
     * Each list is walked by its own loop, and each loop's index moves on only through the value
     * the step call returns; the built ArrayLists are then wrapped unmodifiable, so primary and
     * secondary reject changes made through them.
     */
    public ChannelGroup(ArrayList requestBody, ScanSession elem, ArrayList exception, String span, boolean options) {
        ArrayList primaryCopy = new ArrayList<>(requestBody.size());
        int size = requestBody.size();
        int index = 0;
        Object item;
        for (int primaryIndex = 0; primaryIndex < size; primaryIndex = CodeUtils.appendAndStep(primaryIndex, 1, item, primaryCopy, item)) {
            item = requestBody.get(primaryIndex);
        }
        List primaryList = Collections.unmodifiableList(primaryCopy);
        ArrayList secondaryCopy = new ArrayList<>(exception.size());
        int secondarySize = exception.size();
        Object secondaryItem;
        for (; index < secondarySize; index = CodeUtils.appendAndStep(index, 1, secondaryItem, secondaryCopy, secondaryItem)) {
            secondaryItem = exception.get(index);
        }
        List secondaryList = Collections.unmodifiableList(secondaryCopy);
        primary = primaryList;
        band = elem;
        secondary = secondaryList;
        label = span;
        enabled = options;
    }

    /**
     * A negative oldValue shows a dash with no number; the last flag is set only above zero, so -1
     * gives the dash and false, 0 gives the joined text and false, and 3 gives the joined text and
     * true.
     */
    public static RateLimitEntry buildEntry(SpaceWeatherKind kind, String newValue, int oldValue) {
        return new RateLimitEntry(kind, oldValue < 0 ? "\u2014" : RadioUtil.concatWithInt(oldValue, newValue), oldValue, 5, oldValue > 0);
    }

    @Override
    public boolean equals(Object ignored) {
        boolean w = true;
        if (!(ignored instanceof ChannelGroup)) {
            w = false;
        } else {
            ChannelGroup obj = (ChannelGroup) ignored;
            // The lists go through Objects.equals, but band and label are called directly, so this
            // object's band and label must not be null.
            if (enabled != obj.enabled || !Objects.equals(primary, obj.primary) || !band.equals(obj.band) || !Objects.equals(secondary, obj.secondary) || !label.equals(obj.label)) {
                w = false;
            }
        }
        return w;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the order enabled, primary, band, secondary, label, with a multiply
        // by 31 between each step; this uses the same five fields as equals.
        int hash = Boolean.hashCode(enabled) * 31;
        int withPrimary = (Objects.hashCode(primary) + hash) * 31;
        int withBand = (band.hashCode() + withPrimary) * 31;
        int withSecondary = (Objects.hashCode(secondary) + withBand) * 31;
        return label.hashCode() + withSecondary;
    }


    @Override
    public String toString() {
        Boolean enabledValue = enabled;
        Object[] values = new Object[5];
        int index = 0;
        values[0] = primary;
        values[1] = band;
        values[2] = secondary;
        values[3] = label;
        values[4] = enabledValue;
        String[] names;
        // The five names pair with the values array by position, giving output such as
        // ChannelGroup[a=..., b=..., c=..., d=..., e=...].
        if ("a;b;c;d;e".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e".split(";");
        }
        StringBuilder builder = new StringBuilder(ChannelGroup.class.getSimpleName());
        builder.append("[");
        for (; index < names.length; index++) {
            builder.append(names[index]);
            builder.append("=");
            builder.append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
