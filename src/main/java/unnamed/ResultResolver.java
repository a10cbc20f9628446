package unnamed;

import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Converts the work database's stored columns to the values of a work row and back: enums are
 * stored by their codes, the network request and content URI triggers as serialized blobs.
 */
public final class ResultResolver {

    /** A content URI whose change lets a piece of work run; descendants too when flagged. */
    public static final class ContentUriTrigger {
        public final Uri uri;
        public final boolean isTriggeredForDescendants;

        public ContentUriTrigger(Uri uri, boolean isTriggeredForDescendants) {
            this.uri = uri;
            this.isTriggeredForDescendants = isTriggeredForDescendants;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ContentUriTrigger)) {
                return false;
            }
            ContentUriTrigger that = (ContentUriTrigger) other;
            return isTriggeredForDescendants == that.isTriggeredForDescendants && Objects.equals(uri, that.uri);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(uri) * 31 + Boolean.hashCode(isTriggeredForDescendants);
        }
    }

    private ResultResolver() {
    }

    /**
     * The outcome of an Auto CQ transmission as its audio stands at now: audio not yet written is
     * still PREPARING; written audio waits for replies (RESPONSE_WAIT) until the response deadline
     * and counts as AUDIO_SUBMITTED after it.
     */
    public static TxOutcome resolve(AudioState audio, long deadline, long now) {
        if (audio != AudioState.WRITTEN) {
            return TxOutcome.PREPARING;
        }
        return now < deadline ? TxOutcome.RESPONSE_WAIT : TxOutcome.AUDIO_SUBMITTED;
    }

    public static int toStateCode(CallsignRecord state) {
        switch (state) {
            case ENQUEUED: return 0;
            case RUNNING: return 1;
            case SUCCEEDED: return 2;
            case FAILED: return 3;
            case BLOCKED: return 4;
            case CANCELLED: return 5;
            default: throw new IllegalArgumentException("Could not convert " + state + " to int");
        }
    }

    public static CallsignRecord intToState(int value) {
        switch (value) {
            case 0: return CallsignRecord.ENQUEUED;
            case 1: return CallsignRecord.RUNNING;
            case 2: return CallsignRecord.SUCCEEDED;
            case 3: return CallsignRecord.FAILED;
            case 4: return CallsignRecord.BLOCKED;
            case 5: return CallsignRecord.CANCELLED;
            default: throw new IllegalArgumentException("Could not convert " + value + " to State");
        }
    }

    /** 0 is exponential backoff, 1 linear. */
    public static PolicyHolder intToBackoffPolicy(int value) {
        switch (value) {
            case 0: return PolicyHolder.EXPONENTIAL;
            case 1: return PolicyHolder.LINEAR;
            default: throw new IllegalArgumentException("Could not convert " + value + " to BackoffPolicy");
        }
    }

    /** The codes are NetworkType's declaration order; 5 exists only from API 30. */
    public static NetworkType intToNetworkType(int value) {
        switch (value) {
            case 0: return NetworkType.NOT_REQUIRED;
            case 1: return NetworkType.CONNECTED;
            case 2: return NetworkType.UNMETERED;
            case 3: return NetworkType.NOT_ROAMING;
            case 4: return NetworkType.METERED;
            default:
                if (Build.VERSION.SDK_INT >= 30 && value == 5) {
                    return NetworkType.TEMPORARILY_UNMETERED;
                }
                throw new IllegalArgumentException("Could not convert " + value + " to NetworkType");
        }
    }

    public static WorkRequestMode intToOutOfQuotaPolicy(int value) {
        switch (value) {
            case 0: return WorkRequestMode.RUN_AS_NON_EXPEDITED_WORK_REQUEST;
            case 1: return WorkRequestMode.DROP_WORK_REQUEST;
            default: throw new IllegalArgumentException("Could not convert " + value + " to OutOfQuotaPolicy");
        }
    }

    public static WorkRequestMode intToWorkRequestMode(int value) {
        return intToOutOfQuotaPolicy(value);
    }

    /** Count, then per trigger its URI string and descendants flag. Empty bytes are no triggers. */
    public static LinkedHashSet byteArrayToSetOfTriggers(byte[] bytes) {
        LinkedHashSet<ContentUriTrigger> triggers = new LinkedHashSet<>();
        if (bytes == null || bytes.length == 0) {
            return triggers;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Uri uri = Uri.parse(in.readUTF());
                triggers.add(new ContentUriTrigger(uri, in.readBoolean()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return triggers;
    }

    public static LinkedHashSet bytesToTriggerSet(byte[] bytes) {
        return byteArrayToSetOfTriggers(bytes);
    }

    public static byte[] setOfTriggersToByteArray(Set triggers) {
        if (triggers == null || triggers.isEmpty()) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(triggers.size());
            for (Object each : triggers) {
                ContentUriTrigger trigger = (ContentUriTrigger) each;
                out.writeUTF(trigger.uri.toString());
                out.writeBoolean(trigger.isTriggeredForDescendants);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * Transport types, then capabilities, each as a count and its values. Before API 28 a request
     * cannot be rebuilt, and empty bytes mean none: the network type alone decides then.
     */
    public static NetworkRequestSpec bytesToNetworkRequest(byte[] bytes) {
        if (Build.VERSION.SDK_INT < 28 || bytes == null || bytes.length == 0) {
            return new NetworkRequestSpec(null);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            int transportCount = in.readInt();
            int[] transports = new int[transportCount];
            for (int i = 0; i < transportCount; i++) {
                transports[i] = in.readInt();
            }
            int capabilityCount = in.readInt();
            int[] capabilities = new int[capabilityCount];
            for (int i = 0; i < capabilityCount; i++) {
                capabilities[i] = in.readInt();
            }
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            for (int transport : transports) {
                builder.addTransportType(transport);
            }
            for (int capability : capabilities) {
                builder.addCapability(capability);
            }
            return new NetworkRequestSpec(builder.build());
        } catch (IOException e) {
            e.printStackTrace();
            return new NetworkRequestSpec(null);
        }
    }
}
