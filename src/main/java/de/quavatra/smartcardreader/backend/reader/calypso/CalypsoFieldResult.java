package de.quavatra.smartcardreader.backend.reader.calypso;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the result to a calypso read request
 */
public class CalypsoFieldResult {

    /**
     * True, if the request was successful
     */
    private boolean success = false;

    /**
     * Status code returned by the smartcard
     */
    private short returnState = 0x0000;

    /**
     * List of fields in the result
     * Each entry contains the list of bytes in the record
     */
    private List<List<Byte>> fields = new ArrayList<>();

    /**
     * Constructor converting the raw byte-array into a readable {@link CalypsoFieldResult}
     *
     * @param response Byte-array to convert
     */
    CalypsoFieldResult(final byte[] response) {
        // Init success flag
        success = false;

        // Check length, need at least the two bytes for return status
        if (response == null || response.length < 2) {
            // A null response comes from a failed transceive. The result then stays unsuccessful,
            // with no fields and state 0.
            success = false;
            return;
        }

        // Init return status
        returnState = (short) (response[response.length - 1] & 0xFF);
        // SW1 becomes the high byte and SW2 the low byte: bytes 90 00 give 0x9000.
        returnState |= (response[response.length - 2] << 8);

        // Check returnState code
        if (returnState != (short) 0x9000) {
            success = false;
            return;
        }

        // Returnstate is fine, continue reading the fields
        success = true;

        // Init list of fields and reset the record counter
        fields = new ArrayList<>();
        // The response is a series of record number, length and data, followed by the two status
        // bytes. Example: 01 02 AA BB 02 01 CC 90 00 gives records [AA BB] and [CC]. Record
        // numbers must run 1, 2, 3 without gaps.
        int recordCounter = 1;

        // Loop through all fields in the result
        for (int currentPos = 0; currentPos < (response.length - 2); ++recordCounter) {
            // Retrieve the record number
            if (response[currentPos] != recordCounter) {
                // Problem with the enumeration of the fields, fail
                success = false;
                // Records parsed before a failure stay in fields even though success is false.
                return;
            }

            // Retrieve the length of the particular field
            final byte recordLength = response[currentPos + 1];

            // Init list for the record
            final ArrayList<Byte> record = new ArrayList<>();

            // Check, if there are enough entries in the array for the current record
            if (currentPos + recordLength + 2 > response.length) {
                success = false;
                return;
            }

            // Copy data to the record
            for (int i = currentPos + 2; i < (currentPos + recordLength) + 2; ++i) {
                record.add(response[i]);
            }
            // Add record to the list
            fields.add(record);

            // Advance index to the next unparsed data
            currentPos += recordLength + 2;
        }
    }

    /**
     * @return Is the {@link CalypsoFieldResult} successful?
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
     * @return List of fields
     */
    List<List<Byte>> getFields() {
        return fields;
    }
}
