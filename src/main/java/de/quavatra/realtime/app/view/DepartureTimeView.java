/*
 * A composite view that inflates its own layout and shows one formatted time, with a warning icon
 * whose long press shows an explanatory toast. setTimeInformation picks the time to display, sets
 * the icon's visibility and writes the text. onReportError reads both widgets back into a short
 * report string. The constructors store the context first and then call init, which finds the
 * views and then registers the listener.
 */
package de.quavatra.realtime.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.AppTimeUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.PredictionTimeIconUtils;

/**
 * A custom view that renders the departure time.
 */
public class DepartureTimeView extends RelativeLayout {

	private static final String TAG = DepartureTimeView.class.getName();

	private TextView departureTimeTextView;
	private ImageView scheduledDepartureTimeWarningImageView;
    /**
     * Field initializers run after the RelativeLayout constructor returns, so getContext() and
     * getResources() already resolve here; one toast is built per view and reused for every long
     * press.
     */
    private Toast warningIconDescriptionToast = Toast.makeText(getContext(),
            getResources().getText(R.string.warning_icon_description_text), Toast.LENGTH_LONG);

    private final Context context;

	public DepartureTimeView(final Context context) {
		super(context);
		if (Log.D) {
			Log.d(TAG, "new DepartureTimeView()");
		}

		// The context must be assigned before init(), because findViews inflates the layout
		// through it.
		this.context = context;

		init();
	}

	public DepartureTimeView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (Log.D) {
			Log.d(TAG, "new DepartureTimeView()");
		}

		this.context = context;

		init();
	}

	public DepartureTimeView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		if (Log.D) {
			Log.d(TAG, "new DepartureTimeView()");
		}

		this.context = context;

		init();
	}

	private void init() {
		if (Log.D) {
			Log.d(TAG, "init()");
		}

		// Views are looked up before listeners are registered, since the long-click listener
		// attaches to the warning icon found here.
		findViews();
		registerListeners();
	}

	private void findViews() {
		if (Log.D) {
			Log.d(TAG, "findViews()");
		}

		LayoutInflater.from(context).inflate(R.layout.view_departure_time, this);

		departureTimeTextView = (TextView) findViewById(R.id.departureTimeTextView);
		scheduledDepartureTimeWarningImageView = (ImageView) findViewById(R.id.scheduledDepartureTimeWarningImageView);
	}

	private void registerListeners() {
		if (Log.D) {
			Log.d(TAG, "registerListeners()");
		}

		scheduledDepartureTimeWarningImageView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
                warningIconDescriptionToast.show();
				// Returning true consumes the long press, so no regular click follows it.
				return true;
			}
		});
	}

	/**
	 * Updates the time view with the given information.
	 * 
	 * @param scheduledTime
	 *            the scheduled departure/arrival time.
	 * @param predictedTime
	 *            the predicted departure/arrival time.
	 */
	public void setTimeInformation(final long scheduledTime,
			final long predictedTime) {
		if (Log.D) {
			Log.d(TAG, "setTimeInformation()");
		}

        /**
         * Use predicted time icon to distinguish between scheduled and real-time times.
         */
        if(PredictionTimeIconUtils.isRealtimeIconVisible(predictedTime)) {
            scheduledDepartureTimeWarningImageView.setVisibility(View.VISIBLE);
        } else {
            scheduledDepartureTimeWarningImageView.setVisibility(View.GONE);
        }

		final long displayTime;
		// A nonzero predicted time always wins, with zero meaning absent; for example, predicted 0
		// and scheduled 1000 gives 1000, and both 0 gives 0.
		if (predictedTime != 0) {
			displayTime = predictedTime;
		} else if (scheduledTime != 0) {
			displayTime = scheduledTime;
		} else {
			displayTime = 0;
		}

		// Both raw times go to the formatter along with the chosen displayTime.
		final String formattedDepartureTimeText = AppTimeUtils
				.getFormattedTimeText(context, predictedTime, scheduledTime,
						displayTime);

		departureTimeTextView.setText(formattedDepartureTimeText);
	}

	/**
	 * Build the error string to include in the report.
	 */
	public String onReportError() {
		if (Log.D) {
			Log.d(TAG, "onReportError()");
		}

		// The widgets are read back, so the result reflects the last setTimeInformation call, e.g.
		// "time=<text>, isScheduled=true" while the warning icon is visible.
		return "time=" + departureTimeTextView.getText() + ", isScheduled="
				+ (scheduledDepartureTimeWarningImageView.getVisibility() == View.VISIBLE);
	}
}
