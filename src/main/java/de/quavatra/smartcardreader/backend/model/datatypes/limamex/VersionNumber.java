/*
 * Field type for the version field that leads each structure; all storage and Parcel reading come
 * from AbstractDataType, and this class only adds constructors and a creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Version number of a structure's data layout.
 */
public class VersionNumber extends AbstractDataType {

    public VersionNumber() {
    }

    protected VersionNumber(Parcel in) {
        super(in);
    }

    /**
     * Android looks up this static CREATOR by name when reading a Parcel, so a restored field
     * keeps the VersionNumber type.
     */
    public static final Parcelable.Creator<VersionNumber> CREATOR = new Parcelable.Creator<VersionNumber>() {
        @Override
        public VersionNumber createFromParcel(Parcel in) {
            return new VersionNumber(in);
        }

        @Override
        public VersionNumber[] newArray(int size) {
            return new VersionNumber[size];
        }
    };
}
