/*
 * Holds everything read from one card of this kind and carries it in two forms. Simple XML writes
 * or reads it as an IVUCardTool document, where each field's annotations and the class-level order
 * decide which element sits under which CardData path. An Android Parcel carries it between
 * components. The two forms do not cover the same fields: selectApplication travels only in the
 * parcel, while cardTypeId and customerId appear only in XML. The parcel constructor must read
 * values in exactly the order writeToParcel writes them.
 */
package de.quavatra.smartcardreader.backend.model.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.EnvironmentAndHolder;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SelectApplication;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvDebit;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvHead;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvReload;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "IVUCardTool")
@Order(elements = {"CardTypeID", "CustomerID", "CardData/Environment_and_Holder", "CardData/Contracts", "CardData/Events",
        "CardData/Stored_Value/SVHead", "CardData/Stored_Value/SVLoad", "CardData/Stored_Value/SVDebit"})
public class LimaSmartCardDataModel implements Parcelable, SmartCardDataModel {

    // Not written to the parcel, so a model rebuilt from a Parcel holds the initial 1 here and in
    // customerId whatever the sender had.
    @Element(name = "CardTypeID")
    private int cardTypeId = 1;

    @Element(name = "CustomerID")
    private int customerId = 1;

    @Path("CardData/")
    @Element(name = "Environment_and_Holder")
    private EnvironmentAndHolder environmentAndHolder;

    // Inline places every Contract directly under the CardData/Contracts path with no extra
    // wrapper element for the list itself.
    @ElementList(inline = true)
    @Path(value = "CardData/Contracts")
    private List<Contract> contracts;

    @ElementList(inline = true)
    @Path(value = "CardData/Events")
    private List<Event> eventLogs;

    @Element(name = "SVHead")
    @Path("CardData/Stored_Value")
    private SvHead svHead;

    @Element(name = "SVLoad")
    @Path("CardData/Stored_Value")
    private SvReload svReload;

    @Element(name = "SVDebit")
    @Path("CardData/Stored_Value")
    private SvDebit svDebit;

    // Has no Simple XML annotation, so it is left out of the XML and only the parcel keeps it.
    private SelectApplication selectApplication;

    // Simple XML uses a no-argument constructor when reading. Here the three stored-value objects
    // start as fresh instances and both lists start empty, while environmentAndHolder and
    // selectApplication stay null until set.
    public LimaSmartCardDataModel() {
        svHead = new SvHead();
        svReload = new SvReload();
        svDebit = new SvDebit();
        contracts = new ArrayList<>();
        eventLogs = new ArrayList<>();
    }

    protected LimaSmartCardDataModel(Parcel in) {
        selectApplication = (SelectApplication) in.readValue(SelectApplication.class.getClassLoader());
        environmentAndHolder = (EnvironmentAndHolder) in.readValue(EnvironmentAndHolder.class.getClassLoader());
        // A leading 0x01 byte means a list follows. Any other byte restores null, so a null list
        // and an empty list stay distinct across the round trip.
        if (in.readByte() == 0x01) {
            contracts = new ArrayList<>();
            in.readList(contracts, Contract.class.getClassLoader());
        } else {
            contracts = null;
        }
        if (in.readByte() == 0x01) {
            eventLogs = new ArrayList<>();
            in.readList(eventLogs, Event.class.getClassLoader());
        } else {
            eventLogs = null;
        }
        svHead = (SvHead) in.readValue(SvHead.class.getClassLoader());
        svReload = (SvReload) in.readValue(SvReload.class.getClassLoader());
        svDebit = (SvDebit) in.readValue(SvDebit.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(selectApplication);
        dest.writeValue(environmentAndHolder);
        // Example: an empty contracts list writes 0x01 followed by a list of size 0, so it comes
        // back as an empty ArrayList rather than null.
        if (contracts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(contracts);
        }
        if (eventLogs == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(eventLogs);
        }
        dest.writeValue(svHead);
        dest.writeValue(svReload);
        dest.writeValue(svDebit);
    }

    // Android looks up this static field by the name CREATOR when unparcelling; it forwards to the
    // protected parcel constructor.
    public static final Creator<LimaSmartCardDataModel> CREATOR = new Creator<LimaSmartCardDataModel>() {
        @Override
        public LimaSmartCardDataModel createFromParcel(Parcel in) {
            return new LimaSmartCardDataModel(in);
        }

        @Override
        public LimaSmartCardDataModel[] newArray(int size) {
            return new LimaSmartCardDataModel[size];
        }
    };

    public EnvironmentAndHolder getEnvironmentAndHolder() {
        return environmentAndHolder;
    }

    public void setEnvironmentAndHolders(EnvironmentAndHolder environmentAndHolder) {
        this.environmentAndHolder = environmentAndHolder;
    }

    public SelectApplication getSelectApplication() {
        return selectApplication;
    }

    public void setSelectApplication(SelectApplication selectApplication) {
        this.selectApplication = selectApplication;
    }

    public List<Contract> getContracts() {
        return contracts;
    }

    public void setContracts(List<Contract> contracts) {
        this.contracts = contracts;
    }

    public List<Event> getEventLogs() {
        return eventLogs;
    }

    public void setEventLogs(List<Event> eventLogs) {
        this.eventLogs = eventLogs;
    }

    public SvHead getSvHead() {
        return svHead;
    }

    public void setSvHead(SvHead svHead) {
        this.svHead = svHead;
    }

    public SvReload getSvReload() {
        return svReload;
    }

    public void setSvReload(SvReload svReload) {
        this.svReload = svReload;
    }

    public SvDebit getSvDebit() {
        return svDebit;
    }

    public void setSvDebit(SvDebit svDebit) {
        this.svDebit = svDebit;
    }
}
