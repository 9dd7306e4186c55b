package de.quavatra.realtime.app.fragment;

import android.support.v4.app.Fragment;

/**
 * Parent fragment of a {@link StopPointsMapFragment} that wants to hear when the map resumes.
 */
public class MapWrapperFragment extends Fragment implements StopPointsMapFragment.OnStopPointsMapFragmentResumeListener {

    @Override
    public void onStopPointsMapFragmentResume(StopPointsMapFragment stopPointsMapFragment) {
    }
}
