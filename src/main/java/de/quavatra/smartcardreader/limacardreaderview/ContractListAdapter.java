package de.quavatra.smartcardreader.limacardreaderview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.cardinterpreter.HighLevelInterpreter;
import de.quavatra.smartcardreader.cardinterpreter.InterpretingHelper;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the contracts of a card, one three-line row each: tariff and status, the validity period
 * and the validity duration with the counter. The period of a contract depends on the latest
 * event that used it, so the events are set before the contracts.
 */
public class ContractListAdapter extends ArrayAdapter<Contract> {

    private final LayoutInflater inflater;
    private final HighLevelInterpreter hli;
    private final InterpretingHelper interpretingHelper;
    private List<Event> events = new ArrayList<>();

    public ContractListAdapter(Context context, LocalizingTranslator translator) {
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
        this.hli = new HighLevelInterpreter(translator);
        this.interpretingHelper = new InterpretingHelper(translator);
    }

    public void setEvents(List<Event> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    public void addItem(Contract contract) {
        add(contract);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.contract_list_item, parent, false);
        }
        Contract contract = getItem(position);
        // Contracts are numbered from 1 in the events' contracts-used mask.
        Event linkedEvent = interpretingHelper.getLinkedEventOfContract(events, position + 1);

        ((TextView) row.findViewById(R.id.contractTitle))
                .setText(hli.interpret(contract.getContractTariff()) + ", "
                        + hli.interpret(contract.getContractStatus()));
        ((TextView) row.findViewById(R.id.contractValidity))
                .setText(interpretingHelper.getContractValidFromString(contract, linkedEvent) + " - "
                        + interpretingHelper.getContractValidUntilString(contract, linkedEvent));
        ((TextView) row.findViewById(R.id.contractDetails))
                .setText(hli.interpretAsValidityDuration(contract.getContractValidityDuration()) + ", "
                        + hli.interpret(contract.getContractCounter().getCounterValue()));
        return row;
    }
}
