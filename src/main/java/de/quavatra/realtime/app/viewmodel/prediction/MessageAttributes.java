package de.quavatra.realtime.app.viewmodel.prediction;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;

/**
 * The message row of a prediction list: the messages for the stop, joined into one text. A null
 * or empty text means there is no message, and the row stays hidden.
 */
public class MessageAttributes extends BaseAttributes {
    private static final String TAG = MessageAttributes.class.getName();

    public static final int MESSAGE_TYPE = R.id.message_type;

    public final String messageText;

    public MessageAttributes(String messageText) {
        super(MESSAGE_TYPE);
        if (Log.V) Log.v(TAG, "new MessageAttributes()");
        this.messageText = messageText;
    }

    @Override
    public String toString() {
        return "MessageAttributes{" +
                "messageText='" + messageText + '\'' +
                '}';
    }
}
