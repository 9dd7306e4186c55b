package de.quavatra.smartcardreader.limacardreaderview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class ContractListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final HighLevelInterpreter hli;
    private final InterpretingHelper interpretingHelper;
    private final List<Contract> contracts = new ArrayList<>();
    private List<Event> events = new ArrayList<>();

    public ContractListAdapter(Context context, LocalizingTranslator translator) {
        this.inflater = LayoutInflater.from(context);
        this.hli = new HighLevelInterpreter(translator);
        this.interpretingHelper = new InterpretingHelper(translator);
    }

    public void clear() {
        contracts.clear();
        notifyDataSetChanged();
    }

    public void setEvents(List<Event> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    public void addItem(Contract contract) {
        contracts.add(contract);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contracts.size();
    }

    @Override
    public Contract getItem(int position) {
        return contracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.contract_list_item, parent, false);
        }
        Contract contract = contracts.get(position);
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
