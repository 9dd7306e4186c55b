package de.quavatra.smartcardreader.limacardreaderview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.cardinterpreter.HighLevelInterpreter;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the events of a card, one two-line row each: the time stamp, then the transaction type
 * and the service provider.
 */
public class EventListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final HighLevelInterpreter hli;
    private final List<Event> events = new ArrayList<>();

    public EventListAdapter(Context context, LocalizingTranslator translator) {
        this.inflater = LayoutInflater.from(context);
        this.hli = new HighLevelInterpreter(translator);
    }

    public void clear() {
        events.clear();
        notifyDataSetChanged();
    }

    public void addItem(Event event) {
        events.add(event);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.event_list_item, parent, false);
        }
        Event event = events.get(position);

        ((TextView) row.findViewById(R.id.eventTitle))
                .setText(hli.interpret(event.getEventDateTimeStamp()));
        ((TextView) row.findViewById(R.id.eventDetails))
                .setText(hli.interpret(event.getEventTransactionType()) + ", "
                        + hli.interpret(event.getEventServiceProvider()));
        return row;
    }
}
