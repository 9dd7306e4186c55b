package de.quavatra.smartcardreader.backend.model.datastructures;

import java.util.ArrayList;
import java.util.List;

/**
 * On smart cards, lots of datastructures exist. To save used storage on the cards, all data is most
 * times saved in bit arrays. To have more efficient and readable access on that data, each bit
 * block ist treated as specific datatype.
 * This class is the abstract layer between the different data structures and their specific implementation.
 */
public abstract class AStructure implements Structure {

    //store entry values as raw data (as long as not set)
    private List<Byte> rawData = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy, so later changes made by the caller show through.
     * Null is accepted without a check.
     */
    @Override
    public void setRawData(List<Byte> data) {
        this.rawData = data;
    }

    @Override
    public List<Byte> getRawData() {
        return rawData;
    }

}
