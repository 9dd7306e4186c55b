package de.quavatra.smartcardreader.backend.reader.calypso;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the result to a calypso select request
 */
public class CalypsoRawResult {

    /**
     * True, if the request was successful
     */
    private boolean success = false;

    /**
     * Status code returned by the smartcard
     */
    private short returnState = 0x0000;

    /**
     * List of the bytes returned by the smartcard
     */
    private List<Byte> bytes = new ArrayList<>();

    /**
     * Constructor converting the raw byte-array into a readable {@link CalypsoRawResult}
     *
     * @param response Byte-array to convert
     */
    CalypsoRawResult(final byte[] response) {
        // Init success flag
        success = false;

        // Check length, need at least the two bytes for return status
        if (response == null || response.length < 2) {
            // On any failure, bytes stays an empty list rather than null, so the converters' size
            // checks still work.
            return;
        }

        // Init return status
        returnState = (short) (response[response.length - 1] & 0xFF);
        // SW1 becomes the high byte and SW2 the low byte. 90 00 gives 0x9000, the only state
        // accepted.
        returnState |= (response[response.length - 2] << 8);

        // Check returnState code
        if (returnState != (short) 0x9000) {
            return;
        }

        // Returnstate is fine, continue parsing
        success = true;

        // Init container for the bytes
        bytes = new ArrayList<>();

        // Copy bytes to the list, without the status bytes
        for (int i = 0; i < response.length - 2; ++i) {
            // Only the data before the two status bytes is kept.
            bytes.add(response[i]);
        }
    }

    /**
     * @return Is the {@link CalypsoRawResult} successful?
     */
    boolean isSuccess() {
        return success;
    }

    /**
     * @return The return state of the request
     */
    public short getReturnState() {
        return returnState;
    }

    /**
     * @return List of bytes
     */
    List<Byte> getBytes() {
        return bytes;
    }
}
