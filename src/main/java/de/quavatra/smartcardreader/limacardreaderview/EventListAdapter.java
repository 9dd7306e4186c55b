/*
 * Builds the event list rows. Each Event added through addItem becomes one row, and getView turns
 * its time stamp, transaction type and service provider into localized text through a
 * HighLevelInterpreter that is built once from the translator.
 */
package de.quavatra.smartcardreader.limacardreaderview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.cardinterpreter.HighLevelInterpreter;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

/**
 * Shows the events of a card, one two-line row each: the time stamp, then the transaction type
 * and the service provider.
 */
public class EventListAdapter extends ArrayAdapter<Event> {

    /**
     * Created once from the context so that each getView call can inflate rows without looking the
     * inflater up again.
     */
    private final LayoutInflater inflater;
    private final HighLevelInterpreter hli;

    public EventListAdapter(Context context, LocalizingTranslator translator) {
        // The resource is 0 because getView always inflates event_list_item itself and never uses
        // ArrayAdapter's default row view.
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
        this.hli = new HighLevelInterpreter(translator);
    }

    public void addItem(Event event) {
        add(event);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has both text views, so the layout is inflated only when the list
        // has no row to reuse.
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.event_list_item, parent, false);
        }
        Event event = getItem(position);

        ((TextView) row.findViewById(R.id.eventTitle))
                .setText(hli.interpret(event.getEventDateTimeStamp()));
        ((TextView) row.findViewById(R.id.eventDetails))
                .setText(hli.interpret(event.getEventTransactionType()) + ", "
                        + hli.interpret(event.getEventServiceProvider()));
        return row;
    }
}
