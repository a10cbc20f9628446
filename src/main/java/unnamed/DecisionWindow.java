/*
 * Holds a mode, a controller string and a start and end time as one immutable value, with text
 * form, equality and hashing over all four fields.
 */
package unnamed;

import java.util.Objects;

public final class DecisionWindow extends RadioUtil {
    public final FtMode mode;
    public final String controller;
    public final long start, end;
    public DecisionWindow(FtMode mode, String controller, long start, long end) {
        this.mode = mode; this.controller = controller; this.start = start; this.end = end;
    }

    @Override
    public String toString() {
        Long startValue = start;
        Long endValue = end;
        Object[] values = new Object[4];
        int index = 0;
        values[0] = mode;
        values[1] = controller;
        values[2] = startValue;
        values[3] = endValue;
        // The four names pair with values by position: a is mode, b controller, c start, d end.
        String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(DecisionWindow.class.getSimpleName());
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

    @Override
    public boolean equals(Object ignored) {
        boolean w = true;
        if (!(ignored instanceof DecisionWindow)) {
            w = false;
        } else {
            DecisionWindow obj = (DecisionWindow) ignored;
            // The times compare as primitives, and mode and controller go through Objects.equals,
            // so either may be null on both sides.
            if (start != obj.start || end != obj.end || !Objects.equals(mode, obj.mode) || !Objects.equals(controller, obj.controller)) {
                w = false;
            }
        }
        return w;
    }

    @Override
    public int hashCode() {
        // Starts from start, folds end in through RadioUtil.hashCombine, then adds mode and
        // controller, matching the fields that equals compares.
        int hash = Long.hashCode(start) * 31;
        int withEnd = RadioUtil.hashCombine(end, hash, 31);
        int withMode = (Objects.hashCode(mode) + withEnd) * 31;
        return Objects.hashCode(controller) + withMode;
    }
}
