/*
 * Field type for holder profile codes; the value and size live in AbstractDataType, and this class
 * adds only a distinct type with its Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a card holder's profile.
 */
public class ProfileCode extends AbstractDataType {

    public ProfileCode() {
    }

    protected ProfileCode(Parcel in) {
        super(in);
    }

    /**
     * Android looks this CREATOR up by name when a Parcel is read, so ProfileCode instances come
     * back with their own type.
     */
    public static final Parcelable.Creator<ProfileCode> CREATOR = new Parcelable.Creator<ProfileCode>() {
        @Override
        public ProfileCode createFromParcel(Parcel in) {
            return new ProfileCode(in);
        }

        @Override
        public ProfileCode[] newArray(int size) {
            return new ProfileCode[size];
        }
    };
}
