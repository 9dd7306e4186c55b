package de.quavatra.realtime.app.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.quavatra.realtime.app.fragment.StopPointsMapFragment;

/**
 * Extend {@link ViewPager} by interception of touch events within the displayed map fragment.
 *
 */
public class HomeViewPager extends ViewPager{

    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        // Assumes the adapter is a FragmentPagerAdapter; any other adapter type fails this cast.
        final boolean isStopPointsMapFragment =
                ((FragmentPagerAdapter) getAdapter()).getItem(getCurrentItem())
                instanceof StopPointsMapFragment;

        final boolean isActionDown = motionEvent.getAction() == MotionEvent.ACTION_DOWN;
        // Integer division: with a width of 1200 px the limit is 1000, so only the right 200 px
        // start a swipe.
        final boolean inLeftFiveSixthMapFragment =
                motionEvent.getX() < getWidth() - getWidth() / 6;

        // Only the initial down event is withheld here; later events of the gesture still go to
        // the superclass.
        if (isStopPointsMapFragment && isActionDown && inLeftFiveSixthMapFragment) {
            // leave touches outside the right sixth of the page to the map
            return false;
        } else {
            return super.onInterceptTouchEvent(motionEvent);
        }
    }
}
