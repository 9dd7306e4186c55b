/*
 * Reads the transport application of a card, one command at a time, into a fresh model. After each
 * command it takes the wrapper's last result and converts it with a bit sequence. The success flag
 * is shared with getSmartCardDataModel, which withholds the model unless every command succeeded.
 */
package de.quavatra.smartcardreader.backend.reader;

import de.quavatra.smartcardreader.backend.model.bitsequences.LimaBitSequences;
import de.quavatra.smartcardreader.backend.model.datamodels.LimaSmartCardDataModel;
import de.quavatra.smartcardreader.backend.model.datamodels.SmartCardDataModel;
import de.quavatra.smartcardreader.backend.model.fileandapplicationcodes.lima.AID;
import de.quavatra.smartcardreader.backend.model.fileandapplicationcodes.lima.SFI;
import de.quavatra.smartcardreader.backend.reader.calypso.CalypsoConverter;
import de.quavatra.smartcardreader.backend.reader.calypso.CalypsoFieldResult;
import de.quavatra.smartcardreader.backend.reader.calypso.CalypsoRawResult;
import de.quavatra.smartcardreader.backend.reader.calypso.CalypsoWrapper;

public class LimaIsoDepReader extends CalypsoIsoDepReader {


    private LimaSmartCardDataModel limaDataModel;

    private boolean success = false;

    @Override
    boolean readData(final CalypsoWrapper calypsoWrapper) {
        // A new model on each read keeps values from an earlier card out of this one.
        limaDataModel = new LimaSmartCardDataModel();
        CalypsoFieldResult crf;
        CalypsoRawResult crr;

        final CalypsoConverter converter = new CalypsoConverter();
        // Select must come first, because the following readRecords calls address files inside the
        // selected application.
        success = calypsoWrapper.selectApplication(AID.TRANSPORT_APPLICATION);
        // Taking the result also clears it in the wrapper, so each result is used exactly once.
        crr = calypsoWrapper.getAndInvalidateLastRawResult();
        limaDataModel.setSelectApplication(converter.convertToCardNr(crr, LimaBitSequences.cardNoBitSequence));

        // &= still sends every remaining command after a failure, but one false makes the total
        // false. For example, true, then false, then true gives false.
        success &= calypsoWrapper.readRecords(SFI.TA_ENVIRONMENT);
        crf = calypsoWrapper.getAndInvalidateLastFieldResult();
        limaDataModel.setEnvironmentAndHolders(converter.convertToEnvAndHolders(crf, LimaBitSequences.environmentAndHolderBitSequence));

        success &= calypsoWrapper.readRecords(SFI.TA_EVENT_LOG);
        crf = calypsoWrapper.getAndInvalidateLastFieldResult();
        limaDataModel.setEventLogs(converter.convertToEvents(crf, LimaBitSequences.eventBitSequence));

        // Contracts and counters are read back to back and both results are kept. The converter
        // splits the single counter record into 3-byte counters and attaches them to contracts in
        // order.
        success &= calypsoWrapper.readRecords(SFI.TA_CONTRACTS);
        final CalypsoFieldResult resultCon = calypsoWrapper.getAndInvalidateLastFieldResult();
        success &= calypsoWrapper.readRecords(SFI.TA_COUNTERS);
        final CalypsoFieldResult resultCou = calypsoWrapper.getAndInvalidateLastFieldResult();
        limaDataModel.setContracts(converter.convertToContracts(
                resultCon, resultCou, LimaBitSequences.contractBitSequence, LimaBitSequences.counterBitSequence));

        // One SV Get response feeds two models. The head takes its first 11 bytes with the first
        // four bit fields, and the reload takes the remaining bytes and fields.
        success &= calypsoWrapper.svGetReload();
        crr = calypsoWrapper.getAndInvalidateLastRawResult();
        limaDataModel.setSvHead(converter.convertToSvGetHead(crr, LimaBitSequences.svGetReloadBitSequence));
        limaDataModel.setSvReload(converter.convertToSvGetReload(crr, LimaBitSequences.svGetReloadBitSequence));

        success &= calypsoWrapper.svGetDebit();
        crr = calypsoWrapper.getAndInvalidateLastRawResult();
        // Debit uses the same split, so the converter skips the first 11 bytes here as well.
        limaDataModel.setSvDebit(converter.convertToSvGetDebit(crr, LimaBitSequences.svGetDebitBitSequence));

        return success;
    }

    @Override
    public SmartCardDataModel getSmartCardDataModel() {
        SmartCardDataModel model = null;
        if (success) {
            model = limaDataModel;
        }
        return model;
    }
}
