/*
 * Two-digit hex short file identifiers, grouped by application prefix. readRecords takes the first
 * byte and sends sfi * 8 + 5 as the last command byte. For example, "08" gives 69 (0x45), and "1D"
 * gives 237, which is cast to byte 0xED. The same code under different prefixes reaches a
 * different file depending on the application selected beforehand.
 */
package de.quavatra.smartcardreader.backend.model.fileandapplicationcodes.lima;

public class SFI {

    public static String IA_ISSUER = "07";
    public static String IA_HOLDER = "16";
    public static String IA_MISC = "17";

    public static String TA_ENVIRONMENT = "07";
    public static String TA_EVENT_LOG = "08";
    public static String TA_SPECIAL_EVENTS = "1D";
    public static String TA_CONTRACT_LIST = "1E";
    public static String TA_CONTRACTS = "09";
    public static String TA_COUNTERS = "19";
    public static String TA_SUPPLEMENTARY_COUNTERS = "10";
    public static String TA_MISC = "17";

    public static String SVA_LOAD_LOG = "14";
    public static String SVA_PURCHASE_LOG = "15";

    public static String MA_ENVIRONMENT = "07";
    public static String MA_EVENT_LOG = "08";
    public static String MA_SPECIAL_EVENTS = "1D";
    public static String MA_CONTRACT_LIST = "1E";
    public static String MA_CONTRACTS = "09";
    public static String MA_COUNTERS = "19";
    public static String MA_SUPPLEMENTARY_COUNTERS = "10";
    public static String MA_MISC = "17";

}
