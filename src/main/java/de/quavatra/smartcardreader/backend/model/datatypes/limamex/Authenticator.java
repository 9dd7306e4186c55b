/*
 * Field type for a contract's authentication code; its value handling and Parcel reading live in
 * AbstractDataType, and only its constructors and its creator are added here.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Authentication code of a contract.
 */
public class Authenticator extends AbstractDataType {

    public Authenticator() {
    }

    protected Authenticator(Parcel in) {
        super(in);
    }

    /**
     * Android reads this static CREATOR by reflection when unparcelling, so a Parcel gives back an
     * Authenticator rather than the superclass type.
     */
    public static final Parcelable.Creator<Authenticator> CREATOR = new Parcelable.Creator<Authenticator>() {
        @Override
        public Authenticator createFromParcel(Parcel in) {
            return new Authenticator(in);
        }

        @Override
        public Authenticator[] newArray(int size) {
            return new Authenticator[size];
        }
    };
}
