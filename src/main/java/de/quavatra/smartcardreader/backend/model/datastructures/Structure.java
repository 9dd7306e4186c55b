package de.quavatra.smartcardreader.backend.model.datastructures;

import java.util.List;

/**
 * A record of a smart card split into typed fields. The converter fills the fields one by one
 * with setEntry, in the order of the bit sequence, which must have getSize() entries.
 */
public interface Structure {

    void setEntry(int index, long value, int bitLength);

    int getSize();

    void setRawData(List<Byte> data);

    List<Byte> getRawData();
}
