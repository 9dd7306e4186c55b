package de.quavatra.realtime.app.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.activity.ThirdPartyLicenseActivity;
import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.model.AboutInfoElement;
import de.quavatra.realtime.app.util.LocalJsonHelper;
import de.quavatra.realtime.app.util.Log;

import java.util.ArrayList;

/**
 * This fragment is responsible for displaying information about the app makers and third party libraries this app uses.
 */
public class AboutFragment extends SwipeNavigationFragment {
    /**
     * Covers the whole About screen: the combined info list, the version footer and the link to
     * third party licenses.
     */
    private static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Interval after which the version number should be retrieved again, in milliseconds
     */
    private static final int VERSION_POLLING_INTERVAL = 60000; // 1 minute

    private View root;

    private final Handler versionHandler = new Handler(Looper.getMainLooper());
    private final Runnable versionUpdater = new Runnable() {
        @Override
        public void run() {
            updateVersionString();
        }
    };

    // widgets
    private Button thirdPartyButton;
    private TextView footer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (Log.V) {
            Log.v(TAG, "onCreateView()");
        }
        // inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_about, container, false);
        // Must run before updateVersionString and setupThirdPartyLibrariesButton, which use the
        // fields set here.
        findViews();

        createFragments();
        updateVersionString();
        setupThirdPartyLibrariesButton();

        return root;
    }

    @Override
    public void onDestroyView() {
        versionHandler.removeCallbacks(versionUpdater);
        super.onDestroyView();
    }

    private void findViews() {
        thirdPartyButton = (Button) root.findViewById(R.id.third_party_button);
        footer = (TextView) root.findViewById(R.id.footer);
    }

    /**
     * This method creates the different fragments
     */
    private void createFragments() {
        ArrayList<AboutInfoElement> aboutInfoIVU = LocalJsonHelper.getAboutData(getActivity(), R.raw.info);
        ArrayList<AboutInfoElement> aboutInfoEntwickler = LocalJsonHelper.getAboutData(getActivity(), R.raw.ivu);

        ArrayList<AboutInfoElement> aboutInfo = new ArrayList<>();
        // The order of the two addAll calls is the display order: entries from R.raw.info come
        // before those from R.raw.ivu.
        aboutInfo.addAll(aboutInfoIVU);
        aboutInfo.addAll(aboutInfoEntwickler);

        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment fragmentAboutInfo = AboutInfoFragment.newInstance(aboutInfo);
        // replace removes any fragment already in the container, so a recreated view shows one
        // list rather than two.
        childFragmentManager.beginTransaction()
                .replace(R.id.fragment_about_info, fragmentAboutInfo)
                .commit();
    }

    /**
     * Sets the TextView containing the version name to the actual version string (e.g. 1.2.3)
     * and schedules the next update.
     */
    private void updateVersionString() {
        try {
            // With no context the footer keeps its previous text, but the next update is still
            // scheduled below.
            if (getContext() != null) {
                StaticMapDataFacadeSync facade = new StaticMapDataFacadeSync(getContext());
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                String version = getResources().getString(R.string.version_number, pInfo.versionName, facade.getBaseVersion());
                footer.setText(version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing in this class makes the footer visible again once it is hidden.
            footer.setVisibility(View.GONE); // hide if there is an error retrieving the version
            if (Log.E) {
                Log.e(TAG, "updateVersionString - could not find package with name: " + getActivity().getPackageName(), e);
            }
        }
        // The next update is posted on every call, so the update repeats every 60000 ms; the
        // chain is stopped in onDestroyView and started again by onCreateView.
        versionHandler.postDelayed(versionUpdater, VERSION_POLLING_INTERVAL);
    }

    private void setupThirdPartyLibrariesButton() {
        thirdPartyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ThirdPartyLicenseActivity.class);
                startActivity(intent);
            }
        });
    }
}
