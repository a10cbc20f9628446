/*
 * Carries an IntentSender, an Intent, a request code and flags across a Parcel. The Parcel
 * constructor reads the fields in the same order writeToParcel writes them: sender, intent,
 * request code, flags.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/// Parcelable request to launch an IntentSender for a result.
public final class PendingIntentRequest implements Parcelable {
    public final IntentSender sender;
    public final int requestCode;
    public final Intent intent;
    public final int flags;
    @NonNull
    public static final Parcelable.Creator<PendingIntentRequest> CREATOR = new ActivityResultCreator(1);

    @Override
    public final int describeContents() {
        // No special objects are flagged, so this returns 0.
        return 0;
    }

    public PendingIntentRequest(@NonNull final Parcel source) {
        super();
        final Object senderValue = source.readParcelable(IntentSender.class.getClassLoader());
        // The sender must be present, and a null entry throws NullPointerException. The intent is
        // not checked and may be null.
        Objects.requireNonNull(senderValue);
        final IntentSender sender = (IntentSender) senderValue;
        final Intent intent = (Intent) source.readParcelable(Intent.class.getClassLoader());
        this.sender = sender;
        this.intent = intent;
        this.requestCode = source.readInt();
        this.flags = source.readInt();
    }

    @Override
    public final void writeToParcel(@NonNull final Parcel target, final int flags) {
        // Keep this order matched with the Parcel constructor, or the values will be read into the
        // wrong fields.
        target.writeParcelable(this.sender, flags);
        target.writeParcelable(this.intent, flags);
        target.writeInt(this.requestCode);
        target.writeInt(this.flags);
    }
}
