/*
 * Parcel creator that rebuilds one of three types, chosen by the kind given at construction: 0
 * gives ActivityResult, 1 gives PendingIntentRequest and any other value gives ParcelImpl.
 * newArray makes arrays of the matching type.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ActivityResultCreator implements Parcelable.Creator {
    public final int kind;

    public ActivityResultCreator(int i) {
        this.kind = i;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 0:
                // getClass throws NullPointerException on a null parcel before anything is read.
                parcel.getClass();
                // The result code is written before the intent marker, so these reads must stay in
                // this order.
                int readInt = parcel.readInt();
                // A zero marker means no intent was written
                Intent intent = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
                return new ActivityResult(intent, readInt);
            case 1:
                parcel.getClass();
                return new PendingIntentRequest(parcel);
            default:
                return new ParcelImpl(parcel);
        }
    }

    @Override
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new ActivityResult[i];
            case 1:
                return new PendingIntentRequest[i];
            default:
                return new ParcelImpl[i];
        }
    }
}
