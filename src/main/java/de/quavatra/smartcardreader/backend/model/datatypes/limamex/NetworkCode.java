/*
 * Field type for network codes; all state and Parcel handling are inherited, and only constructors
 * and the creator are declared here.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a transport network.
 */
public class NetworkCode extends AbstractDataType {

    public NetworkCode() {
    }

    /**
     * Used by the CREATOR below; the superclass constructor reads the stored state back from the
     * Parcel.
     */
    protected NetworkCode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NetworkCode> CREATOR = new Parcelable.Creator<NetworkCode>() {
        @Override
        public NetworkCode createFromParcel(Parcel in) {
            return new NetworkCode(in);
        }

        @Override
        public NetworkCode[] newArray(int size) {
            return new NetworkCode[size];
        }
    };
}
