/*
 * Field type for provider and issuer codes; storage and Parcel reading are inherited from
 * AbstractDataType, and this class adds its own type and creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of a service provider or issuer.
 */
public class ProviderCode extends AbstractDataType {

    public ProviderCode() {
    }

    protected ProviderCode(Parcel in) {
        super(in);
    }

    /**
     * Found by reflection during unparcelling; without its own CREATOR, a Parcel could not restore
     * this class as a ProviderCode.
     */
    public static final Parcelable.Creator<ProviderCode> CREATOR = new Parcelable.Creator<ProviderCode>() {
        @Override
        public ProviderCode createFromParcel(Parcel in) {
            return new ProviderCode(in);
        }

        @Override
        public ProviderCode[] newArray(int size) {
            return new ProviderCode[size];
        }
    };
}
