package de.quavatra.realtime.app.activity;

/**
 * Implemented by the activity or fragment that hosts swipe navigation pages.
 */
public interface SwipeNavigationParent {

    /**
     * @return True if the given page is the one currently shown.
     */
    boolean isSwipedIn(OnSwipeNavigationListener page);
}
