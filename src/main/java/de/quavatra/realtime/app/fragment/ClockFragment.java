/*
 * Shows the device's current time and refreshes it about once a second while the fragment is
 * resumed. onResume posts the runnable to the handler at once. Each run writes the formatted time
 * into the TextView and posts itself again after 1000 ms, which forms a self-repeating chain.
 * onPause removes the pending post, which ends the chain until the next onResume. The view must
 * exist before onResume, because every update writes to the TextView found in onCreateView.
 */
package de.quavatra.realtime.app.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.Roboto;
import de.quavatra.realtime.app.util.TimeConversionUtils;

/**
 * This fragment is responsible for displaying the actual time of the device.
 */
public class ClockFragment extends Fragment {
    private static final String TAG = ClockFragment.class.getName();

    private View root;

    // handler and runnable to handle the clock updates (change text to current time)
    private Handler clockUpdateHandler = new Handler();
    /**
     * The same instance must be used for posting and for removeCallbacks; a different instance
     * would leave the repeating chain running after pause.
     */
    Runnable clockUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (Log.V) {Log.v(TAG,"clockUpdateRunnable.run()");}
            performClockUpdate();
        }
    };

    // widgets
    private TextView clockTextView;


    /**
     * Factory method to return a new instance of this Fragment.
     *
     * @return the instance of the fragment
     */
    public static ClockFragment newInstance() {
        if(Log.D) {Log.d(TAG, "newInstance()");}
        return new ClockFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_clock, container, false);
        findViews();
        initViews();
        return root;
    }

    private void findViews() {
        if (Log.V) {Log.v(TAG,"findViews()");}
        clockTextView = (TextView) root.findViewById(R.id.clockTextView);
    }

    private void initViews() {
        if (Log.V) {Log.v(TAG,"initViews()");}
        if (Build.VERSION.SDK_INT < 17) { // set a "thin" font for versions < 4.2
            Typeface typeface = Roboto.create(getActivity(), "-Thin");
            clockTextView.setTypeface(typeface);
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        if(Log.D) {Log.d(TAG,"onResume()");}
        resumeClockUpdates();
    }

    @Override
    public void onPause(){
        if(Log.D) {Log.d(TAG,"onPause()");}
        pauseClockUpdates();
        super.onPause();
    }

    private void resumeClockUpdates(){
        if(Log.V) {Log.v(TAG,"resumeClockUpdates()");}
        // post instead of postDelayed shows the time immediately on resume rather than one second
        // later.
        clockUpdateHandler.post(clockUpdateRunnable);
    }

    private void pauseClockUpdates(){
        if(Log.V) {Log.v(TAG,"pauseClockUpdates()");}
        // Only the one pending post of this runnable exists at a time, because each run reposts
        // itself. Removing it therefore stops the loop.
        clockUpdateHandler.removeCallbacks(clockUpdateRunnable);
    }


    private void performClockUpdate() {
        if(Log.V) {Log.v(TAG,"performClockUpdate()");}
        updateClockStringToCurrentTime();
        // The next run is scheduled after the text is set. The gap between updates is therefore
        // 1000 ms plus the time the update itself takes.
        clockUpdateHandler.postDelayed(clockUpdateRunnable, 1000); // after 1 second, run again
    }

    private void updateClockStringToCurrentTime(){
        if(Log.V) {Log.v(TAG,"updateClockStringToCurrentTime()");}
        long now = System.currentTimeMillis();
        String converted = TimeConversionUtils.convertTimeInMillisToString(getActivity(), now);
        clockTextView.setText(converted);
    }
}
