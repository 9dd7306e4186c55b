/*
 * Holds the title for a date subheader row in the journey search results. The constructor tags the
 * row with the subheader_type id through BaseAttributes. It then formats the given date once into
 * the public title field.
 */
package de.quavatra.realtime.app.viewmodel.journeysearchresults;

import android.content.Context;

import androidx.annotation.NonNull;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.TimeConversionUtils;
import de.quavatra.realtime.app.viewmodel.BaseAttributes;

import java.util.Calendar;
import java.util.Date;

public class DateSubheaderAttributes extends BaseAttributes {

    private static final String TAG = DateSubheaderAttributes.class.getName();

    public final String title;

    public DateSubheaderAttributes(@NonNull final Context context, @NonNull final Date date) {
        super(R.id.subheader_type);

        if (Log.V) {
            Log.v(TAG, "new DateSubheaderAttributes()");
        }

        title = this.createTitle(context, date);
    }

    @NonNull
    private String createTitle(@NonNull final Context context, @NonNull final Date date) {

        if (Log.V) {
            Log.v(TAG, "createTitle()");
        }

        // The date's epoch millis go into a Calendar in the default time zone and locale. That
        // Calendar is then handed, together with the date_today resource string, to the long date
        // formatter.
        final Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(date.getTime());

        final String string = context.getResources().getString(R.string.date_today);
        return TimeConversionUtils.convertDateToStringLong(context, calendar, string);
    }
}
