package de.quavatra.smartcardreader.backend.model.bitsequences;

/**
 * Field widths in bits of the LIMA structures, in the order of each structure's setEntry
 * indexes. Each sequence has as many entries as its structure's getSize(); the fields are read
 * most significant bit first, one after the other. Records are 29 bytes (232 bits).
 */
public final class LimaBitSequences {

    /**
     * SelectApplication, from the answer to SELECT APPLICATION: the leading part of the FCI, the
     * card number (low four bytes of the application serial number), the rest of the FCI.
     */
    public static final int[] cardNoBitSequence = {208, 32, 72};

    /**
     * EnvironmentAndHolder: VersionNumber, Country, NetworkId, IssuerId, ApplicationNumber,
     * IssuingDate, EndDate, BirthDate, Company, IdNumber, Prof1Code, Prof1Date, Prof2Code,
     * Prof2Date, Prof3Code, Prof3Date, Padding.
     */
    public static final int[] environmentAndHolderBitSequence =
            {6, 12, 12, 8, 24, 14, 14, 32, 8, 24, 8, 14, 8, 14, 8, 14, 12};

    /**
     * Event: VersionNumber, TransactionNumber, TransactionType, FirstNetworkID, ServiceProvider,
     * LocationID, DateTimeStamp, Amount, FirstServiceProvider, FirstLocationID,
     * FirstDateTimeStamp, FirstPassengers, FirstContractsUsed, Padding.
     */
    public static final int[] eventBitSequence =
            {6, 16, 8, 12, 8, 16, 30, 16, 8, 16, 30, 8, 8, 50};

    /**
     * Contract: VersionNumber, Status, Rfu, ValidityStartDate, ValidityDuration, NetworkId,
     * Provider, Modality, CounterCode, Tariff, JourneyInterchanges, VehicleClassAllowed,
     * RestrictTime, RestrictCode, PeriodJourneys, Location, SaleDate, SaleSam, SaleCounter,
     * AuthKvc, Authenticator.
     */
    public static final int[] contractBitSequence =
            {6, 8, 6, 14, 8, 12, 8, 4, 2, 16, 8, 4, 5, 5, 8, 24, 14, 32, 24, 8, 16};

    /**
     * Counter, one per three bytes of the counter record: CounterDate, CounterValue.
     */
    public static final int[] counterBitSequence = {14, 10};

    /**
     * Answer to SV GET for the reload log: the SvHead (Kvc, SV transaction number, previous
     * signature and challenge, balance) followed by the SvReload (date, free1, Kvc, free2,
     * balance, amount, time, SAM id, SAM transaction number, SV transaction number).
     */
    public static final int[] svGetReloadBitSequence =
            {8, 16, 40, 24, 16, 8, 8, 8, 24, 24, 16, 32, 24, 16};

    /**
     * Answer to SV GET for the debit log: the same head as the reload answer followed by the
     * SvDebit (amount, date, time, Kvc, SAM id, SAM transaction number, balance, SV transaction
     * number).
     */
    public static final int[] svGetDebitBitSequence =
            {8, 16, 40, 24, 16, 16, 16, 8, 32, 24, 24, 16};

    private LimaBitSequences() {
    }
}
