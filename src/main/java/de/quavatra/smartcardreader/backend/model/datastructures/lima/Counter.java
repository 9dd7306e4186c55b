/*
 * Holds the two fields of a counter nested in each Contract, a date and a value. They are filled
 * by position through setEntry and carried in XML and in a Parcel in the same date-then-value
 * order. The parcel form also appends the inherited raw byte list.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateReverse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = {"CounterDate", "CounterValue"})
public class Counter extends AStructure implements Parcelable, Structure {

    @Element(name = "CounterDate")
    private DateReverse counterDate;
    @Element(name = "CounterValue")
    private Binary counterValue;

    public Counter() {
        counterDate = new DateReverse();
        counterValue = new Binary();
    }

    // Must read in writeToParcel's order: date, then value, then raw bytes.
    protected Counter(Parcel in) {
        counterDate = (DateReverse) in.readValue(DateReverse.class.getClassLoader());
        counterValue = (Binary) in.readValue(Binary.class.getClassLoader());
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(counterDate);
        dest.writeValue(counterValue);
        dest.writeList(this.getRawData());
    }

    @SuppressWarnings("unused")
    public static final Creator<Counter> CREATOR = new Creator<Counter>() {
        @Override
        public Counter createFromParcel(Parcel in) {
            return new Counter(in);
        }

        @Override
        public Counter[] newArray(int size) {
            return new Counter[size];
        }
    };

    // Index 0 goes to the date and 1 to the value. Any other index is ignored, which matches
    // getSize's count of 2.
    @Override
    public void setEntry(int index, long data, int bitLen) {
        switch(index) {
            case 0:
                counterDate.setValue(data, bitLen);
                break;
            case 1:
                counterValue.setValue(data, bitLen);
                break;
        }
    }

    @Override
    public int getSize() {
        return 2;
    }

    public DateReverse getCounterDate() {
        return counterDate;
    }

    public void setCounterDate(DateReverse counterDate) {
        this.counterDate = counterDate;
    }

    public Binary getCounterValue() {
        return counterValue;
    }

    public void setCounterValue(Binary counterValue) {
        this.counterValue = counterValue;
    }

}
