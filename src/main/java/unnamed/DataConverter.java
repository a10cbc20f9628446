/*
 * Converts a work item's key/value data to and from a byte blob capped at MAX_DATA_BYTES.
 * toByteArray writes the header and entry count, then hands each value to writeValue, which tags
 * it with a type byte, and writes the key after it. fromByteArray checks the first two bytes to
 * choose between the legacy Java-serialization layout and this one, and readValue undoes
 * writeValue through the same tag. The type constants are shared by both directions, so each tag
 * must mean the same payload layout in writeValue and readValue.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamConstants;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The byte form of a work item's input and output data, as WorkManager stores it in the workspec
 * table: a magic and version header, the entry count, then each value (a type byte and its
 * payload) followed by its key. Rows written in the older Java-serialization form are still read.
 */
public final class DataConverter {
    /**
     * The cap covers the whole blob, header included: a single Integer entry keyed "n" takes 2+2+4
     * header bytes, 1 tag byte, 4 payload bytes and 3 key bytes (length prefix plus one char), 16
     * bytes in all.
     */
    public static final int MAX_DATA_BYTES = 10 * 1024;
    /**
     * fromByteArray requires this header before reading entries, and its first two bytes differ
     * from the serialization stream magic, so isObjectStream never takes a current blob for a
     * legacy one.
     */
    private static final short STREAM_MAGIC = (short) 0xabef;
    private static final short STREAM_VERSION = 1;
    // Stands for a null element of a String array, which writeUTF cannot carry.
    private static final String NULL_STRING_V1 = "androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d";

    /**
     * Tags written before each value and mapped back by readValue; renumbering one would make
     * blobs already stored read as different types or fail.
     */
    private static final byte TYPE_NULL = 0;
    private static final byte TYPE_BOOLEAN = 1;
    private static final byte TYPE_BYTE = 2;
    private static final byte TYPE_INTEGER = 3;
    private static final byte TYPE_LONG = 4;
    private static final byte TYPE_FLOAT = 5;
    private static final byte TYPE_DOUBLE = 6;
    private static final byte TYPE_STRING = 7;
    private static final byte TYPE_BOOLEAN_ARRAY = 8;
    private static final byte TYPE_BYTE_ARRAY = 9;
    private static final byte TYPE_INTEGER_ARRAY = 10;
    private static final byte TYPE_LONG_ARRAY = 11;
    private static final byte TYPE_FLOAT_ARRAY = 12;
    private static final byte TYPE_DOUBLE_ARRAY = 13;
    private static final byte TYPE_STRING_ARRAY = 14;

    private DataConverter() {
    }

    public static byte[] toByteArray(DataMap data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before the size check below, so every written byte
        // is counted.
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.writeShort(STREAM_MAGIC);
            output.writeShort(STREAM_VERSION);
            output.writeInt(data.values.size());
            for (Object item : data.values.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                // The tagged value goes before its key, the order fromByteArray reads them back
                // in.
                writeValue(output, entry.getValue());
                output.writeUTF((String) entry.getKey());
            }
        } catch (IOException e) {
            // writeUTF throws UTFDataFormatException, an IOException, for a key or string over
            // 65535 encoded bytes; the result is then an empty array, which fromByteArray reads
            // back as DataMap.EMPTY.
            Log.e("WM-Data", "Error in Data#toByteArray: ", e);
            return new byte[0];
        }
        // Oversized data throws instead of being truncated, and the check follows the write, so
        // the limit is on the encoded size rather than on the entry count.
        if (bytes.size() > MAX_DATA_BYTES) {
            throw new IllegalStateException("Data cannot occupy more than " + MAX_DATA_BYTES + " bytes when serialized");
        }
        return bytes.toByteArray();
    }

    /** A blob that cannot be read gives the entries read so far, as WorkManager does. */
    public static DataMap fromByteArray(byte[] bytes) {
        // The same cap is applied before any parsing starts.
        if (bytes.length > MAX_DATA_BYTES) {
            throw new IllegalStateException("Data cannot occupy more than " + MAX_DATA_BYTES + " bytes when serialized");
        }
        if (bytes.length == 0) {
            return DataMap.EMPTY;
        }
        // LinkedHashMap keeps entries in blob order, the order toByteArray iterated them in.
        LinkedHashMap map = new LinkedHashMap();
        try {
            // The legacy layout stores a count, then the key before the value for each entry, the
            // reverse of the current layout.
            if (isObjectStream(bytes)) {
                try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    for (int i = input.readInt(); i > 0; i--) {
                        map.put(input.readUTF(), input.readObject());
                    }
                }
            } else {
                try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
                    short magic = input.readShort();
                    short version = input.readShort();
                    // A wrong magic or version becomes an IOException, so the catch below returns
                    // a fresh empty map instead of reading entries.
                    if (magic != STREAM_MAGIC || version != STREAM_VERSION) {
                        throw new IOException("Unsupported data stream " + magic + "/" + version);
                    }
                    // A zero or negative count reads no entries.
                    for (int i = input.readInt(); i > 0; i--) {
                        // The value is read in its own statement because put's arguments are
                        // evaluated left to right; inlining readValue would read the key's length
                        // bytes as a type tag.
                        Object value = readValue(input, input.readByte());
                        map.put(input.readUTF(), value);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // A truncated blob (EOFException), an unknown tag or a missing class for a legacy
            // value all end here, and the map built so far is still returned.
            Log.e("WM-Data", "Error in Data#fromByteArray: ", e);
        }
        return new DataMap(map);
    }

    private static boolean isObjectStream(byte[] bytes) {
        // A blob shorter than two bytes is not legacy; the other branch then fails on readShort
        // and yields an empty map. Masking with 0xFF keeps a negative second byte, e.g. -1
        // (0xFFFFFFFF as an int), from overwriting the first byte's bits in the OR; the short cast
        // then matches the signed constant.
        return bytes.length >= 2
                && (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF)) == ObjectStreamConstants.STREAM_MAGIC;
    }

    /**
     * Pattern-matching instanceof picks the tag; only the listed boxed types are written, so a
     * primitive array such as int[] or any other class reaches the last branch, whose
     * IllegalArgumentException is not an IOException and so passes out of toByteArray uncaught.
     */
    private static void writeValue(DataOutputStream output, Object value) throws IOException {
        if (value == null) {
            output.writeByte(TYPE_NULL);
        } else if (value instanceof Boolean v) {
            output.writeByte(TYPE_BOOLEAN);
            output.writeBoolean(v);
        } else if (value instanceof Byte v) {
            output.writeByte(TYPE_BYTE);
            output.writeByte(v);
        } else if (value instanceof Integer v) {
            output.writeByte(TYPE_INTEGER);
            output.writeInt(v);
        } else if (value instanceof Long v) {
            output.writeByte(TYPE_LONG);
            output.writeLong(v);
        } else if (value instanceof Float v) {
            output.writeByte(TYPE_FLOAT);
            output.writeFloat(v);
        } else if (value instanceof Double v) {
            output.writeByte(TYPE_DOUBLE);
            output.writeDouble(v);
        } else if (value instanceof String v) {
            output.writeByte(TYPE_STRING);
            output.writeUTF(v);
        } else if (value instanceof Boolean[] array) {
            // Each array is written as an int length followed by every element at its type's fixed
            // width; readValue sizes the new array from that length.
            output.writeByte(TYPE_BOOLEAN_ARRAY);
            output.writeInt(array.length);
            for (Boolean element : array) {
                output.writeBoolean(element);
            }
        } else if (value instanceof Byte[] array) {
            output.writeByte(TYPE_BYTE_ARRAY);
            output.writeInt(array.length);
            for (Byte element : array) {
                output.writeByte(element);
            }
        } else if (value instanceof Integer[] array) {
            output.writeByte(TYPE_INTEGER_ARRAY);
            output.writeInt(array.length);
            for (Integer element : array) {
                output.writeInt(element);
            }
        } else if (value instanceof Long[] array) {
            output.writeByte(TYPE_LONG_ARRAY);
            output.writeInt(array.length);
            for (Long element : array) {
                output.writeLong(element);
            }
        } else if (value instanceof Float[] array) {
            output.writeByte(TYPE_FLOAT_ARRAY);
            output.writeInt(array.length);
            for (Float element : array) {
                output.writeFloat(element);
            }
        } else if (value instanceof Double[] array) {
            output.writeByte(TYPE_DOUBLE_ARRAY);
            output.writeInt(array.length);
            for (Double element : array) {
                output.writeDouble(element);
            }
        } else if (value instanceof String[] array) {
            output.writeByte(TYPE_STRING_ARRAY);
            output.writeInt(array.length);
            for (String element : array) {
                // readValue turns the marker back into null.
                output.writeUTF(element == null ? NULL_STRING_V1 : element);
            }
        } else {
            throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName());
        }
    }

    /**
     * Reverses writeValue for one tag; an unknown tag throws IOException, which ends
     * fromByteArray's loop with the entries already collected.
     */
    private static Object readValue(DataInputStream input, byte type) throws IOException {
        switch (type) {
            case TYPE_NULL:
                return null;
            // Each primitive read is boxed into the same wrapper type writeValue matched, so a
            // round trip keeps an Integer an Integer and a Long a Long.
            case TYPE_BOOLEAN:
                return input.readBoolean();
            case TYPE_BYTE:
                return input.readByte();
            case TYPE_INTEGER:
                return input.readInt();
            case TYPE_LONG:
                return input.readLong();
            case TYPE_FLOAT:
                return input.readFloat();
            case TYPE_DOUBLE:
                return input.readDouble();
            case TYPE_STRING:
                return input.readUTF();
            case TYPE_BOOLEAN_ARRAY: {
                Boolean[] array = new Boolean[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = input.readBoolean();
                }
                return array;
            }
            case TYPE_BYTE_ARRAY: {
                Byte[] array = new Byte[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = input.readByte();
                }
                return array;
            }
            case TYPE_INTEGER_ARRAY: {
                Integer[] array = new Integer[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = input.readInt();
                }
                return array;
            }
            case TYPE_LONG_ARRAY: {
                Long[] array = new Long[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = input.readLong();
                }
                return array;
            }
            case TYPE_FLOAT_ARRAY: {
                Float[] array = new Float[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = input.readFloat();
                }
                return array;
            }
            case TYPE_DOUBLE_ARRAY: {
                Double[] array = new Double[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = input.readDouble();
                }
                return array;
            }
            case TYPE_STRING_ARRAY: {
                String[] array = new String[input.readInt()];
                for (int i = 0; i < array.length; i++) {
                    String element = input.readUTF();
                    array[i] = NULL_STRING_V1.equals(element) ? null : element;
                }
                return array;
            }
            default:
                throw new IOException("Unsupported type " + type);
        }
    }
}
