/*
 * Field type for an event's transaction type code; storage and Parcel reading come from
 * AbstractDataType, and this class adds a distinct type and creator.
 */
package de.quavatra.smartcardreader.backend.model.datatypes.limamex;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datatypes.AbstractDataType;

/**
 * Code of the transaction type of an event.
 */
public class EventType extends AbstractDataType {

    public EventType() {
    }

    protected EventType(Parcel in) {
        super(in);
    }

    /**
     * The static CREATOR lets Android rebuild an EventType from a Parcel; without it, unparcelling
     * this type fails.
     */
    public static final Parcelable.Creator<EventType> CREATOR = new Parcelable.Creator<EventType>() {
        @Override
        public EventType createFromParcel(Parcel in) {
            return new EventType(in);
        }

        @Override
        public EventType[] newArray(int size) {
            return new EventType[size];
        }
    };
}
