/*
 * Holds the ten typed fields of a reload record, and moves them between slot-by-slot filling, XML
 * and an Android Parcel. Values arrive one at a time through setEntry with positions 0 to 9, and
 * getSize tells the caller how many slots to walk. The slot order matches both the Simple XML
 * element order and the Parcel order: date comes first and card transaction number last. loadFree1
 * and loadFree2 are stored, mapped and parcelled like every other field. The Parcel appends the
 * raw-data list after the fields.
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
 * SvReload is a kind of structure, that holds information
 * about last reload action.
 *
 * @see AStructure
 *
 */
@Root(name = "SVLoad")
@Order(elements = { "LoadDate", "LoadFree1","LoadKvc", "LoadFree2", "LoadBalance", "LoadAmount", "LoadTime", "LoadSamId", "LoadSamTransNum", "LoadSVTransNum" })
public class SvReload extends AStructure implements Parcelable, Structure {

    // Fields start as empty instances so setEntry can fill them directly. They are declared in the
    // same sequence as the @Order list and the setEntry slots. The setters swap in the caller's
    // object without copying it.
    @Element(name = "LoadDate")
    private DateCompact loadDate = new DateCompact();
    @Element(name = "LoadFree1")
    private Binary loadFree1 = new Binary();
    @Element(name = "LoadKvc")
    private Int loadKVC = new Int();
    @Element(name = "LoadFree2")
    private Binary loadFree2 = new Binary();
    @Element(name = "LoadBalance")
    private Binary loadBalance = new Binary();
    @Element(name = "LoadAmount")
    private Binary loadAmount = new Binary();
    @Element(name = "LoadTime")
    private TimeCompact loadTime = new TimeCompact();
    @Element(name = "LoadSamId")
    private Int loadSamId = new Int();
    @Element(name = "LoadSamTransNum")
    private Int loadSamTransactionNumber = new Int();
    @Element(name = "LoadSVTransNum")
    private Int loadCardTransactionNumber = new Int();

    // Creates an empty record for setEntry to fill; Simple XML also needs a no-argument
    // constructor to create instances when reading.
    public SvReload(){}

    // Reads the ten fields in writeToParcel's order, then the raw-data list. Any difference
    // between the two orders puts values in the wrong fields or makes a cast fail.
    protected SvReload(Parcel in) {
        loadDate = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        loadFree1 = (Binary) in.readValue(Binary.class.getClassLoader());
        loadKVC = (Int) in.readValue(Int.class.getClassLoader());
        loadFree2 = (Binary) in.readValue(Binary.class.getClassLoader());
        loadBalance = (Binary) in.readValue(Binary.class.getClassLoader());
        loadAmount = (Binary) in.readValue(Binary.class.getClassLoader());
        loadTime = (TimeCompact) in.readValue(TimeCompact.class.getClassLoader());
        loadSamId = (Int) in.readValue(Int.class.getClassLoader());
        loadSamTransactionNumber = (Int) in.readValue(Int.class.getClassLoader());
        loadCardTransactionNumber = (Int) in.readValue(Int.class.getClassLoader());
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }

    // Maps a slot number to its field in XML order, so date and time are far apart: pos 0 is
    // loadDate but pos 6 is loadTime. Likewise, pos 4 is loadBalance and pos 5 is loadAmount. A
    // pos outside 0 to 9 matches no case and is ignored.
    public void setEntry(int pos, long uintData, int size) {
        switch (pos) {
            case 0:
                loadDate.setValue(uintData, size);
                break;
            case 1:
                loadFree1.setValue(uintData, size);
                break;
            case 2:
                loadKVC.setValue(uintData, size);
                break;
            case 3:
                loadFree2.setValue(uintData, size);
                break;
            case 4:
                loadBalance.setValue(uintData, size);
                break;
            case 5:
                loadAmount.setValue(uintData, size);
                break;
            case 6:
                loadTime.setValue(uintData, size);
                break;
            case 7:
                loadSamId.setValue(uintData, size);
                break;
            case 8:
                loadSamTransactionNumber.setValue(uintData, size);
                break;
            case 9:
                loadCardTransactionNumber.setValue(uintData, size);
                break;
        }

    }

    // Slot count for setEntry; it must equal the highest case plus one, so 9 + 1 = 10.
    public int getSize(){
        return 10;
    }

    public DateCompact getLoadDate() {
		return loadDate;
	}

	public void setLoadDate(DateCompact loadDate) {
		this.loadDate = loadDate;
	}

	public Binary getLoadFree1() {
		return loadFree1;
	}

	public void setLoadFree1(Binary loadFree1) {
		this.loadFree1 = loadFree1;
	}

	public Int getLoadKVC() {
		return loadKVC;
	}

	public void setLoadKVC(Int loadKVC) {
		this.loadKVC = loadKVC;
	}

	public Binary getLoadFree2() {
		return loadFree2;
	}

	public void setLoadFree2(Binary loadFree2) {
		this.loadFree2 = loadFree2;
	}

	public Binary getLoadBalance() {
		return loadBalance;
	}

	public void setLoadBalance(Binary loadBalance) {
		this.loadBalance = loadBalance;
	}

	public Binary getLoadAmount() {
		return loadAmount;
	}

	public void setLoadAmount(Binary loadAmount) {
		this.loadAmount = loadAmount;
	}

	public TimeCompact getLoadTime() {
		return loadTime;
	}

	public void setLoadTime(TimeCompact loadTime) {
		this.loadTime = loadTime;
	}

	public Int getLoadSamId() {
		return loadSamId;
	}

	public void setLoadSamId(Int loadSamId) {
		this.loadSamId = loadSamId;
	}

	public Int getLoadSamTransactionNumber() {
		return loadSamTransactionNumber;
	}

	public void setLoadSamTransactionNumber(Int loadSamTransactionNumber) {
		this.loadSamTransactionNumber = loadSamTransactionNumber;
	}

	public Int getLoadCardTransactionNumber() {
		return loadCardTransactionNumber;
	}

	public void setLoadCardTransactionNumber(Int loadCardTransactionNumber) {
		this.loadCardTransactionNumber = loadCardTransactionNumber;
    }

    // Returns 0 because the Parcel holds no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    // Writes the fields in slot order with writeValue, which records each value's type for
    // readValue, then writes the raw-data list last.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(loadDate);
        dest.writeValue(loadFree1);
        dest.writeValue(loadKVC);
        dest.writeValue(loadFree2);
        dest.writeValue(loadBalance);
        dest.writeValue(loadAmount);
        dest.writeValue(loadTime);
        dest.writeValue(loadSamId);
        dest.writeValue(loadSamTransactionNumber);
        dest.writeValue(loadCardTransactionNumber);
        dest.writeList(getRawData());
    }

    // CREATOR lets Android rebuild an SvReload from a Parcel through the protected constructor,
    // and newArray allocates arrays of nulls.
    public static final Creator<SvReload> CREATOR = new Creator<SvReload>() {
        @Override
        public SvReload createFromParcel(Parcel in) {
            return new SvReload(in);
        }

        @Override
        public SvReload[] newArray(int size) {
            return new SvReload[size];
        }
    };
}
