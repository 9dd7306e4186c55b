package de.quavatra.smartcardreader;

import android.nfc.tech.IsoDep;

import de.quavatra.smartcardreader.backend.model.bitsequences.LimaBitSequences;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for a LIMA transit card (the NFC card is a device): its files are built from field
 * values, encoded with the widths of {@link LimaBitSequences}, and the shadow of IsoDep below
 * answers the reader's APDUs from the card put in with {@link #insert()}.
 */
public class ScriptedLimaCard {

    private static ScriptedLimaCard current;

    private final long cardNr;
    private final long balance;
    private final List<byte[]> events = new ArrayList<>();
    private final List<byte[]> contracts = new ArrayList<>();
    /** INS byte (e.g. 0x7C for SV GET) answered with status 69 85, or -1 for none. */
    public int failingIns = -1;

    public ScriptedLimaCard(long cardNr, long balance) {
        this.cardNr = cardNr;
        this.balance = balance;
    }

    /** An event of the given type at the given time, first use of contract number contractNr. */
    public ScriptedLimaCard addEvent(Calendar time, int type, int contractNr) {
        long seconds = (time.getTimeInMillis() - base().getTimeInMillis()) / 1000;
        events.add(pack(LimaBitSequences.eventBitSequence, 1, events.size() + 1, type, 1, 1, 100,
                seconds, 150, 1, 100, seconds, 1, 1L << (contractNr - 1), 0));
        return this;
    }

    /** A contract with status 1, valid one month from start. */
    public ScriptedLimaCard addContract(int tariff, Calendar start) {
        contracts.add(pack(LimaBitSequences.contractBitSequence, 1, 1, 0, days(start) ^ 0x3FFF,
                1, 1, 1, 0, 1, tariff, 0, 0, 0, 0, 0, 0x010203, days(start), 42, 7, 1, 0xABCD));
        return this;
    }

    public void insert() {
        current = this;
    }

    byte[] answer(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if (ins == failingIns) {
            return new byte[]{0x69, (byte) 0x85};
        }
        if (ins == 0xA4) {
            return ok(pack(LimaBitSequences.cardNoBitSequence, 0, cardNr, 0));
        }
        if (ins == 0xB2 && p2 >> 3 == 0x07) {
            return records(pack(LimaBitSequences.environmentAndHolderBitSequence, 1, 0x276, 1, 1,
                    1, days(date(2020, 1, 1)), days(date(2030, 1, 1)), 0x19800115L, 1, 4711,
                    2, days(date(2030, 1, 1)), 0, 0, 0, 0, 0));
        }
        if (ins == 0xB2 && p2 >> 3 == 0x08) {
            return records(events.toArray(new byte[0][]));
        }
        if (ins == 0xB2 && p2 >> 3 == 0x09) {
            return records(contracts.toArray(new byte[0][]));
        }
        if (ins == 0xB2 && p2 >> 3 == 0x19) {
            ByteArrayOutputStream counters = new ByteArrayOutputStream();
            for (int i = 0; i < contracts.size(); i++) {
                counters.write(pack(LimaBitSequences.counterBitSequence, 0x3FFF, i), 0, 3);
            }
            return records(counters.toByteArray());
        }
        if (ins == 0x7C && p2 == 0x07) {
            return ok(pack(LimaBitSequences.svGetReloadBitSequence, 1, 5, 0, balance,
                    days(date(2024, 5, 1)), 0, 1, 0, balance, 2000, 600, 99, 3, 4));
        }
        if (ins == 0x7C && p2 == 0x09) {
            return ok(pack(LimaBitSequences.svGetDebitBitSequence, 1, 5, 0, balance,
                    150, days(date(2024, 5, 2)), 480, 1, 99, 5, balance, 5));
        }
        return new byte[]{0x6D, 0x00};
    }

    /** Packs the values into fields of the given widths, most significant bit first. */
    static byte[] pack(int[] widths, long... values) {
        int bits = 0;
        for (int width : widths) {
            bits += width;
        }
        byte[] out = new byte[(bits + 7) / 8];
        int pos = 0;
        for (int field = 0; field < widths.length; field++) {
            for (int bit = widths[field] - 1; bit >= 0; bit--, pos++) {
                if (bit < 64 && ((values[field] >> bit) & 1) != 0) {
                    out[pos / 8] |= 0x80 >>> (pos % 8);
                }
            }
        }
        return out;
    }

    /** READ RECORDS answer: number, length and data of each record, then 90 00. */
    private static byte[] records(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < records.length; i++) {
            out.write(i + 1);
            out.write(records[i].length);
            out.write(records[i], 0, records[i].length);
        }
        return ok(out.toByteArray());
    }

    private static byte[] ok(byte[] data) {
        byte[] response = new byte[data.length + 2];
        System.arraycopy(data, 0, response, 0, data.length);
        response[data.length] = (byte) 0x90;
        return response;
    }

    public static Calendar date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    private static Calendar base() {
        return date(1997, 1, 1);
    }

    private static long days(Calendar date) {
        return Math.round((date.getTimeInMillis() - base().getTimeInMillis()) / 86400000.0);
    }

    /** Answers the APDUs sent to any IsoDep from the inserted card. */
    @Implements(IsoDep.class)
    public static class ShadowScriptedIsoDep extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            return current.answer(apdu);
        }
    }
}
