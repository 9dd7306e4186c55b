package de.quavatra.realtime.app;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Lets {@link Filter} run as on a device: performFiltering on the filter's own worker thread with the constraint
 * as a String. Robolectric's default shadow runs it on the calling (main) thread, where the location
 * autocomplete's blocking server query waits for a reply the paused main looper never delivers.
 */
@Implements(Filter.class)
public class ShadowThreadedFilter {

    @RealObject
    private Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        Reflector.reflector(FilterReflector.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
