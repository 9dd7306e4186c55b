package de.quavatra.realtime.app.viewmodel.prediction;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;

/**
 * The on-demand service row of a prediction list: the notice of an on-demand service at the stop
 * (title) and its link (text). Empty values mean no service is announced, and the row stays
 * hidden.
 */
public class OnDemandServiceAttributes extends BaseAttributes {
    private static final String TAG = OnDemandServiceAttributes.class.getName();

    public static final int ON_DEMAND_SERVICE_TYPE = R.id.on_demand_service_type;

    public final String title;
    public final String text;

    public OnDemandServiceAttributes(String title, String text) {
        super(ON_DEMAND_SERVICE_TYPE);
        if (Log.V) Log.v(TAG, "new OnDemandServiceAttributes()");
        this.title = title;
        this.text = text;
    }

    @Override
    public String toString() {
        return "OnDemandServiceAttributes{" +
                "title='" + title + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
