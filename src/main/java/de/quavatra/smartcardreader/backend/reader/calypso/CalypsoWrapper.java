package de.quavatra.smartcardreader.backend.reader.calypso;

import android.util.Log;

import de.quavatra.smartcardreader.backend.reader.SmartCardReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps commands to be sent to a Calypso compatible smartcard
 * Converts the information received by the card into appropriate results
 */
public class CalypsoWrapper {

    /**
     * Reader, used to communicate with the card
     */
    private SmartCardReader smartCardReader;

    /**
     * Contains the last raw result from a card request
     */
    private CalypsoRawResult lastRawResult;

    /**
     * Contains the last field result from a card request
     */
    private CalypsoFieldResult lastResult;

    /**
     * Constructor for {@link CalypsoWrapper}
     *
     * @param smartCardReader Reader to communicate with the card
     */
    public CalypsoWrapper(final SmartCardReader smartCardReader) {
        this.smartCardReader = smartCardReader;
    }

    /**
     * Returns {@link #lastResult}
     * Additionally sets {@link #lastResult} to {@code null}
     *
     * @return CalypsoFieldResult containing records returned by card
     */
    public CalypsoFieldResult getAndInvalidateLastFieldResult() {
        // Each result can be taken once; a second call returns null until the next command. Raw
        // and field results are kept in separate slots.
        final CalypsoFieldResult cfr = lastResult;
        lastResult = null;
        return cfr;
    }

    /**
     * Returns {@link #lastRawResult}
     * Additionally sets {@link #lastRawResult} to {@code null}
     *
     * @return CalypsoRawResult containing raw bytes returned by card
     */
    public CalypsoRawResult getAndInvalidateLastRawResult() {
        final CalypsoRawResult cfr = lastRawResult;
        lastRawResult = null;
        return cfr;
    }

    /**
     * Selects an application on the card via its appId
     *
     * @param appId Application to select
     * @return Success
     */
    public boolean selectApplication(final String appId) {
        boolean result = false;
        final ArrayList<Byte> command = new ArrayList<>();
        // Set up command byte-array
        command.add((byte) 0x00);
        // SELECT by name: INS A4, P1 04, P2 00, then Lc and the AID bytes. No Le byte is sent.
        command.add((byte) 0xA4);
        command.add((byte) 0x04);
        command.add((byte) 0x00);
        final byte[] dataBytes = hexStringToByteArray(appId);
        command.add((byte) dataBytes.length);
        for (int i = 0; i < dataBytes.length; ++i) {
            command.add(dataBytes[i]);
        }

        // Send command
        byte[] response = smartCardReader.transceive(toPrimitives(command));
        // Stored even on failure, so the next getAndInvalidateLastRawResult call never returns
        // data left over from an earlier command.
        lastRawResult = new CalypsoRawResult(response);

        if (lastRawResult.isSuccess()) {
            result = true;
        } else {
            Log.e(getClass().getName(), Arrays.toString(response));
        }

        return result;
    }

    /**
     * Read all records in a given file specified by its {@code sfi}
     *
     * @param sfi File to read
     * @return Success
     */
    public boolean readRecords(final String sfi) {
        boolean result = true;
        final ArrayList<Byte> command = new ArrayList<>();

        // Set up command byte-array
        command.add((byte) 0x00);
        command.add((byte) 0xB2);
        command.add((byte) 0x01);

        // P2 carries the SFI in its top five bits and 101 in its low three, which asks for record
        // 1 and all following records. Example: SFI "07" gives 7 * 8 + 5 = 0x3D, and "1E" gives
        // 0xF5.
        final byte sfiByte = (byte) ((hexStringToByteArray(sfi)[0] * 8) + 0x05);
        command.add(sfiByte);

        // Send command
        final byte[] response = smartCardReader.transceive(toPrimitives(command));
        // The parser expects each record to be prefixed by its number and length.
        lastResult = new CalypsoFieldResult(response);

        if (!lastResult.isSuccess()) {
            // When transceive returned null, this logs "null".
            Log.e(getClass().getName(), Arrays.toString(response));
            result = false;
        }

        return result;
    }

    /**
     * Sends the SV Get command for the reload status
     *
     * @return Success
     */
    public boolean svGetReload() {
        boolean result = true;
        final ArrayList<Byte> command = new ArrayList<>();

        // Set up command byte-array
        command.add((byte) 0x00);
        command.add((byte) 0x7C);
        // Differs from svGetDebit only in the last byte, 07 here and 09 there. Both store their
        // response as the raw result.
        command.add((byte) 0x01);
        command.add((byte) 0x07);

        // Send command
        final byte[] response = smartCardReader.transceive(toPrimitives(command));
        lastRawResult = new CalypsoRawResult(response);

        if (!lastRawResult.isSuccess()) {
            Log.e(getClass().getName(), Arrays.toString(response));
            result = false;
        }

        return result;
    }

    /**
     * Sends the SV Get command for the debit status
     *
     * @return Success
     */
    public boolean svGetDebit() {
        boolean result = true;
        final ArrayList<Byte> command = new ArrayList<>();

        // Set up command byte-array
        command.add((byte) 0x00);
        command.add((byte) 0x7C);
        command.add((byte) 0x01);
        command.add((byte) 0x09);

        // Send command
        final byte[] response = smartCardReader.transceive(toPrimitives(command));
        lastRawResult = new CalypsoRawResult(response);

        if (!lastRawResult.isSuccess()) {
            Log.e(getClass().getName(), Arrays.toString(response));
            result = false;
        }

        return result;
    }

    /**
     * Helper method to convert a list of bytes into a byte-array
     *
     * @param bytes List of bytes to convert
     * @return Byte-array
     */
    private byte[] toPrimitives(final List<Byte> bytes) {
        final byte[] ret = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            ret[i] = bytes.get(i);
        }
        return ret;
    }

    /**
     * Helper method to convert a hex-string into a byte-array
     *
     * @param s Hex-string to convert
     * @return Byte-array contained in {@code s}
     */
    private byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        // Needs an even count of hex digits, because an odd length makes charAt(i + 1) throw. A
        // non-hex character counts as -1 and corrupts its byte.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

}
