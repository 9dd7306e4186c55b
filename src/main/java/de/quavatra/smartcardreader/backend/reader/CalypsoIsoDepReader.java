/*
 * Opens an IsoDep connection to a tag and gives the subclass's readData a CalypsoWrapper bound to
 * this reader. While the connection is open, the wrapper sends every command through transceive.
 * The connection is closed in finally whatever readData returns. transceive returns null when
 * nothing is connected or the exchange fails, and the result classes treat null as unsuccessful.
 */
package de.quavatra.smartcardreader.backend.reader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import de.quavatra.smartcardreader.backend.model.datamodels.SmartCardDataModel;
import de.quavatra.smartcardreader.backend.reader.calypso.CalypsoWrapper;

import java.io.IOException;

abstract class CalypsoIsoDepReader implements SmartCardReader {

    private IsoDep isoDep = null;

    @Override
    public void readDataFromNfcTag(final Tag tag) {
        try {
            isoDep = IsoDep.get(tag);
            isoDep.connect();
            // readData must run inside the try, because transceive only talks to the card while
            // isoDep is connected.
            if (readData(new CalypsoWrapper(this))) {
                Log.i(getClass().getName(), "Reading Card success");
            } else {
                Log.e(getClass().getName(), "Reading Card failed");
            }
        } catch (final IOException e) {
            Log.e(getClass().getName(), "IOException while writing IsoDep message...", e);
        } finally {
            // isoDep keeps its reference after close, so a later transceive call hits the closed
            // connection. That logs the IOException and returns null.
            if (isoDep != null) {
                try {
                    isoDep.close();
                } catch (final IOException e) {
                    Log.e(getClass().getName(), "Error closing tag...", e);
                }
            }
        }
    }

    /**
     * Returns true only if the card data was read successfully. The return value only selects
     * which log line is written.
     */
    abstract boolean readData(CalypsoWrapper calypsoWrapper);

    @Override
    public byte[] transceive(final byte[] bytes) {
        // Stays null when there is no connection or an IOException occurs. The caller's result
        // parser then marks the response unsuccessful.
        byte[] result = null;
        if (isoDep != null) {
            try {
                result = isoDep.transceive(bytes);
            } catch (final IOException e) {
                Log.e(getClass().getName(), "IOException while writing IsoDep message...", e);
            }
        }
        return result;
    }

    @Override
    public abstract SmartCardDataModel getSmartCardDataModel();
}
