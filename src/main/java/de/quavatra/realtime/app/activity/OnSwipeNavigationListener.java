package de.quavatra.realtime.app.activity;

/**
 * Implemented by the pages of a swipe navigation; the parent tells a page when it is swiped in
 * or out.
 */
public interface OnSwipeNavigationListener {

    void onSwipeIn();

    void onSwipeOut();
}
