/*
 * Orders JourneyWrapper objects in ascending order by trip duration, departure time, arrival time
 * or number of trip elements, with one comparator per enum constant. getComparator chains several
 * of these so that each later option only breaks ties left by the earlier ones.
 */
package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;

import java.util.Comparator;

public enum JourneyComparator implements Comparator<JourneyWrapper> {

	DURATION_SORT {
		@Override
		public int compare(final JourneyWrapper journeyWrapper1, final JourneyWrapper journeyWrapper2) {
			if (Log.V) {
				Log.v(TAG, "compare() - DURATION_SORT");
			}
			// The millisecond difference is divided by 1000 in integer arithmetic, so it is cut to
			// whole seconds before Math.floor runs. For example, 90100 ms and 90900 ms both become
			// 90 and compare as equal.
			final int duration1 = (int) Math.floor((journeyWrapper1.getEndTimeInUnixEpochMillis() - journeyWrapper1.getStartTimeInUnixEpochMillis()) / 1000);
			final int duration2 = (int) Math.floor((journeyWrapper2.getEndTimeInUnixEpochMillis() - journeyWrapper2.getStartTimeInUnixEpochMillis()) / 1000);

			return Integer.valueOf(duration1).compareTo(duration2);
		}
	},

	DEPARTURE_SORT {
		@Override
		public int compare(final JourneyWrapper journeyWrapper1, final JourneyWrapper journeyWrapper2) {
			if (Log.V) {
				Log.v(TAG, "compare() - DEPARTURE_SORT");
			}
			return Long.valueOf(journeyWrapper1.getStartTimeInUnixEpochMillis()).compareTo(journeyWrapper2.getStartTimeInUnixEpochMillis());
		}
	},

	ARRIVAL_SORT {
		@Override
		public int compare(final JourneyWrapper journeyWrapper1, final JourneyWrapper journeyWrapper2) {
			if (Log.V) {
				Log.v(TAG, "compare() - ARRIVAL_SORT");
			}
			return Long.valueOf(journeyWrapper1.getEndTimeInUnixEpochMillis()).compareTo(journeyWrapper2.getEndTimeInUnixEpochMillis());
		}
	},

	CHANGES_SORT {
		@Override
		public int compare(final JourneyWrapper journeyWrapper1, final JourneyWrapper journeyWrapper2) {
			if (Log.V) {
				Log.v(TAG, "compare() - CHANGES_SORT");
			}

			// Fewer trip elements sort first; equal counts give 0.
			return Integer.valueOf(journeyWrapper1.getTripElements().size()).compareTo(journeyWrapper2.getTripElements().size());
		}
	};

	private static final String TAG = JourneyComparator.class.getName();

    /**
     * Options are tried in the order given, and the first non-zero result is returned. For
     * example, with DEPARTURE_SORT then DURATION_SORT, journeys with the same departure put the
     * shorter one first. Passing no options makes every pair compare as equal.
     */
    public static Comparator<JourneyWrapper> getComparator(final JourneyComparator... multipleOptions) {
        return new Comparator<JourneyWrapper>() {
            @Override
            public int compare(final JourneyWrapper journeyWrapper1, final JourneyWrapper journeyWrapper2) {
                if (Log.D) {
                    Log.d(TAG, "compare()");
                }
                int result = 0;
                for (final JourneyComparator option : multipleOptions) {
                    result = option.compare(journeyWrapper1, journeyWrapper2);
                    if (result != 0) {
                        return result;
                    }
                }
                return result;
            }
        };
    }
}
