/*
 * Hex-string application identifiers. selectApplication turns them into the data bytes of its
 * select command, and the transport one is selected first when a card is read.
 */
package de.quavatra.smartcardreader.backend.model.fileandapplicationcodes.lima;

public class AID {

    public static String TRANSPORT_APPLICATION = "A000000291D60401019101";

    public static String STORED_VALUE_APPLICATION = "A000000291D60401019201";

    public static String MULTISERVICES_APPLICATION = "A000000291D60401019301";

    public static String IDENTIFICATION_APPLICATION = "A000000291D60401019401";

}
