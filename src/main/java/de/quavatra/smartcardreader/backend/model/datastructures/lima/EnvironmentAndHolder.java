/*
 * Holds one decoded environment-and-holder record as seventeen typed fields, filled one at a time
 * through setEntry, whose index picks a field in the same order as the @Order element list. Each
 * field starts as an empty instance, so setEntry can write into it before anything else has run.
 * The Simple XML annotations name and order the elements when the object is written to or read
 * from XML. The Parcelable part copies all seventeen fields plus the raw data list inherited from
 * AStructure. Declaration order, setEntry indices, @Order names and parcel read/write order all
 * follow one sequence and must change together.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.CountryId;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateLong;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.NetworkCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.ProfileCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.ProviderCode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Stores environment and holder information of a card.
 */
@Order(elements={"EnvVersionNumber", "EnvCountry", "EnvNetworkId", "EnvIssuerId", "EnvApplicationNumber",
        "EnvIssuingDate", "EnvEndDate", "HolderBirthDate", "HolderCompany", "HolderIdNumber",
        "HolderProf1Code", "HolderProf1Date", "HolderProf2Code", "HolderProf2Date", "HolderProf3Code", "HolderProf3Date", "HolderPadding"})
public class EnvironmentAndHolder extends AStructure implements android.os.Parcelable, Structure {

    // Index 0 in setEntry; like every field here it is initialised to an empty instance, so
    // setEntry can call setValue on it without a null check even before any data is loaded.
    @Element(name = "EnvVersionNumber")
    private Binary envVersionNumber = new Binary();

    @Element(name = "EnvCountry")
    private CountryId envCountry = new CountryId();

    @Element(name = "EnvNetworkId")
    private NetworkCode envNetworkId = new NetworkCode();

    @Element(name = "EnvIssuerId")
    private ProviderCode envIssuerId = new ProviderCode();

    @Element(name = "EnvApplicationNumber")
    private Int envApplicationNumber = new Int();

    // Issuing date, end date and the three profile dates share the DateCompact type, while the
    // birth date at index 7 uses DateLong.
    @Element(name = "EnvIssuingDate")
    private DateCompact envIssuingDate = new DateCompact();

    @Element(name = "EnvEndDate")
    private DateCompact envEndDate = new DateCompact();

    @Element(name = "HolderBirthDate")
    private DateLong holderBirthDate = new DateLong();

    @Element(name = "HolderCompany")
    private ProviderCode holderCompany = new ProviderCode();

    // Index 9; it is a Binary, as are the version number at index 0 and the padding at index 16.
    @Element(name = "HolderIdNumber")
    private Binary holderIdNumber = new Binary();

    // The three profile slots are paired code-then-date at indices 10 to 15, in both setEntry and
    // the parcel order.
    @Element(name = "HolderProf1Code")
    private ProfileCode holderProf1Code = new ProfileCode();

    @Element(name = "HolderProf1Date")
    private DateCompact holderProf1Date = new DateCompact();

    @Element(name = "HolderProf2Code")
    private ProfileCode holderProf2Code = new ProfileCode();

    @Element(name = "HolderProf2Date")
    private DateCompact holderProf2Date = new DateCompact();

    @Element(name = "HolderProf3Code")
    private ProfileCode holderProf3Code = new ProfileCode();

    @Element(name = "HolderProf3Date")
    private DateCompact holderProf3Date = new DateCompact();

    // Last entry, index 16, which getSize counts; a field appended after it needs a new case, a
    // new @Order name, a larger getSize and a parcel read and write at the end of the field block.
    @Element(name = "HolderPadding")
    private Binary holderPadding = new Binary();

    // Leaves all seventeen fields at their empty defaults, ready for setEntry or XML reading to
    // fill.
    public EnvironmentAndHolder() { }

    @Override
    public void setEntry(int numberOfDesiredItem, long value, int dataBitLength) {
        // The index is zero-based and follows declaration order; for example setEntry(7, v, n)
        // passes v and n to holderBirthDate. An index outside 0 to 16 matches no case and is
        // silently ignored, and a field set to null by its setter makes the matching case throw
        // NullPointerException.
        switch (numberOfDesiredItem) {
            case 0: this.envVersionNumber.setValue(value, dataBitLength); break;
            case 1: this.envCountry.setValue(value, dataBitLength); break;
            case 2: this.envNetworkId.setValue(value, dataBitLength); break;
            case 3: this.envIssuerId.setValue(value, dataBitLength); break;
            case 4: this.envApplicationNumber.setValue(value, dataBitLength); break;
            case 5: this.envIssuingDate.setValue(value, dataBitLength); break;
            case 6: this.envEndDate.setValue(value, dataBitLength); break;
            case 7: this.holderBirthDate.setValue(value, dataBitLength); break;
            case 8: this.holderCompany.setValue(value, dataBitLength); break;
            case 9: this.holderIdNumber.setValue(value, dataBitLength); break;
            case 10: this.holderProf1Code.setValue(value, dataBitLength); break;
            case 11: this.holderProf1Date.setValue(value, dataBitLength); break;
            case 12: this.holderProf2Code.setValue(value, dataBitLength); break;
            case 13: this.holderProf2Date.setValue(value, dataBitLength); break;
            case 14: this.holderProf3Code.setValue(value, dataBitLength); break;
            case 15: this.holderProf3Date.setValue(value, dataBitLength); break;
            case 16: this.holderPadding.setValue(value, dataBitLength); break;
        }
    }

    @Override
    public int getSize() {
        // Equals the number of setEntry cases (0 to 16), so it must grow or shrink with them.
        return 17;
    }

    public Binary getEnvVersionNumber() {
        // Returns the live field object, not a copy, so changes made through it alter this
        // structure directly; the same holds for every getter below.
        return envVersionNumber;
    }

    public void setEnvVersionNumber(Binary envVersionNumber) {
        // Stores the given object itself; passing null makes case 0 of setEntry throw
        // NullPointerException.
        this.envVersionNumber = envVersionNumber;
    }

    public CountryId getEnvCountry() {
        return envCountry;
    }

    public void setEnvCountry(CountryId envCountry) {
        this.envCountry = envCountry;
    }

    public NetworkCode getEnvNetworkId() {
        return envNetworkId;
    }

    public void setEnvNetworkId(NetworkCode envNetworkId) {
        this.envNetworkId = envNetworkId;
    }

    public ProviderCode getEnvIssuerId() {
        return envIssuerId;
    }

    public void setEnvIssuerId(ProviderCode envIssuerId) {
        this.envIssuerId = envIssuerId;
    }

    public Int getEnvApplicationNumber() {
        return envApplicationNumber;
    }

    public void setEnvApplicationNumber(Int envApplicationNumber) {
        this.envApplicationNumber = envApplicationNumber;
    }

    public DateCompact getEnvIssuingDate() {
        return envIssuingDate;
    }

    public void setEnvIssuingDate(DateCompact envIssuingDate) {
        this.envIssuingDate = envIssuingDate;
    }

    public DateCompact getEnvEndDate() {
        return envEndDate;
    }

    public void setEnvEndDate(DateCompact envEndDate) {
        this.envEndDate = envEndDate;
    }

    public DateLong getHolderBirthDate() {
        return holderBirthDate;
    }

    public void setHolderBirthDate(DateLong holderBirthDate) {
        this.holderBirthDate = holderBirthDate;
    }

    public ProviderCode getHolderCompany() {
        return holderCompany;
    }

    public void setHolderCompany(ProviderCode holderCompany) {
        this.holderCompany = holderCompany;
    }

    public Binary getHolderIdNumber() {
        return holderIdNumber;
    }

    public void setHolderIdNumber(Binary holderIdNumber) {
        this.holderIdNumber = holderIdNumber;
    }

    public ProfileCode getHolderProf1Code() {
        return holderProf1Code;
    }

    public void setHolderProf1Code(ProfileCode holderProf1Code) {
        this.holderProf1Code = holderProf1Code;
    }

    public DateCompact getHolderProf1Date() {
        return holderProf1Date;
    }

    public void setHolderProf1Date(DateCompact holderProf1Date) {
        this.holderProf1Date = holderProf1Date;
    }

    public ProfileCode getHolderProf2Code() {
        return holderProf2Code;
    }

    public void setHolderProf2Code(ProfileCode holderProf2Code) {
        this.holderProf2Code = holderProf2Code;
    }

    public DateCompact getHolderProf2Date() {
        return holderProf2Date;
    }

    public void setHolderProf2Date(DateCompact holderProf2Date) {
        this.holderProf2Date = holderProf2Date;
    }

    public ProfileCode getHolderProf3Code() {
        return holderProf3Code;
    }

    public void setHolderProf3Code(ProfileCode holderProf3Code) {
        this.holderProf3Code = holderProf3Code;
    }

    public DateCompact getHolderProf3Date() {
        return holderProf3Date;
    }

    public void setHolderProf3Date(DateCompact holderProf3Date) {
        this.holderProf3Date = holderProf3Date;
    }

    public Binary getHolderPadding() {
        return holderPadding;
    }

    public void setHolderPadding(Binary holderPadding) {
        this.holderPadding = holderPadding;
    }

    //=========== PARCEL ====================

    protected EnvironmentAndHolder(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, because parcel values are
        // read back by position; reordering either side assigns values to the wrong fields or
        // fails with a ClassCastException.
        envVersionNumber = (Binary) in.readValue(Binary.class.getClassLoader());
        envCountry = (CountryId) in.readValue(CountryId.class.getClassLoader());
        envNetworkId = (NetworkCode) in.readValue(NetworkCode.class.getClassLoader());
        envIssuerId = (ProviderCode) in.readValue(ProviderCode.class.getClassLoader());
        envApplicationNumber = (Int) in.readValue(Int.class.getClassLoader());
        envIssuingDate = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        envEndDate = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        holderBirthDate = (DateLong) in.readValue(DateLong.class.getClassLoader());
        holderCompany = (ProviderCode) in.readValue(ProviderCode.class.getClassLoader());
        holderIdNumber = (Binary) in.readValue(Binary.class.getClassLoader());
        holderProf1Code = (ProfileCode) in.readValue(ProfileCode.class.getClassLoader());
        holderProf1Date = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        holderProf2Code = (ProfileCode) in.readValue(ProfileCode.class.getClassLoader());
        holderProf2Date = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        holderProf3Code = (ProfileCode) in.readValue(ProfileCode.class.getClassLoader());
        holderProf3Date = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        holderPadding = (Binary) in.readValue(Binary.class.getClassLoader());
        // The raw data list is written last, so it must be read last; readArrayList builds a new
        // list using the Byte class loader.
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type and throws for types Parcel cannot write, so
        // every field type must be parcel-writable; this order is the contract the parcel
        // constructor relies on.
        dest.writeValue(envVersionNumber);
        dest.writeValue(envCountry);
        dest.writeValue(envNetworkId);
        dest.writeValue(envIssuerId);
        dest.writeValue(envApplicationNumber);
        dest.writeValue(envIssuingDate);
        dest.writeValue(envEndDate);
        dest.writeValue(holderBirthDate);
        dest.writeValue(holderCompany);
        dest.writeValue(holderIdNumber);
        dest.writeValue(holderProf1Code);
        dest.writeValue(holderProf1Date);
        dest.writeValue(holderProf2Code);
        dest.writeValue(holderProf2Date);
        dest.writeValue(holderProf3Code);
        dest.writeValue(holderProf3Date);
        dest.writeValue(holderPadding);
        dest.writeList(getRawData());
    }

    // Android looks up this static CREATOR field to rebuild instances from a parcel;
    // createFromParcel delegates to the protected parcel constructor.
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<EnvironmentAndHolder> CREATOR = new Parcelable.Creator<EnvironmentAndHolder>() {
        public EnvironmentAndHolder createFromParcel(Parcel in) {
            return new EnvironmentAndHolder(in);
        }

        public EnvironmentAndHolder[] newArray(int size) {
            // Supplies an array of the requested length with all slots null, as Parcelable.Creator
            // requires.
            return new EnvironmentAndHolder[size];
        }
    };
}
