package de.quavatra.smartcardreader.backend.model.datatypes;

/**
 * A single field of a card structure: the raw value as read from the card together with its bit
 * size, and the interpreted string form that the low level interpreters write into it.
 */
public interface DataType {

    void setValue(long value, int size);

    long getValue();

    int getSize();

    void setData(String data);

    String getData();
}
