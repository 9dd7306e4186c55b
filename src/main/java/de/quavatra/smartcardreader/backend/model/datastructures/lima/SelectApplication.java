/*
 * Holds a three-entry structure filled by setEntry at indices 0 to 2, of which only cardNr has a
 * getter and setter, so unknown1 and unknown2 are reached only through setEntry and the parcel. It
 * carries no Simple XML annotations, and it parcels its three fields followed by the inherited raw
 * data list.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;

public class SelectApplication extends AStructure implements android.os.Parcelable, Structure {


    /**
     * Declaration order matches setEntry indices 0, 1 and 2 and the parcel order; each starts
     * empty so setEntry can write at once.
     */
    private Binary unknown1 = new Binary();
    private Int cardNr = new Int();
    private Binary unknown2 = new Binary();

    public SelectApplication() {
    }

    @Override
    public void setEntry(int numberOfDesiredItem, long value, int dataBitLength) {
        // setEntry(1, v, n) passes v and n to cardNr; any index other than 0 to 2 is ignored.
        switch (numberOfDesiredItem) {
            case 0:
                this.unknown1.setValue(value, dataBitLength);
                break;
            case 1:
                this.cardNr.setValue(value, dataBitLength);
                break;
            case 2:
                this.unknown2.setValue(value, dataBitLength);
                break;
        }
    }

    @Override
    public int getSize() {
        return 3;
    }

    public Int getCardNr() {
        return cardNr;
    }

    public void setCardNr(Int cardNr) {
        this.cardNr = cardNr;
    }


    //=========== PARCEL ====================

    protected SelectApplication(Parcel in) {
        // Reads back by position in writeToParcel's order, with the raw data list last.
        unknown1 = (Binary) in.readValue(Binary.class.getClassLoader());
        cardNr = (Int) in.readValue(Int.class.getClassLoader());
        unknown2 = (Binary) in.readValue(Binary.class.getClassLoader());
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(unknown1);
        dest.writeValue(cardNr);
        dest.writeValue(unknown2);
        dest.writeList(getRawData());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SelectApplication> CREATOR = new Parcelable.Creator<SelectApplication>() {
        public SelectApplication createFromParcel(Parcel in) {
            return new SelectApplication(in);
        }

        public SelectApplication[] newArray(int size) {
            return new SelectApplication[size];
        }
    };
}
