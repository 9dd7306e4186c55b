package de.quavatra.smartcardreader.backend.reader;

import android.nfc.Tag;

import de.quavatra.smartcardreader.backend.model.datamodels.SmartCardDataModel;

/**
 * Reads a smart card from a discovered NFC tag.
 */
public interface SmartCardReader {

    /**
     * Connects to the tag, reads the card and closes the connection again.
     */
    void readDataFromNfcTag(Tag tag);

    /**
     * Sends one command APDU to the connected card.
     *
     * @return the card's response, or null if the exchange failed
     */
    byte[] transceive(byte[] command);

    /**
     * @return the model of the card read last, or null if it could not be read
     */
    SmartCardDataModel getSmartCardDataModel();
}
