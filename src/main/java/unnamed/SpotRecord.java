/*
 * Holds a text, an FtMode source, a tag and two longs, and checks whether the record is complete
 * enough to use. equals and hashCode cover the same five fields, so equal records hash equally.
 * toString labels the fields a to e in constructor order.
 */
package unnamed;

import java.util.Objects;

/**
 * Immutable record with value equality and a field-listing {@link #toString()}.
 */
public final class SpotRecord extends RadioUtil {

    public final long primaryValue;


    public final long secondaryValue;

    public final FtMode source;

    public final String tag;
    public final String text;

    /**
     * Parameter names differ from the fields: frequency goes to tag, updatedAtMs to primaryValue
     * and sequence to secondaryValue.
     */
    public SpotRecord(String spot, FtMode mode, String frequency, long updatedAtMs, long sequence) {
        this.text = spot;
        this.source = mode;
        this.tag = frequency;
        this.primaryValue = updatedAtMs;
        this.secondaryValue = sequence;
    }


    @Override
    public final boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(object instanceof SpotRecord)) {
            return false;
        } else {
            SpotRecord spotComparator = (SpotRecord) object;
            return this.primaryValue == spotComparator.primaryValue && this.secondaryValue == spotComparator.secondaryValue && Objects.equals(this.text, spotComparator.text) && Objects.equals(this.source, spotComparator.source) && Objects.equals(this.tag, spotComparator.tag);
        }
    }

    @Override
    public final int hashCode() {
        // Mixes every field that equals compares; the RadioUtil and EnumCodes helpers do the
        // middle combining steps.
        return Objects.hashCode(this.tag) + ((Objects.hashCode(this.source) + EnumCodes.hashCombineString(RadioUtil.hashCombine(this.secondaryValue, Long.hashCode(this.primaryValue) * 31, 31), 31, this.text)) * 31);
    }


    /**
     * Text and tag must contain a non-whitespace character, the source must be set,
     * and both values must be positive.
     */
    public final boolean isUsable() {
        // Worked case: text "  " fails at once, and text "CQ" with a null source fails. With the
        // source set, tag "14074" and both values 1, it passes.
        String text = this.text;
        if (text != null) {
            int length = text.length();
            int codePoint;
            // Whitespace is tested per code point, so the index advances by charCount to step over
            // surrogate pairs. The first non-blank code point ends the scan, and reaching the end
            // means the string was blank.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = text.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    if (this.source != null) {
                        String tag = this.tag;
                        if (tag != null) {
                            int tagLength = tag.length();
                            int tagCodePoint;
                            for (int j = 0; j < tagLength; j += Character.charCount(tagCodePoint)) {
                                tagCodePoint = tag.codePointAt(j);
                                if (!Character.isWhitespace(tagCodePoint)) {
                                    return this.primaryValue > 0L && this.secondaryValue > 0L;
                                }
                            }
                            return false;
                        }
                    }
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final String toString() {
        // The longs are boxed so they can sit in the Object array beside the other fields.
        Long primary = this.primaryValue;
        Long secondary = this.secondaryValue;
        Object[] objArr = {this.text, this.source, this.tag, primary, secondary};
        // The literal is never empty, so the split always yields five labels, matched by index to
        // objArr.
        String[] stringArray = "a;b;c;d;e".length() == 0 ? new String[0] : "a;b;c;d;e".split(";");
        String simpleName = SpotRecord.class.getSimpleName();
        StringBuilder sb = new StringBuilder(simpleName);
        sb.append('[');
        for (int i = 0; i < stringArray.length; i++) {
            sb.append(stringArray[i]);
            sb.append('=');
            sb.append(objArr[i]);
            // No separator follows the last pair, giving for example SpotRecord[a=CQ, b=...,
            // c=..., d=1, e=2].
            if (i != stringArray.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
