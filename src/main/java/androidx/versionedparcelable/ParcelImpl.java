package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.ActivityResultCreator;

/**
 * Parcelable wrapper that carries a parcelled payload as raw bytes; it is read back with the
 * Parcel constructor that the creator calls.
 */
public class ParcelImpl implements Parcelable {
    private final byte[] payload;

    public ParcelImpl(Parcel in) {
        this.payload = in.createByteArray();
    }

    public ParcelImpl(byte[] payload) {
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    public byte[] getPayload() {
        return payload.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(payload);
    }

    public static final Parcelable.Creator<ParcelImpl> CREATOR = new ActivityResultCreator(2);
}
