/*
 * Field type for location codes of events; AbstractDataType keeps the value, and this class gives
 * the field its own type and Parcelable creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of the location of an event.
 */
public class LocationCode extends AbstractDataType {

    public LocationCode() {
    }

    protected LocationCode(Parcel in) {
        super(in);
    }

    /**
     * Each subclass declares its own CREATOR so that unparcelling yields a LocationCode and not
     * the superclass.
     */
    public static final Parcelable.Creator<LocationCode> CREATOR = new Parcelable.Creator<LocationCode>() {
        @Override
        public LocationCode createFromParcel(Parcel in) {
            return new LocationCode(in);
        }

        @Override
        public LocationCode[] newArray(int size) {
            return new LocationCode[size];
        }
    };
}
