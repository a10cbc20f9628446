package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Builds Bundles from key/value pairs and reads nested ones, for the saved-state code.
 */
public final class BundleFactory {
    private BundleFactory() {
    }

    /**
     * A Bundle with one entry per pair, each stored under the putter of its value's type. A value
     * of no type a Bundle can hold throws IllegalArgumentException.
     */
    public static Bundle bundleOf(ObjectPair[] pairs) {
        Bundle bundle = new Bundle(pairs.length);
        for (ObjectPair pair : pairs) {
            String key = (String) pair.first;
            Object value = pair.second;
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) value);
            } else if (value instanceof Character) {
                bundle.putChar(key, (Character) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Short) {
                bundle.putShort(key, (Short) value);
            } else if (value instanceof Bundle) {
                bundle.putBundle(key, (Bundle) value);
            } else if (value instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) value);
            } else if (value instanceof char[]) {
                bundle.putCharArray(key, (char[]) value);
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (value instanceof float[]) {
                bundle.putFloatArray(key, (float[]) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof short[]) {
                bundle.putShortArray(key, (short[]) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof Parcelable[]) {
                bundle.putParcelableArray(key, (Parcelable[]) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("Illegal value type " + value.getClass().getCanonicalName()
                        + " for key \"" + key + "\"");
            }
        }
        return bundle;
    }

    public static Bundle create(ObjectPair[] pairs) {
        return bundleOf(pairs);
    }

    public static Bundle fromPairs(ObjectPair[] pairs) {
        return bundleOf(pairs);
    }

    public static Bundle getBundle(Bundle bundle, String key) {
        return bundle.getBundle(key);
    }

    /** Throws the ClassCastException of a failed cast of value to the named type. */
    public static void failCast(Object value, String typeName) {
        String name = value == null ? "null" : value.getClass().getName();
        throw new ClassCastException(name + " cannot be cast to " + typeName);
    }

    /** A dispatcher can only be limited to one or more parallel tasks. */
    public static void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }

    /** The stop token has fired; a null token never stops. */
    public static boolean isStopped(StatusCheck token) {
        return token != null && token.isActive();
    }

    /**
     * Runs a suspending block once on the calling thread and waits for its end: a block that
     * finishes at once returns there; one that suspends is waited for until it resumes its
     * completion. A failure is rethrown, an interrupt ends the wait with the interrupt flag kept.
     */
    public static Object runBlockingOnce(BinaryFunction block) {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final Object[] outcome = new Object[1];
        Dispatcher completion = new Dispatcher() {
            @Override
            public void submit(Object event) {
                outcome[0] = event;
                done.countDown();
            }

            @Override
            public Composable getScheduler() {
                return EmptyContext.INSTANCE;
            }
        };
        Object result = block.apply(null, completion);
        if (result == CoroutineMarker.COROUTINE_SUSPENDED) {
            try {
                done.await();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a blocking call", interrupted);
            }
            result = outcome[0];
        }
        if (result instanceof Failure) {
            Throwable failure = ((Failure) result).exception;
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            throw new IllegalStateException(failure);
        }
        return result;
    }
}
