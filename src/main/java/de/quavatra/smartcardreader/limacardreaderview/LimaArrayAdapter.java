/*
 * Adapts a list of label/value pairs to a list view. The superclass builds each row from the given
 * layout, then getView writes "label: value" into the chosen text view.
 */
package de.quavatra.smartcardreader.limacardreaderview;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows label/value pairs as "label: value" in the given text view of each row.
 */
public class LimaArrayAdapter extends ArrayAdapter<Pair<String, String>> {

    /**
     * Kept here because getView needs the text view id again to find the view it overwrites.
     */
    private final int textViewResourceId;

    public LimaArrayAdapter(Context context, int resource, int textViewResourceId,
                            List<Pair<String, String>> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or recycles the row and fills the text view with the pair's
        // toString; the following line replaces that text with the formatted pair.
        View row = super.getView(position, convertView, parent);
        Pair<String, String> item = getItem(position);
        ((TextView) row.findViewById(textViewResourceId)).setText(item.first + ": " + item.second);
        return row;
    }
}
