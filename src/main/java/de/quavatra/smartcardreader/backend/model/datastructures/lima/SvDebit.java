/*
 * Holds the eight typed fields of a debit record and moves them between three forms. Values are
 * filled one slot at a time through setEntry using positions 0 to 7, the Simple annotations map
 * the fields to and from XML, and writeToParcel flattens them into an Android Parcel. getSize
 * gives the slot count, so a caller can walk positions 0 through getSize() minus one. The setEntry
 * positions, the XML element order and the Parcel field order all follow one sequence, from amount
 * to card transaction number. The Parcel also carries the raw-data list after the fields.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeCompact;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * SvDebit is a kind of structure, that holds information
 * about last purchase with a debt card.
 *
 * @see AStructure
 *
 */
@Root(name = "SVDebit")
@Order(elements = { "DebitAmount","DebitDate", "DebitTime","DebitKvc", "DebitSamId", "DebitSamTransNum", "DebitBalance", "DebitSVTransNum"})
public class SvDebit extends AStructure implements Parcelable, Structure {

    // Each field starts as a fresh empty instance, so setEntry can call setValue on it without a
    // null check. The setters below store the caller's own object rather than a copy, so a later
    // setEntry changes that shared object.
    @Element(name = "DebitAmount")
    private Binary debitAmount = new Binary();
    @Element(name = "DebitDate")
	private DateCompact debitDate = new DateCompact();
    @Element(name = "DebitTime")
	private TimeCompact debitTime = new TimeCompact();
    @Element(name = "DebitKvc")
	private Int debitKVC = new Int();
    @Element(name = "DebitSamId")
	private Int debitSamId = new Int();
    @Element(name = "DebitSamTransNum")
	private Int debitSamTransactionNumber = new Int();
    @Element(name = "DebitBalance")
	private Binary debitBalance = new Binary();
    @Element(name = "DebitSVTransNum")
	private Int debitCardTransactionNumber = new Int();

    // Builds an empty record that setEntry can then fill; Simple XML also needs a no-argument
    // constructor to create the object when reading.
    public SvDebit(){}

    // Reads the fields back in exactly the order writeToParcel wrote them, then reads the raw-data
    // list. Changing one order without the other shifts values into the wrong fields or makes a
    // cast fail.
    protected SvDebit(Parcel in) {
        debitAmount = (Binary) in.readValue(Binary.class.getClassLoader());
        debitDate = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        debitTime = (TimeCompact) in.readValue(TimeCompact.class.getClassLoader());
        debitKVC = (Int) in.readValue(Int.class.getClassLoader());
        debitSamId = (Int) in.readValue(Int.class.getClassLoader());
        debitSamTransactionNumber = (Int) in.readValue(Int.class.getClassLoader());
        debitBalance = (Binary) in.readValue(Binary.class.getClassLoader());
        debitCardTransactionNumber = (Int) in.readValue(Int.class.getClassLoader());
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }

    // Routes one decoded value to the field at pos, in XML order; for example, pos 3 stores into
    // debitKVC through setValue(uintData, size). A pos outside 0 to 7 matches no case and changes
    // nothing. If a setter has put null in a field, the case for that field throws.
    public void setEntry(int pos, long uintData, int size) {
        switch (pos) {
            case 0:
                debitAmount.setValue(uintData, size);
                break;
            case 1:
                debitDate.setValue(uintData, size);
                break;
            case 2:
                debitTime.setValue(uintData, size);
                break;
            case 3:
                debitKVC.setValue(uintData, size);
                break;
            case 4:
                debitSamId.setValue(uintData, size);
                break;
            case 5:
                debitSamTransactionNumber.setValue(uintData, size);
                break;
            case 6:
                debitBalance.setValue(uintData, size);
                break;
            case 7:
                debitCardTransactionNumber.setValue(uintData, size);
                break;
        }

    }

    // Number of positions setEntry accepts; it must stay equal to the count of switch cases.
    public int getSize(){
        return 8;
    }

    public Binary getDebitAmount() {
		return debitAmount;
	}

	public void setDebitAmount(Binary debitAmount) {
		this.debitAmount = debitAmount;
	}

	public DateCompact getDebitDate() {
		return debitDate;
	}

	public void setDebitDate(DateCompact debitDate) {
		this.debitDate = debitDate;
	}

	public TimeCompact getDebitTime() {
		return debitTime;
	}

	public void setDebitTime(TimeCompact debitTime) {
		this.debitTime = debitTime;
	}

	public Int getDebitKVC() {
		return debitKVC;
	}

	public void setDebitKVC(Int debitKVC) {
		this.debitKVC = debitKVC;
	}

	public Int getDebitSamId() {
		return debitSamId;
	}

	public void setDebitSamId(Int debitSamId) {
		this.debitSamId = debitSamId;
	}

	public Int getDebitSamTransactionNumber() {
		return debitSamTransactionNumber;
	}

	public void setDebitSamTransactionNumber(Int debitSamTransactionNumber) {
		this.debitSamTransactionNumber = debitSamTransactionNumber;
	}

	public Binary getDebitBalance() {
		return debitBalance;
	}

	public void setDebitBalance(Binary debitBalance) {
		this.debitBalance = debitBalance;
	}

	public Int getDebitCardTransactionNumber() {
		return debitCardTransactionNumber;
	}

	public void setDebitCardTransactionNumber(Int debitCardTransactionNumber) {
		this.debitCardTransactionNumber = debitCardTransactionNumber;
    }

    // Returns 0 because no file descriptors are written into the Parcel.
    @Override
    public int describeContents() {
        return 0;
    }

    // Writes each field with writeValue, which records the value's type so readValue can rebuild
    // it, then appends the raw-data list last.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(debitAmount);
        dest.writeValue(debitDate);
        dest.writeValue(debitTime);
        dest.writeValue(debitKVC);
        dest.writeValue(debitSamId);
        dest.writeValue(debitSamTransactionNumber);
        dest.writeValue(debitBalance);
        dest.writeValue(debitCardTransactionNumber);
        dest.writeList(getRawData());
    }

    // CREATOR is the entry point Android requires: createFromParcel delegates to the Parcel
    // constructor, and newArray returns an array of nulls of the requested size.
    public static final Creator<SvDebit> CREATOR = new Creator<SvDebit>() {
        @Override
        public SvDebit createFromParcel(Parcel in) {
            return new SvDebit(in);
        }

        @Override
        public SvDebit[] newArray(int size) {
            return new SvDebit[size];
        }
    };
}
