/*
 * Turns a read card model into three label/value lists for display: general card data, events and
 * contracts. populateLists refills lists owned by the caller, so the same lists can stay bound to
 * their adapters between reads. Field text comes from a HighLevelInterpreter. The contract
 * validity text comes from an InterpretingHelper, which also uses the model's event logs to find
 * the event linked to each contract.
 */
package de.quavatra.smartcardreader.limacardreaderview;

import android.support.v4.util.Pair;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.backend.model.datamodels.LimaSmartCardDataModel;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.cardinterpreter.HighLevelInterpreter;
import de.quavatra.smartcardreader.cardinterpreter.InterpretingHelper;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

import java.util.List;

/**
 * Fills label/value lists with the data of a card: the card and its holder, one entry per event
 * (time stamp, transaction type) and one per contract (tariff, validity period).
 */
public class LimaArrayListDataPump {

    /**
     * Used for the fixed labels such as the card number, profile, balance and currency.
     */
    private final LocalizingTranslator translator;
    private final HighLevelInterpreter hli;
    private final InterpretingHelper interpretingHelper;

    /**
     * Both interpreters share the one translator, so the labels and the interpreted values use the
     * same localization.
     */
    public LimaArrayListDataPump(LocalizingTranslator translator) {
        this.translator = translator;
        this.hli = new HighLevelInterpreter(translator);
        this.interpretingHelper = new InterpretingHelper(translator);
    }

    /**
     * Clears the three lists and fills them from the model.
     */
    public void populateLists(LimaSmartCardDataModel dataModel,
                              List<Pair<String, String>> generalInfo,
                              List<Pair<String, String>> events,
                              List<Pair<String, String>> contracts) {
        // Clearing all three lists first means a second call replaces the earlier card's data
        // instead of appending to it.
        generalInfo.clear();
        events.clear();
        contracts.clear();

        // The card number is shown as the string already stored in the field, without going
        // through the high level interpreter.
        generalInfo.add(new Pair<>(translator.getLocalizedString(R.string.cardNumber),
                dataModel.getSelectApplication().getCardNr().getData()));
        // Only the first of the three holder profiles is shown.
        generalInfo.add(new Pair<>(translator.getLocalizedString(R.string.profile),
                hli.interpret(dataModel.getEnvironmentAndHolder().getHolderProf1Code())));
        // The currency label is put before the interpreted amount, giving for example the currency
        // text, a space, then the balance.
        generalInfo.add(new Pair<>(translator.getLocalizedString(R.string.balance),
                translator.getLocalizedString(R.string.currency) + " "
                        + hli.interpretAsCurrency(dataModel.getSvHead().getCurrentBalance())));

        // One entry per event, in the order the model returns them; the time stamp serves as the
        // label and the transaction type as the value.
        for (Event event : dataModel.getEventLogs()) {
            events.add(new Pair<>(hli.interpret(event.getEventDateTimeStamp()),
                    hli.interpret(event.getEventTransactionType())));
        }

        List<Contract> contractList = dataModel.getContracts();
        // The index is kept rather than using a for-each loop, because the contract's position
        // gives its number in the events' mask.
        for (int i = 0; i < contractList.size(); i++) {
            Contract contract = contractList.get(i);
            // Contracts are numbered from 1 in the events' contracts-used mask.
            Event linkedEvent = interpretingHelper.getLinkedEventOfContract(dataModel.getEventLogs(), i + 1);
            // If the helper found no linked event, both validity strings are built from the
            // contract alone, with no event data.
            contracts.add(new Pair<>(hli.interpret(contract.getContractTariff()),
                    interpretingHelper.getContractValidFromString(contract, linkedEvent) + " - "
                            + interpretingHelper.getContractValidUntilString(contract, linkedEvent)));
        }
    }
}
