/*
 * Runs address lookups through GeocoderUtils on the IntentService worker thread and hands results
 * back through a ResultReceiver passed in the intent. A location extra triggers a reverse lookup
 * whose first address is converted and sent alone; otherwise a name extra triggers a forward
 * search limited by the configured autocomplete maximum, and the converted list is sent. Both
 * replies carry SUCCESS_RESULT under RESULT_DATA_KEY.
 */
package de.quavatra.realtime.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.google.android.m4b.maps.model.LatLng;

import de.quavatra.realtime.app.ura.response.data.Location;
import de.quavatra.realtime.app.util.AddressUtils;
import de.quavatra.realtime.app.util.GeocoderUtils;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class FetchAddressIntentService extends IntentService {

  private static final String TAG = FetchAddressIntentService.class.getName();

  public static final int SUCCESS_RESULT = 0;
  /**
   * Extra keys are prefixed with the class name so they do not clash with other extras in the same
   * intent.
   */
  public static final String RECEIVER = TAG + ".RECEIVER";
  public static final String RESULT_DATA_KEY = TAG + ".RESULT_DATA_KEY";
  public static final String LOCATION_DATA_EXTRA = TAG + ".LOCATION_DATA_EXTRA";
  public static final String LOCATION_NAME_DATA_EXTRA = TAG + ".LOCATION_NAME_DATA_EXTRA";

  /**
   * Set from each handled intent before any reply, so both deliver methods send to the receiver of
   * the intent being handled.
   */
  protected ResultReceiver receiver;

  public FetchAddressIntentService() {
    super("FetchAddressIntentService");
  }

  /**
   * Looks up addresses with a Geocoder, either for a given location or for a given search
   * string, and sends the result to the result receiver.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (Log.D) {
      Log.d(TAG, "onHandleIntent()");
    }
    this.receiver = intent.getParcelableExtra(RECEIVER);

    GeocoderUtils geocoderUtils = GeocoderUtils.getInstance();
    final AddressUtils addressUtils = AddressUtils.getInstance();

    // find an address for an location.
    if (intent.hasExtra(LOCATION_DATA_EXTRA)) {
      LatLng location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
      final List<Address> addressList = geocoderUtils.getAddressesForLocation(location, 1, this);
      // When the reverse lookup yields no address, no reply is sent at all.
      if (addressList != null && addressList.size() > 0) {
        deliverResultToReceiver(SUCCESS_RESULT, addressUtils.convertToUraAddress(location, addressList.get(0)));
      }
    }
    // find a location for an given name.
    else if (intent.hasExtra(LOCATION_NAME_DATA_EXTRA)) {
      String locationName = intent.getStringExtra(LOCATION_NAME_DATA_EXTRA);
      int maxResults = Configuration.getConfiguration().getSearch().getMaxNumberOfLocationAutocompleteSearchResults();
      final List<Address> addressList = geocoderUtils.getAddressesForSearchString(locationName, maxResults, this);
      // Stays null when the search finds nothing, and the null list is still sent, so the receiver
      // gets a reply on this path even without matches.
      ArrayList<Location> locations = null;

      if (addressList != null && addressList.size() > 0) {
        locations = addressUtils.convertToUraAddresses(addressList);
      }

      // return the result to the receiver.
      deliverResultListToReceiver(SUCCESS_RESULT, locations);
    }
  }

  private void deliverResultToReceiver(int resultCode, de.quavatra.realtime.app.ura.response.data.Address address) {
    if (Log.D) {
      Log.d(TAG, "deliverResultToReceiver()");
    }
    Bundle bundle = new Bundle();
    bundle.putSerializable(RESULT_DATA_KEY, address);
    receiver.send(resultCode, bundle);
  }

  private void deliverResultListToReceiver(int resultCode, ArrayList<de.quavatra.realtime.app.ura.response.data.Location> locations) {
    if (Log.D) {
      Log.d(TAG, "deliverResultListToReceiver()");
    }
    Bundle bundle = new Bundle();
    bundle.putSerializable(RESULT_DATA_KEY, locations);
    receiver.send(resultCode, bundle);
  }
}
