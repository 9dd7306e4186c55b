package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * A plain bit field, such as an amount, a balance, a bit mask or padding.
 */
public class Binary extends AbstractDataType {

    public Binary() {
    }

    protected Binary(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Binary> CREATOR = new Parcelable.Creator<Binary>() {
        @Override
        public Binary createFromParcel(Parcel in) {
            return new Binary(in);
        }

        @Override
        public Binary[] newArray(int size) {
            return new Binary[size];
        }
    };
}
