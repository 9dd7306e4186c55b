/*
 * Models one contract record from the card as 22 typed fields. The first 21 are filled by position
 * through setEntry, while the nested Counter is filled through its own setEntry. The same fields
 * go to a Contract XML element in the order given by the class annotation, and to an Android
 * Parcel in the same order with the inherited raw byte list appended last. getSize tells a caller
 * how many positions setEntry accepts, 0 through 20. The default constructor leaves every field
 * non-null because setEntry calls into them without checks.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Authenticator;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.CounterCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateReverse;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.NetworkCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.ProviderCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.RestrictCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.RestrictTime;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.StatusCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TariffCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.VersionNumber;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = {"ContractVersionNumber", "ContractStatus", "ContractRfu", "ContractValidityStartDate", "ContractValidityDuration", "ContractNetworkId",
        "ContractProvider", "ContractModality", "ContractCounterCode", "ContractTariff", "ContractJourneyInterchanges", "ContractVehicleClassAllowed",
        "ContractRestrictTime", "ContractRestrictCode", "ContractPeriodJourneys", "ContractLocation", "ContractSaleDate", "ContractSaleSam",
        "ContractSaleCounter", "ContractAuthKvc", "ContractAuthenticator", "Counter"})
@Root(name = "Contract")
public class Contract extends AStructure implements Parcelable, Structure {

    // Index 0 in setEntry; indices follow the declaration order of these fields up to
    // contractAuthenticator at 20.
    @Element(name = "ContractVersionNumber")
    private VersionNumber contractVersionNumber;

    @Element(name = "ContractStatus")
    private StatusCode contractStatus;

    // Index 2. Binary also backs modality, journey interchanges, vehicle class and locations, so
    // all of them share whatever Binary.setValue does with data and bitLen.
    @Element(name = "ContractRfu")
    private Binary contractRfu;

    // Index 3, a DateReverse, while contractSaleDate at index 16 uses DateCompact; the two date
    // fields are not interchangeable types.
    @Element(name = "ContractValidityStartDate")
    private DateReverse contractValidityStartDate;

    // Index 4. Int is also used for contractPeriodJourneys, contractSaleSam, contractSaleCounter
    // and contractAuthKvc.
    @Element(name = "ContractValidityDuration")
    private Int contractValidityDuration;

    @Element(name = "ContractNetworkId")
    private NetworkCode contractNetworkId;

    @Element(name = "ContractProvider")
    private ProviderCode contractProvider;

    @Element(name = "ContractModality")
    private Binary contractModality;

    @Element(name = "ContractCounterCode")
    private CounterCode contractCounterCode;

    @Element(name = "ContractTariff")
    private TariffCode contractTariff;

    @Element(name = "ContractJourneyInterchanges")
    private Binary contractJourneyInterchanges;

    @Element(name = "ContractVehicleClassAllowed")
    private Binary contractVehicleClassAllowed;

    @Element(name = "ContractRestrictTime")
    private RestrictTime contractRestrictTime;

    @Element(name = "ContractRestrictCode")
    private RestrictCode contractRestrictCode;

    @Element(name = "ContractPeriodJourneys")
    private Int contractPeriodJourneys;

    // The field name is plural, but the XML element and the getter use the singular
    // ContractLocation; it is index 15.
    @Element(name = "ContractLocation")
    private Binary contractLocations;

    @Element(name = "ContractSaleDate")
    private DateCompact contractSaleDate;

    @Element(name = "ContractSaleSam")
    private Int contractSaleSam;

    @Element(name = "ContractSaleCounter")
    private Int contractSaleCounter;

    @Element(name = "ContractAuthKvc")
    private Int contractAuthKvc;

    // Index 20, the last position setEntry fills; getSize has to change with it if another indexed
    // field is added after it.
    @Element(name = "ContractAuthenticator")
    private Authenticator contractAuthenticator;

    // Has no index in setEntry, so filling a contract by position never reaches it; its own date
    // and value are set through Counter.setEntry.
    @Element(name = "Counter")
    private Counter contractCounter;


    // Every field is created here because setEntry writes into these instances rather than
    // replacing them; a field left null would make the matching setEntry call throw
    // NullPointerException.
    public Contract() {
        contractVersionNumber = new VersionNumber();
        contractStatus = new StatusCode();
        contractRfu = new Binary();
        contractValidityStartDate = new DateReverse();
        contractValidityDuration = new Int();
        contractNetworkId = new NetworkCode();
        contractProvider = new ProviderCode();
        contractModality = new Binary();
        contractCounterCode = new CounterCode();
        contractTariff = new TariffCode();
        contractJourneyInterchanges = new Binary();
        contractVehicleClassAllowed = new Binary();
        contractRestrictTime = new RestrictTime();
        contractRestrictCode = new RestrictCode();
        contractPeriodJourneys = new Int();
        contractLocations = new Binary();
        contractSaleDate = new DateCompact();
        contractSaleSam = new Int();
        contractSaleCounter = new Int();
        contractAuthKvc = new Int();
        contractAuthenticator = new Authenticator();
        contractCounter = new Counter();
    }

    // Reads the 22 fields back in writeToParcel's order. Binary and Int each occur several times,
    // so two swapped lines of the same type would still cast without error yet put values into the
    // wrong fields.
    protected Contract(Parcel in) {
        contractVersionNumber = (VersionNumber) in.readValue(VersionNumber.class.getClassLoader());
        contractStatus = (StatusCode) in.readValue(StatusCode.class.getClassLoader());
        contractRfu = (Binary) in.readValue(Binary.class.getClassLoader());
        contractValidityStartDate = (DateReverse) in.readValue(DateReverse.class.getClassLoader());
        contractValidityDuration = (Int) in.readValue(Int.class.getClassLoader());
        contractNetworkId = (NetworkCode) in.readValue(NetworkCode.class.getClassLoader());
        contractProvider = (ProviderCode) in.readValue(ProviderCode.class.getClassLoader());
        contractModality = (Binary) in.readValue(Binary.class.getClassLoader());
        contractCounterCode = (CounterCode) in.readValue(CounterCode.class.getClassLoader());
        contractTariff =(TariffCode) in.readValue(TariffCode.class.getClassLoader());
        contractJourneyInterchanges = (Binary) in.readValue(Binary.class.getClassLoader());
        contractVehicleClassAllowed = (Binary) in.readValue(Binary.class.getClassLoader());
        contractRestrictTime = (RestrictTime) in.readValue(RestrictTime.class.getClassLoader());
        contractRestrictCode = (RestrictCode) in.readValue(RestrictCode.class.getClassLoader());
        contractPeriodJourneys = (Int) in.readValue(Int.class.getClassLoader());
        contractLocations = (Binary) in.readValue(Binary.class.getClassLoader());
        contractSaleDate = (DateCompact) in.readValue(DateCompact.class.getClassLoader());
        contractSaleSam = (Int) in.readValue(Int.class.getClassLoader());
        contractSaleCounter = (Int) in.readValue(Int.class.getClassLoader());
        contractAuthKvc = (Int) in.readValue(Int.class.getClassLoader());
        contractAuthenticator = (Authenticator) in.readValue(Authenticator.class.getClassLoader());
        contractCounter = (Counter) in.readValue(Counter.class.getClassLoader());
        // Restores the inherited raw bytes last, matching the final writeList; readArrayList
        // yields a raw ArrayList built with Byte's class loader.
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }


    // Routes the value for position index to the matching field's setValue, passing bitLen
    // unchanged; for example, setEntry(3, data, bitLen) lands in contractValidityStartDate. An
    // index outside 0 to 20, including 21, matches no case and is ignored, so contractCounter
    // never receives data here.
    @Override
    public void setEntry(int index, long data, int bitLen) {
        switch(index) {
            case 0:
                contractVersionNumber.setValue(data, bitLen);
                break;
            case 1:
                contractStatus.setValue(data, bitLen);
                break;
            case 2:
                contractRfu.setValue(data, bitLen);
                break;
            case 3:
                contractValidityStartDate.setValue(data, bitLen);
                break;
            case 4:
                contractValidityDuration.setValue(data, bitLen);
                break;
            case 5:
                contractNetworkId.setValue(data, bitLen);
                break;
            case 6:
                contractProvider.setValue(data, bitLen);
                break;
            case 7:
                contractModality.setValue(data, bitLen);
                break;
            case 8:
                contractCounterCode.setValue(data, bitLen);
                break;
            case 9:
                contractTariff.setValue(data, bitLen);
                break;
            case 10:
                contractJourneyInterchanges.setValue(data, bitLen);
                break;
            case 11:
                contractVehicleClassAllowed.setValue(data, bitLen);
                break;
            case 12:
                contractRestrictTime.setValue(data, bitLen);
                break;
            case 13:
                contractRestrictCode.setValue(data, bitLen);
                break;
            case 14:
                contractPeriodJourneys.setValue(data, bitLen);
                break;
            case 15:
                contractLocations.setValue(data, bitLen);
                break;
            case 16:
                contractSaleDate.setValue(data, bitLen);
                break;
            case 17:
                contractSaleSam.setValue(data, bitLen);
                break;
            case 18:
                contractSaleCounter.setValue(data, bitLen);
                break;
            case 19:
                contractAuthKvc.setValue(data, bitLen);
                break;
            // Index 20 is the highest position handled, which is why getSize returns 21.
            case 20:
                contractAuthenticator.setValue(data, bitLen);
                break;
        }
    }

    // A caller can loop indices 0 to getSize() - 1 over setEntry. The count excludes
    // contractCounter even though it is the 22nd serialized field.
    @Override
    public int getSize() {
        return 21;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Writes in exactly the order the parcel constructor reads. writeValue records each value's
    // type, and a null field is written as null and comes back as null.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(contractVersionNumber);
        dest.writeValue(contractStatus);
        dest.writeValue(contractRfu);
        dest.writeValue(contractValidityStartDate);
        dest.writeValue(contractValidityDuration);
        dest.writeValue(contractNetworkId);
        dest.writeValue(contractProvider);
        dest.writeValue(contractModality);
        dest.writeValue(contractCounterCode);
        dest.writeValue(contractTariff);
        dest.writeValue(contractJourneyInterchanges);
        dest.writeValue(contractVehicleClassAllowed);
        dest.writeValue(contractRestrictTime);
        dest.writeValue(contractRestrictCode);
        dest.writeValue(contractPeriodJourneys);
        dest.writeValue(contractLocations);
        dest.writeValue(contractSaleDate);
        dest.writeValue(contractSaleSam);
        dest.writeValue(contractSaleCounter);
        dest.writeValue(contractAuthKvc);
        dest.writeValue(contractAuthenticator);
        dest.writeValue(contractCounter);
        // A null raw list is written with a negative length, and readArrayList turns that back
        // into null.
        dest.writeList(this.getRawData());
    }

    // Required under this exact name so that readList can rebuild each Contract inside the data
    // model's contracts list.
    public static final Creator<Contract> CREATOR = new Creator<Contract>() {
        @Override
        public Contract createFromParcel(Parcel in) {
            return new Contract(in);
        }

        @Override
        public Contract[] newArray(int size) {
            return new Contract[size];
        }
    };

    // Getters return the field's own object, so changes made through it show up in later XML and
    // parcel output.
    public VersionNumber getContractVersionNumber() {
        return contractVersionNumber;
    }

    // Setters replace the instance that setEntry writes into; passing null makes the matching
    // setEntry call fail.
    public void setContractVersionNumber(VersionNumber contractVersionNumber) {
        this.contractVersionNumber = contractVersionNumber;
    }

    public StatusCode getContractStatus() {
        return contractStatus;
    }

    public void setContractStatus(StatusCode contractStatus) {
        this.contractStatus = contractStatus;
    }

    public Binary getContractRfu() {
        return contractRfu;
    }

    public void setContractRfu(Binary contractRfu) {
        this.contractRfu = contractRfu;
    }

    public DateReverse getContractValidityStartDate() {
        return contractValidityStartDate;
    }

    public void setContractValidityStartDate(DateReverse contractValidityStartDate) {
        this.contractValidityStartDate = contractValidityStartDate;
    }

    public Int getContractValidityDuration() {
        return contractValidityDuration;
    }

    public void setContractValidityDuration(Int contractValidityDuration) {
        this.contractValidityDuration = contractValidityDuration;
    }

    public NetworkCode getContractNetworkId() {
        return contractNetworkId;
    }

    public void setContractNetworkId(NetworkCode contractNetworkId) {
        this.contractNetworkId = contractNetworkId;
    }

    public ProviderCode getContractProvider() {
        return contractProvider;
    }

    public void setContractProvider(ProviderCode contractProvider) {
        this.contractProvider = contractProvider;
    }

    public Binary getContractModality() {
        return contractModality;
    }

    public void setContractModality(Binary contractModality) {
        this.contractModality = contractModality;
    }

    public CounterCode getContractCounterCode() {
        return contractCounterCode;
    }

    public void setContractCounterCode(CounterCode contractCounterCode) {
        this.contractCounterCode = contractCounterCode;
    }

    public TariffCode getContractTariff() {
        return contractTariff;
    }

    public void setContractTariff(TariffCode contractTariff) {
        this.contractTariff = contractTariff;
    }

    public Binary getContractJourneyInterchanges() {
        return contractJourneyInterchanges;
    }

    public void setContractJourneyInterchanges(Binary contractJourneyInterchanges) {
        this.contractJourneyInterchanges = contractJourneyInterchanges;
    }

    public Binary getContractVehicleClassAllowed() {
        return contractVehicleClassAllowed;
    }

    public void setContractVehicleClassAllowed(Binary contractVehicleClassAllowed) {
        this.contractVehicleClassAllowed = contractVehicleClassAllowed;
    }

    public RestrictTime getContractRestrictTime() {
        return contractRestrictTime;
    }

    public void setContractRestrictTime(RestrictTime contractRestrictTime) {
        this.contractRestrictTime = contractRestrictTime;
    }

    public RestrictCode getContractRestrictCode() {
        return contractRestrictCode;
    }

    public void setContractRestrictCode(RestrictCode contractRestrictCode) {
        this.contractRestrictCode = contractRestrictCode;
    }

    public Int getContractPeriodJourneys() {
        return contractPeriodJourneys;
    }

    public void setContractPeriodJourneys(Int contractPeriodJourneys) {
        this.contractPeriodJourneys = contractPeriodJourneys;
    }

    // The singular getter name reads the plural contractLocations field.
    public Binary getContractLocation() {
        return contractLocations;
    }

    // The plural setter pairs with the singular getContractLocation.
    public void setContractLocations(Binary contractLocations) {
        this.contractLocations = contractLocations;
    }

    public DateCompact getContractSaleDate() {
        return contractSaleDate;
    }

    public void setContractSaleDate(DateCompact contractSaleDate) {
        this.contractSaleDate = contractSaleDate;
    }

    public Int getContractSaleSam() {
        return contractSaleSam;
    }

    public void setContractSaleSam(Int contractSaleSam) {
        this.contractSaleSam = contractSaleSam;
    }

    public Int getContractSaleCounter() {
        return contractSaleCounter;
    }

    public void setContractSaleCounter(Int contractSaleCounter) {
        this.contractSaleCounter = contractSaleCounter;
    }

    public Int getContractAuthKvc() {
        return contractAuthKvc;
    }

    public void setContractAuthKvc(Int contractAuthKvc) {
        this.contractAuthKvc = contractAuthKvc;
    }

    public Authenticator getContractAuthenticator() {
        return contractAuthenticator;
    }

    public void setContractAuthenticator(Authenticator contractAuthenticator) {
        this.contractAuthenticator = contractAuthenticator;
    }

    // The counter is reachable only through this getter, its setter and XML, because setEntry
    // never touches it.
    public Counter getContractCounter() {
        return contractCounter;
    }

    // The whole object passed here, including its raw bytes, is what writeToParcel later writes
    // with writeValue.
    public void setContractCounter(Counter contractCounter) {
        this.contractCounter = contractCounter;
    }
}
