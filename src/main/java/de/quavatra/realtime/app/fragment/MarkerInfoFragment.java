/*
 * Holds either stop data (name, type, towards) or a Location, and bind copies whichever is set
 * into the three views. Both setters store their values and call bind, and onCreateView calls bind
 * once the views exist, so info set before inflation still appears. A tap is passed on only when
 * the parent fragment implements the click interface; otherwise it is ignored.
 */
package de.quavatra.realtime.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.drawable.LocationAvatarIconFactory;
import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.LocationTextUtils;

/**
 * The info panel of the selected marker on the stop map: name, towards and a type icon. A tap on
 * the panel is passed to the parent fragment, which implements {@link OnMarkerInfoClickListener}.
 * The info may be set before the view exists; it is bound when the view is created.
 */
public class MarkerInfoFragment extends Fragment {

    private static final String TAG = MarkerInfoFragment.class.getName();

    private String name;
    private String towards;
    private String stopPointType;
    /**
     * When non-null, bind takes the icon and towards text from this location instead of the stop
     * fields.
     */
    private Location location;

    private TextView nameTextView;
    private TextView towardsTextView;
    private ImageView avatarImageView;

    public static MarkerInfoFragment newInstance() {
        return new MarkerInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.V) Log.v(TAG, "onCreateView()");
        View root = inflater.inflate(R.layout.fragment_marker_info, container, false);
        nameTextView = (TextView) root.findViewById(R.id.markerInfoNameTextView);
        towardsTextView = (TextView) root.findViewById(R.id.markerInfoTowardsTextView);
        avatarImageView = (ImageView) root.findViewById(R.id.avatarImageView);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof OnMarkerInfoClickListener) {
                    ((OnMarkerInfoClickListener) getParentFragment()).onInfoWindowClick();
                }
            }
        });
        // Shows any info set before the view was created.
        bind();
        return root;
    }

    /**
     * Shows a stop.
     */
    public void setInfo(String stopName, String stopPointType, String towards) {
        this.name = stopName;
        this.stopPointType = stopPointType;
        this.towards = towards;
        // Cleared so bind takes the stop branch instead of a location left from an earlier
        // setInfoFromLocation.
        this.location = null;
        bind();
    }

    /**
     * Shows any other location, such as an address or a position.
     */
    public void setInfoFromLocation(Location location) {
        this.location = location;
        this.name = LocationTextUtils.getDescriptionText(location);
        this.towards = null;
        this.stopPointType = null;
        bind();
    }

    private void bind() {
        // Without views or an activity nothing is shown; the stored values wait for the next bind.
        if (nameTextView == null || getActivity() == null) {
            return;
        }
        nameTextView.setText(name);
        if (location != null) {
            // Recomputed from the location on each bind, replacing the null set in
            // setInfoFromLocation.
            towards = LocationTextUtils.getTowardsText(getActivity(), location);
            avatarImageView.setImageDrawable(LocationAvatarIconFactory.getLocationAvatarDrawable(getActivity(), location));
        } else {
            // A known type gets its type-specific stop icon, otherwise the generic stop icon.
            avatarImageView.setImageDrawable(stopPointType != null
                    ? LocationAvatarIconFactory.getStopAvatarDrawable(getActivity(), stopPointType)
                    : LocationAvatarIconFactory.getStopAvatarDrawable(getActivity()));
        }
        towardsTextView.setText(towards);
        // An empty or null towards hides the line: setInfo with towards "" shows only the name.
        towardsTextView.setVisibility(towards == null || towards.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public interface OnMarkerInfoClickListener {
        void onInfoWindowClick();
    }
}
