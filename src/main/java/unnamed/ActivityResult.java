package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A result code and optional {@link Intent} data returned by a launched activity.
 */
public final class ActivityResult implements Parcelable {

    /**
     * Reads the layout that writeToParcel produces.
     */
    public static final Parcelable.Creator<ActivityResult>
            CREATOR = new ActivityResultCreator(0);


    public final int resultCode;

    public final Intent data;

    /**
     * Constructs an {@link ActivityResult} with the given
     * {@code resultCode} and {@code data}.
     *
     * @param resultCode The response code imparted by the invoked activity.
     * @param data       Data returned by the invoked activity.
     */
    public ActivityResult(Intent data, int resultCode) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is result code, then a presence flag, then the Intent. The reader must
        // consume the fields in this same order.
        dest.writeInt(this.resultCode);
        // The flag is 1 when an Intent follows and 0 when data is null, so a null Intent is never
        // written.
        dest.writeInt(this.data == null ? 0 : 1);
        if (this.data != null) {
            this.data.writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        // -1 is RESULT_OK, 0 is RESULT_CANCELED
        return "ActivityResult{"
                + "resultCode=" + (resultCode != -1 ? resultCode != 0 ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK")
                + ", data=" + data
                + '}';
    }

}
