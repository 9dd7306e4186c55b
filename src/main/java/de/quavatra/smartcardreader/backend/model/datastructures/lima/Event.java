/*
 * Holds one decoded event record as fourteen typed fields filled one at a time by setEntry. The
 * setEntry index, 0 to 13, follows the field declaration order and the @Order element list. The
 * @Root annotation makes Simple XML write the object as an Event element whose children appear in
 * the @Order sequence. For passing between Android components, writeToParcel writes the fourteen
 * fields and then the raw data list inherited from AStructure, and the protected constructor,
 * reached through CREATOR, reads them back in that same order. Any added field needs a matching
 * declaration, setEntry case, @Order name, getSize value and parcel read and write at the same
 * position.
 */
package de.quavatra.smartcardreader.backend.model.datastructures.lima;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.AStructure;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Binary;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.EventType;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.LocationCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.NetworkCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.ProviderCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeReal;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.VersionNumber;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Stores a single event of a card.
 */
@Root(name = "Event")
@Order(elements={"EventVersionNumber", "EventTransactionNumber", "EventTransactionType", "EventFirstNetworkID", "EventServiceProvider",
        "EventLocationID", "EventDateTimeStamp", "EventAmount", "EventFirstServiceProvider",
        "EventFirstLocationID", "EventFirstDateTimeStamp", "EventFirstPassengers", "EventFirstContractsUsed", "EventPadding"})
public class Event extends AStructure implements android.os.Parcelable, Structure {

    // Index 0; every field starts as an empty instance so setEntry can call setValue on it
    // straight away.
    @Element(name = "EventVersionNumber")
    private VersionNumber eventVersionNumber = new VersionNumber();

    @Element(name = "EventTransactionNumber")
    private Int eventTransactionNumber = new Int();

    @Element(name = "EventTransactionType")
    private EventType eventTransactionType = new EventType();

    @Element(name = "EventFirstNetworkID")
    private NetworkCode eventFirstNetworkID = new NetworkCode();

    @Element(name = "EventServiceProvider")
    private ProviderCode eventServiceProvider = new ProviderCode();

    // The XML element name is EventLocationID while the Java field is eventLocationId; @Order
    // refers to element names, so a rename must keep both annotations in step.
    @Element(name = "EventLocationID")
    private LocationCode eventLocationId = new LocationCode();

    // Index 6; the other TimeReal, eventFirstDateTimeStamp, sits at index 10.
    @Element(name = "EventDateTimeStamp")
    private TimeReal eventDateTimeStamp = new TimeReal();

    @Element(name = "EventAmount")
    private Int eventAmount = new Int();

    @Element(name = "EventFirstServiceProvider")
    private ProviderCode eventFirstServiceProvider = new ProviderCode();

    @Element(name = "EventFirstLocationID")
    private Int eventFirstLocationID = new Int();

    @Element(name = "EventFirstDateTimeStamp")
    private TimeReal eventFirstDateTimeStamp = new TimeReal();

    @Element(name = "EventFirstPassengers")
    private Int eventFirstPassengers = new Int();

    @Element(name = "EventFirstContractsUsed")
    private Binary eventFirstContractsUsed = new Binary();

    // Last entry, index 13, which getSize counts.
    @Element(name = "EventPadding")
    private Binary eventPadding = new Binary();

    // Leaves all fourteen fields at their empty defaults for setEntry or XML reading to fill.
    public Event() { }

    @Override
    public void setEntry(int numberOfDesiredItem, long value, int dataBitLength) {
        // The index is zero-based and follows declaration order; for example setEntry(7, v, n)
        // passes v and n to eventAmount. An index outside 0 to 13 matches no case and is silently
        // ignored, and a field set to null by its setter makes the matching case throw
        // NullPointerException.
        switch (numberOfDesiredItem) {
            case 0: this.eventVersionNumber.setValue(value, dataBitLength); break;
            case 1: this.eventTransactionNumber.setValue(value, dataBitLength); break;
            case 2: this.eventTransactionType.setValue(value, dataBitLength); break;
            case 3: this.eventFirstNetworkID.setValue(value, dataBitLength); break;
            case 4: this.eventServiceProvider.setValue(value, dataBitLength); break;
            case 5: this.eventLocationId.setValue(value, dataBitLength); break;
            case 6: this.eventDateTimeStamp.setValue(value, dataBitLength); break;
            case 7: this.eventAmount.setValue(value, dataBitLength); break;
            case 8: this.eventFirstServiceProvider.setValue(value, dataBitLength); break;
            case 9: this.eventFirstLocationID.setValue(value, dataBitLength); break;
            case 10: this.eventFirstDateTimeStamp.setValue(value, dataBitLength); break;
            case 11: this.eventFirstPassengers.setValue(value, dataBitLength); break;
            case 12: this.eventFirstContractsUsed.setValue(value, dataBitLength); break;
            case 13: this.eventPadding.setValue(value, dataBitLength); break;
        }
    }

    @Override
    public int getSize() {
        // Equals the number of setEntry cases (0 to 13), so it must change with them.
        return 14;
    }

    public VersionNumber getEventVersionNumber() {
        // Returns the live field object, not a copy, so changes made through it alter this event;
        // the same holds for every getter below.
        return eventVersionNumber;
    }

    public void setEventVersionNumber(VersionNumber eventVersionNumber) {
        // Stores the given object itself; passing null makes case 0 of setEntry throw
        // NullPointerException.
        this.eventVersionNumber = eventVersionNumber;
    }

    public Int getEventTransactionNumber() {
        return eventTransactionNumber;
    }

    public void setEventTransactionNumber(Int eventTransactionNumber) {
        this.eventTransactionNumber = eventTransactionNumber;
    }

    public EventType getEventTransactionType() {
        return eventTransactionType;
    }

    public void setEventTransactionType(EventType eventTransactionType) {
        this.eventTransactionType = eventTransactionType;
    }

    public NetworkCode getEventFirstNetworkID() {
        return eventFirstNetworkID;
    }

    public void setEventFirstNetworkID(NetworkCode eventFirstNetworkID) {
        this.eventFirstNetworkID = eventFirstNetworkID;
    }

    public ProviderCode getEventServiceProvider() {
        return eventServiceProvider;
    }

    public void setEventServiceProvider(ProviderCode eventServiceProvider) {
        this.eventServiceProvider = eventServiceProvider;
    }

    public LocationCode getEventLocationId() {
        return eventLocationId;
    }

    public void setEventLocationId(LocationCode eventLocationId) {
        this.eventLocationId = eventLocationId;
    }

    public TimeReal getEventDateTimeStamp() {
        return eventDateTimeStamp;
    }

    public void setEventDateTimeStamp(TimeReal eventDateTimeStamp) {
        this.eventDateTimeStamp = eventDateTimeStamp;
    }

    public Int getEventAmount() {
        return eventAmount;
    }

    public void setEventAmount(Int eventAmount) {
        this.eventAmount = eventAmount;
    }

    public ProviderCode getEventFirstServiceProvider() {
        return eventFirstServiceProvider;
    }

    public void setEventFirstServiceProvider(ProviderCode eventFirstServiceProvider) {
        this.eventFirstServiceProvider = eventFirstServiceProvider;
    }

    public Int getEventFirstLocationID() {
        return eventFirstLocationID;
    }

    public void setEventFirstLocationID(Int eventFirstLocationID) {
        this.eventFirstLocationID = eventFirstLocationID;
    }

    public TimeReal getEventFirstDateTimeStamp() {
        return eventFirstDateTimeStamp;
    }

    public void setEventFirstDateTimeStamp(TimeReal eventFirstDateTimeStamp) {
        this.eventFirstDateTimeStamp = eventFirstDateTimeStamp;
    }

    public Int getEventFirstPassengers() {
        return eventFirstPassengers;
    }

    public void setEventFirstPassengers(Int eventFirstPassengers) {
        this.eventFirstPassengers = eventFirstPassengers;
    }

    public Binary getEventFirstContractsUsed() {
        return eventFirstContractsUsed;
    }

    public void setEventFirstContractsUsed(Binary eventFirstContractsUsed) {
        this.eventFirstContractsUsed = eventFirstContractsUsed;
    }

    public Binary getEventPadding() {
        return eventPadding;
    }

    public void setEventPadding(Binary eventPadding) {
        this.eventPadding = eventPadding;
    }

    //=========== PARCEL ====================

    protected Event(Parcel in) {
        // Reads fields by position in exactly the order writeToParcel writes them; reordering
        // either side assigns values to the wrong fields or fails with a ClassCastException.
        eventVersionNumber = (VersionNumber) in.readValue(VersionNumber.class.getClassLoader());
        eventTransactionNumber = (Int) in.readValue(Int.class.getClassLoader());
        eventTransactionType = (EventType) in.readValue(EventType.class.getClassLoader());
        eventFirstNetworkID = (NetworkCode) in.readValue(NetworkCode.class.getClassLoader());
        eventServiceProvider = (ProviderCode) in.readValue(ProviderCode.class.getClassLoader());
        eventLocationId = (LocationCode) in.readValue(LocationCode.class.getClassLoader());
        eventDateTimeStamp = (TimeReal) in.readValue(TimeReal.class.getClassLoader());
        eventAmount = (Int) in.readValue(Int.class.getClassLoader());
        eventFirstServiceProvider = (ProviderCode) in.readValue(ProviderCode.class.getClassLoader());
        eventFirstLocationID = (Int) in.readValue(Int.class.getClassLoader());
        eventFirstDateTimeStamp = (TimeReal) in.readValue(TimeReal.class.getClassLoader());
        eventFirstPassengers = (Int) in.readValue(Int.class.getClassLoader());
        eventFirstContractsUsed = (Binary) in.readValue(Binary.class.getClassLoader());
        eventPadding = (Binary) in.readValue(Binary.class.getClassLoader());
        // The raw data list comes after all fourteen fields on both sides and is rebuilt with the
        // Byte class loader.
        setRawData(in.readArrayList(Byte.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type and throws for types Parcel cannot write; this
        // sequence is the contract the parcel constructor depends on.
        dest.writeValue(eventVersionNumber);
        dest.writeValue(eventTransactionNumber);
        dest.writeValue(eventTransactionType);
        dest.writeValue(eventFirstNetworkID);
        dest.writeValue(eventServiceProvider);
        dest.writeValue(eventLocationId);
        dest.writeValue(eventDateTimeStamp);
        dest.writeValue(eventAmount);
        dest.writeValue(eventFirstServiceProvider);
        dest.writeValue(eventFirstLocationID);
        dest.writeValue(eventFirstDateTimeStamp);
        dest.writeValue(eventFirstPassengers);
        dest.writeValue(eventFirstContractsUsed);
        dest.writeValue(eventPadding);
        dest.writeList(getRawData());
    }

    // Android looks up this static CREATOR field to rebuild instances; createFromParcel delegates
    // to the protected parcel constructor.
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            // Supplies an array of the requested length with all slots null, as Parcelable.Creator
            // requires.
            return new Event[size];
        }
    };
}
