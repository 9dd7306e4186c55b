/*
 * Holds a head record with three XML-mapped fields plus one field that exists only in the Parcel
 * and setEntry. Values are filled by position through setEntry and serialized both to XML through
 * Simple and to an Android Parcel. setEntry has four slots while the XML order lists three
 * elements, because position 2 goes to the unmapped field, which has no getter or setter. The
 * Parcel keeps all four fields in slot order, followed by the raw-data list.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * SvHead is a kind of structure, that holds information
 * about transactionNumber.
 *
 * @see AStructure
 *
 */
@Root(name = "SVHead")
@Order(elements = { "CurrentKvc", "CurrentSVTransNum", "CurrentBalance"})
public class SvHead extends AStructure implements Parcelable, Structure {
	
	// Fields start as empty instances so setEntry can fill them directly; the setters store the
	// caller's object without copying it.
	@Element(name = "CurrentKvc")
	private Int currentKvc = new Int();
	@Element(name = "CurrentSVTransNum")
	private Int currentTransactionNumber = new Int();
	// Meaning unknown; not mapped to XML.
	private Int unknownField = new Int();
	@Element(name = "CurrentBalance")
	private Binary currentBalance = new Binary();
	
	public SvHead() {}

    // Reads the four fields in writeToParcel's order, including unknownField, then reads the
    // raw-data list.
    protected SvHead(Parcel in) {
        currentKvc = (Int) in.readValue(Int.class.getClassLoader());
        currentTransactionNumber = (Int) in.readValue(Int.class.getClassLoader());
        unknownField = (Int) in.readValue(Int.class.getClassLoader());
        currentBalance = (Binary) in.readValue(Binary.class.getClassLoader());
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }

    // Slot order is kvc, transaction number, the unmapped field, then balance; for example, pos 3
    // sets currentBalance. Any other pos changes nothing.
    public void setEntry(int pos, long uintData, int size){
        switch (pos){
            case 0: currentKvc.setValue(uintData, size);
                break;
            case 1: currentTransactionNumber.setValue(uintData, size);
                break;
            case 2: unknownField.setValue(uintData, size);
                break;
            case 3: currentBalance.setValue(uintData, size);
                break;
        }
    }

    // Counts the unmapped field too, so the value is one more than the number of XML elements.
    public int getSize(){
        return 4;
    }

    public Int getCurrentKvc() {
		return currentKvc;
	}

	public void setCurrentKvc(Int currentKvc) {
		this.currentKvc = currentKvc;
	}

	public Int getCurrentTransactionNumber() {
		return currentTransactionNumber;
	}

	public void setCurrentTransactionNumber(Int currentTransactionNumber) {
		this.currentTransactionNumber = currentTransactionNumber;
	}

	public Binary getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(Binary currentBalance) {
		this.currentBalance = currentBalance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Must write in the same order the Parcel constructor reads. unknownField is kept here even
    // though the XML mapping leaves it out.
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeValue(currentKvc);
        dest.writeValue(currentTransactionNumber);
        dest.writeValue(unknownField);
        dest.writeValue(currentBalance);
        dest.writeList(getRawData());
    }

    // CREATOR lets Android rebuild an SvHead from a Parcel through the protected constructor, or
    // allocate an empty array of them.
    public static final Creator<SvHead> CREATOR = new Creator<SvHead>() {
        @Override
        public SvHead createFromParcel(Parcel in) {
            return new SvHead(in);
        }

        @Override
        public SvHead[] newArray(int size) {
            return new SvHead[size];
        }
    };
}
