/*
 * Shows a dial layout whose stop button, when tapped, reports to the hosting activity through
 * SwipeDialListener. onAttach casts the activity to that listener and fails with a
 * ClassCastException if it does not implement it, and onDetach clears it, so taps after detaching
 * reach nobody. onCreateView inflates the layout and wires the button in findViews, and each tap
 * reports zero entries.
 */
package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.Log;

public class SwipeDialFragment extends Fragment {

  /*
   * Constants
   */
  private static final String TAG = SwipeDialFragment.class.getName();

  /*
   * Member variables
   */
  private View root;
  private ImageView stopButton;

  /**
   * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is attached
   * to an activity.
   */
  private SwipeDialListener listener;

  /*
   * Interfaces
   */
  public interface SwipeDialListener {
    /**
     * Is called when the stop button of the dial has been clicked.
     * 
     * @param dial
     *          The SwipeDial fragment that fired the event.
     */
    public void onDialSwept(SwipeDialFragment dial, int numberOfEntries);
  }

  /*
   * Constructors
   */

  /**
   * Standard constructor.
   */
  public SwipeDialFragment() {
  }

  /**
   * Creates a new instance of this fragment.
   * 
   * @return A new instance.
   */
  public static SwipeDialFragment newInstance() {
    if (Log.D) {
      Log.d(TAG, "newInstance()");
    }

    return new SwipeDialFragment();
  }

  /*
   * Fragment Lifecycle
   */
  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    if (Log.D) {
      Log.d(TAG, "onCreate()");
    }

    if (getArguments() != null) {
      readArguments();
    }
  }

  private void readArguments() {
    if (Log.D) {
      Log.d(TAG, "readArguments()");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstance) {
    if (Log.D) {
      Log.d(TAG, "onCreateView()");
    }

    root = inflater.inflate(R.layout.fragment_swipe_dial, container, false);
    findViews();

    return root;
  }

  private void findViews() {
    if (Log.V) {
      Log.v(TAG, "findViews()");
    }

    // The layout may lack the stop button; the null check then leaves the dial without a click
    // handler instead of throwing.
    stopButton = (ImageView) root.findViewById(R.id.stopButton);
    if (stopButton != null) {
      stopButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (Log.D) {
            Log.d(TAG, "onClick()");
          }

          // The entry count is fixed at zero here; listeners get no other value from this
          // fragment.
          fireOnDialSwept(0);
        }
      });
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (Log.D) {
      Log.d(TAG, "onAttach()");
    }

    try {
      // The cast is wrapped so that a host activity without the interface fails at attach time
      // with a message naming the activity.
      listener = (SwipeDialListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement SwipeDialListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (Log.D) {
      Log.d(TAG, "onDetach()");
    }

    listener = null;
  }

  /*
   * Callbacks
   */
  private void fireOnDialSwept(int numberOfEntries) {
    if (Log.V) {
      Log.v(TAG, "fireOnDialSwept()");
    }

    // Guards against a tap that arrives after onDetach has cleared the listener.
    if (listener != null) {
      listener.onDialSwept(this, numberOfEntries);
    }
  }
}
