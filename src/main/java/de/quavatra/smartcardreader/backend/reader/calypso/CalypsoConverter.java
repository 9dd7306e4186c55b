package de.quavatra.smartcardreader.backend.reader.calypso;

import android.util.Log;

import de.quavatra.smartcardreader.backend.lima.LowLevelDatastructureInterpreter;
import de.quavatra.smartcardreader.backend.model.datastructures.Structure;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Counter;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.EnvironmentAndHolder;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SelectApplication;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvDebit;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvHead;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvReload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Converts {@link CalypsoRawResult} & {@link CalypsoFieldResult} into {@link Structure}s
 * Calls the {@link de.quavatra.smartcardreader.backend.lima.LowLevelDatastructureInterpreter} at the end
 */
public class CalypsoConverter {

    private LowLevelDatastructureInterpreter lldInterpreter;

    public CalypsoConverter() {
        lldInterpreter = new LowLevelDatastructureInterpreter();
    }

    /**
     * Convert a {@link CalypsoFieldResult} containing the data for a list of {@link Contract} and the list of counters for the contract into a list of corresponding contract models.
     *
     * @param calypsoContractResult {@link CalypsoFieldResult} containing one or several {@link Contract} records. Each record represents a single {@link Contract}.
     * @param calypsoCounterResult  {@link CalypsoFieldResult} containing a single record holding one or several {@link Counter}s. Each counter represents a single {@link Counter}
     * @param contractBitSequence   Bitsequence to use for {@link Contract} conversion
     * @param counterBitSequence    Bitsequence to use for {@link Counter} conversion
     * @return List of {@link Contract} models
     */
    public List<Contract> convertToContracts(final CalypsoFieldResult calypsoContractResult, final CalypsoFieldResult calypsoCounterResult, final int[] contractBitSequence, final int[] counterBitSequence) {
        final List<Contract> result = new ArrayList<>();

        // Convert one record in the Contracts file into one Contract each
        for (final List<Byte> contract : calypsoContractResult.getFields()) {
            final Contract c = new Contract();
            convert(c, contract, contractBitSequence);
            result.add(c);
        }
        // Currently only expect Counters to have one record which holds an arbitrary number of counters
        if (calypsoCounterResult.getFields().size() == 1) {
            final List<Byte> counters = calypsoCounterResult.getFields().get(0);

            // Iterate over all given counters
            int count = 0;
            // Each counter takes three bytes, and trailing bytes that do not fill a whole counter
            // are ignored. Example: ten bytes give three counters.
            for (int i = 0; i < counters.size() / 3; i++) {
                final Counter c = new Counter();
                convert(c, counters.subList(i * 3, (i * 3) + 3), counterBitSequence);

                // Only add the same number of Counters as Contracts
                if (count < result.size()) {
                    result.get(count++).setContractCounter(c);
                } else {
                    break;
                }
            }

            // Interpret the contracts the first time
            for (final Contract c : result) {
                lldInterpreter.interpret(c);
            }
        }
        return result;
    }

    /**
     * Convert a {@link CalypsoFieldResult} containing the data for a single {@link EnvironmentAndHolder} into a corresponding model.
     *
     * @param calypsoFieldResult Result containing a single record with the data for a {@link EnvironmentAndHolder}
     * @param bitSequence        Bitsequence to use for {@link EnvironmentAndHolder} conversion
     * @return {@link EnvironmentAndHolder}
     */
    public EnvironmentAndHolder convertToEnvAndHolders(final CalypsoFieldResult calypsoFieldResult, final int[] bitSequence) {
        final EnvironmentAndHolder eNh = new EnvironmentAndHolder();

        // Currently only support one EnvironmentAndHolder record
        final Iterator<List<Byte>> iterator = calypsoFieldResult.getFields().iterator();
        // Only the first record is used. An empty result leaves the structure unconverted, but it
        // is still interpreted.
        if (iterator.hasNext()) {
            final List<Byte> entry = iterator.next();
            convert(eNh, entry, bitSequence);
        }

        // Interpret the EnvironmentAndHolders the first time
        lldInterpreter.interpret(eNh);

        return eNh;
    }

    /**
     * Convert a {@link CalypsoFieldResult} containing the data for one or several {@link Event}s into a list of {@link Event} models.
     *
     * @param calypsoFieldResult Result containing the records for {@link Event} models
     * @param bitSequence        Bitsequence to use for {@link Event} conversion
     * @return List of {@link Event}s. One model for each record in {@link CalypsoFieldResult}
     */
    public List<Event> convertToEvents(final CalypsoFieldResult calypsoFieldResult, final int[] bitSequence) {
        final List<Event> result = new ArrayList<>();

        for (final List<Byte> entry : calypsoFieldResult.getFields()) {
            final Event event = new Event();
            convert(event, entry, bitSequence);
            result.add(event);
        }

        // Interpret the events the first time
        for (final Event event : result) {
            lldInterpreter.interpret(event);
        }
        return result;
    }

    /**
     * Convert a {@link CalypsoRawResult} containing the head part of the {@link SvDebit} & {@link SvReload} status into a corresponding model.
     *
     * @param calypsoRawResult Result containing the status information
     * @param bitSequence      Bitsequence whose first four fields are used for {@link SvHead} conversion
     * @return {@link SvHead}
     */
    public SvHead convertToSvGetHead(final CalypsoRawResult calypsoRawResult, final int[] bitSequence) {
        final SvHead svHead = new SvHead();

        // Responses shorter than 11 bytes leave the structure unconverted, yet it is still
        // interpreted. The first 11 bytes are split by the first four widths of the sequence.
        if (calypsoRawResult.getBytes().size() >= 11) {
            convert(svHead, calypsoRawResult.getBytes().subList(0, 11), Arrays.copyOfRange(bitSequence, 0, 4));
        }

        // Interpret SvHead the first time
        lldInterpreter.interpret(svHead);

        return svHead;
    }

    /**
     * Convert a {@link CalypsoRawResult} containing the data for the {@link SvReload} status into a corresponding model.
     *
     * @param calypsoRawResult Result containing the status information
     * @param bitSequence      Bitsequence to use for {@link SvReload} conversion
     * @return {@link SvReload}
     */
    public SvReload convertToSvGetReload(final CalypsoRawResult calypsoRawResult, final int[] bitSequence) {
        final SvReload svGetReload = new SvReload();

        if (calypsoRawResult.getBytes().size() >= 11) {
            // Skips the same 11-byte head and the first four widths that convertToSvGetHead uses.
            convert(svGetReload, calypsoRawResult.getBytes().subList(11, calypsoRawResult.getBytes().size()), Arrays.copyOfRange(bitSequence, 4, bitSequence.length));
        }

        // Interpret SVGetReload the first time
        lldInterpreter.interpret(svGetReload);

        return svGetReload;
    }

    /**
     * Convert a {@link CalypsoRawResult} containing the data for the {@link SvDebit} status into a corresponding model.
     *
     * @param calypsoRawResult Result containing the status information
     * @param bitSequence      Bitsequence to use for {@link SvDebit} conversion
     * @return {@link SvDebit}
     */
    public SvDebit convertToSvGetDebit(final CalypsoRawResult calypsoRawResult, final int[] bitSequence) {
        final SvDebit svGetDebit = new SvDebit();

        if (calypsoRawResult.getBytes().size() >= 11) {
            // Assumes the same head layout as the reload response: 11 bytes and four widths are
            // skipped.
            convert(svGetDebit, calypsoRawResult.getBytes().subList(11, calypsoRawResult.getBytes().size()), Arrays.copyOfRange(bitSequence, 4, bitSequence.length));
        }

        // Interpret SVGetDebit the first time
        lldInterpreter.interpret(svGetDebit);

        return svGetDebit;
    }

    /**
     * Convert a {@link CalypsoRawResult} containing the unique card number into a {@link SelectApplication} model.
     *
     * @param calypsoRawResult Result containing the CardNo
     * @param bitSequence      Bitsequence to use for {@link SelectApplication} conversion
     * @return {@link SelectApplication}
     */
    public SelectApplication convertToCardNr(final CalypsoRawResult calypsoRawResult, final int[] bitSequence) {
        final SelectApplication selectApplication = new SelectApplication();

        // There is no length check here; convert logs and stops if the bytes run out.
        convert(selectApplication, calypsoRawResult.getBytes(), bitSequence);

        // Interpret result the first time
        lldInterpreter.interpret(selectApplication);

        return selectApplication;
    }

    /**
     * Helper method to transform data into a {@link Structure}
     * <p/>
     * Currently limited to 8 byte lengths per field
     *
     * @param structure   The structure to set the data to. Modified in place.
     * @param data        Data to convert
     * @param bitSequence Bitsequence to use for the conversion
     */
    private void convert(final Structure structure, final List<Byte> data, final int[] bitSequence) {
        // Init variables
        int bitNumberMax = -1;
        // The structure must have exactly one slot per width. Otherwise nothing, not even the raw
        // data, is stored.
        if (structure.getSize() == bitSequence.length) {
            // Status has the correct number of fields
            structure.setRawData(data);
            // bitNumberMax tracks the index of each field's last bit, counting from the most
            // significant bit of byte 0. With widths {4, 12}, the first field ends at bit 3 in
            // byte 0: shifting by 4 and masking 4 bits gives the high nibble of byte 0. The second
            // field ends at bit 15 in byte 1: with no shift and a 12-bit mask it gives the low
            // nibble of byte 0 followed by byte 1.
            for (int field = 0; field < bitSequence.length; ++field) {
                // Advance the maximum bit offset
                bitNumberMax += bitSequence[field];

                // This is the byte holding the field's last bit. If it lies past the data, fields
                // already converted keep their values and the rest stay unset.
                final int indexMax = bitNumberMax / 8;
                if (indexMax >= data.size() || indexMax < 0) {
                    // Abort, too few bytes
                    Log.e(getClass().getName(), "Error, too few bytes to process structure");
                    return;
                }
                // Retrieve least significant byte
                long value = data.get(indexMax) & 0xFF;

                // Add up to seven preceding bytes as more significant ones
                for (int i = 1; i < 8; ++i) {
                    // Up to eight bytes ending at indexMax are assembled big-endian, so a field
                    // plus its leading bit offset within its first byte must fit in 64 bits.
                    if ((indexMax - i) >= 0) {
                        // Bytes available, read them
                        value |= (long) (data.get(indexMax - i) & 0xFF) << (8 * i);
                    }
                }

                // Shift bytes as much as possible to the right
                value >>= 8 - ((bitNumberMax % 8) + 1);
                // Mask away possible prefixes
                value &= ~(-1L << bitSequence[field]);

                // Each entry stores its own width next to its value.
                structure.setEntry(field, value, bitSequence[field]);
            }
        } else {
            // Malformed structure, missing fields?
            Log.e(getClass().getName(), "Structure size does not match number of fields");
        }
    }
}
