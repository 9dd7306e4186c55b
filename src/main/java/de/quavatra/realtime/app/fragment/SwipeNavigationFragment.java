package de.quavatra.realtime.app.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import de.quavatra.realtime.app.activity.OnSwipeNavigationListener;
import de.quavatra.realtime.app.activity.SwipeNavigationParent;
import de.quavatra.realtime.app.util.Log;

/**
 * Base for fragments taking part in swipe navigation. It retrieves and
 * remembers the parent activity or parent fragment implementing
 * {@link SwipeNavigationParent}.
 */
public abstract class SwipeNavigationFragment extends Fragment implements
    OnSwipeNavigationListener {

  /*
   * Constants
   */
  private static final String TAG = SwipeNavigationFragment.class.getName();

  /*
   * Member variables
   */
  private SwipeNavigationParent parent;

  /*
   * Constructors
   */

  /**
   * Standard constructor.
   */
  public SwipeNavigationFragment() {
    super();
  }

  /*
   * Fragment Lifecycle
   */

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (Log.V) {
      Log.v(TAG, "onAttach()");
    }

    // Attach to the swipe navigation parent
    try {
      // The activity is tried first and the parent fragment only as a fallback. If neither
      // implements SwipeNavigationParent, attaching fails with a ClassCastException.
      parent = (SwipeNavigationParent) activity;
    } catch (ClassCastException e) {
      if (Log.W) {
        Log.w(TAG, "onAttach() - " + activity.toString()
            + " does not implement SwipeNavigationComponent.");
      }

      try {
        parent = (SwipeNavigationParent) getParentFragment();
      } catch (ClassCastException ee) {
        if (Log.W) {
          Log.w(TAG, "onAttach() - " + getParentFragment().toString()
              + " does not implement SwipeNavigationComponent.");
        }

        // Fail with exception
        throw new ClassCastException(
            "Neither the parent Activity nor the parent Fragment implement "
                + "SwipeNavigationComponent.");
      }
    }
  }

  /*
   * Helpers
   */

  /**
   * Asks the swipe navigation parent whether this fragment is swiped in.
   * 
   * @return True if this fragment is swiped in.
   */
  protected boolean isSwipedIn() {
    // Valid only after onAttach has set the parent.
    return parent.isSwipedIn(this);
  }

  /*
   * Listeners
   */
  @Override
  public void onSwipeIn() {
    // The default swipe handlers only log. Subclasses override them to react to becoming visible
    // or hidden.
    if (Log.V) {
      Log.v(TAG, "onSwipeIn()");
    }
  }

  @Override
  public void onSwipeOut() {
    if (Log.V) {
      Log.v(TAG, "onSwipeOut()");
    }
  }
}
