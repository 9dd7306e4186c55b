/*
 * Finds the transit stops nearest the device's location and keeps a listener's list view in step
 * with them. fillNearMeStopPoints gets a last-known fix through canGetLocation, queries a
 * latitude/longitude box around it, then converts, measures, sorts, trims and assigns headings to
 * the results. An empty box first widens the radius to the configured huge value, and otherwise
 * reports no stops or outside-area. manageNearMeStopPoints snapshots the previous list into
 * nearMeStopPointsOld, refills, then diffs old against new to emit index-based add, move and
 * remove callbacks. System location updates arrive in onLocationChanged, which refreshes at most
 * once per ten seconds, and stopTrackingLocation unregisters them.
 */
package de.quavatra.realtime.app.util;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import de.quavatra.realtime.app.contentprovider.StaticMapDataFacadeSync;
import de.quavatra.realtime.app.model.nearme.NearMeStopInformation;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;
import java.util.Collections;

public class NearMeStopPointsProvider extends Service implements LocationListener {

	private final static long KM_IN_METER = 1000;


	private static final String TAG = UraPredictionsResponseProvider.class.getSimpleName();

	/**
	 * These two limits are passed to requestLocationUpdates, and the time limit also throttles the
	 * refreshes in onLocationChanged.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES_IN_METERS = 10;
	private static final long MIN_TIME_BETWEEN_UPDATES_IN_MILLISECONDS = 1000 * 10; //10 seconds

	private Activity activity = null;                    //the running activity
	protected LocationManager locationManager;
	private Location location;
	/**
	 * Wall-clock time of the last refresh in onLocationChanged; starting at 0 lets the first
	 * update through.
	 */
	private long lastLocationUpdateTimeInMillis = 0;                    //this variable will prevent to update list too often when the user move

	private ArrayList<NearMeStopInformation> nearMeStopPoints = new ArrayList<NearMeStopInformation>();             //list of closest stops sorted by distance

	/**
	 * Holds copies of the previous result and is edited in place during diffing, so that it
	 * mirrors the rows the listener currently shows.
	 */
	private final ArrayList<NearMeStopInformation> nearMeStopPointsOld = new ArrayList<NearMeStopInformation>();            //to keep an old list of closest stops in memory

	private NearMeStopPointsProviderListener listener;
	/**
	 * Set when no fix or no stops were available, so that the next non-empty result first calls
	 * onReceiveStopPoint to clear the placeholder row.
	 */
	private boolean isLocationStatusChanged = false;                    //to remember if the first location was enabled, after no location to add the stops to listview

	/**
	 * Starts at the configured default radius; once switched to the huge radius by
	 * updateResultsWithHugeRadius, nothing in this class sets it back.
	 */
	private double radiusInKm;

	private final StaticMapDataFacadeSync staticMapDataFacadeSync;
	public boolean isFailedWithInternetConnection = false;

	public NearMeStopPointsProvider(Activity activity) {
		if (Log.D) Log.d(TAG, "new NearMeStopPointsProvider");
		this.activity = activity;
		staticMapDataFacadeSync = new StaticMapDataFacadeSync(activity);
		radiusInKm = Configuration.getConfiguration().getNearMe()
				.getDefaultRadiusInMeter() / KM_IN_METER;

	}

	public ArrayList<NearMeStopInformation> getNearMeStopPoints() {
		return nearMeStopPoints;
	}

	private double getDeltaLatitude() {
		// One degree of latitude is roughly 111.1 km everywhere, so a 1 km radius gives about
		// 0.009 degrees.
		return radiusInKm/111.1;
	}

	private double getDeltaLongitude() {
       /* Use following equation to find delta longitude:
       cos(latitude/180*Pi)*111.32; This is the distance (in km) for 1° longitude at a specific latitude.
        */
		return radiusInKm/(111.32*Math.cos(location.getLatitude()/180*Math.PI));
	}

	/**
	 * Appends a new NearMeStopInformation built from each stop, so that later
	 * setDistance/setHeading calls on the current list do not alter the snapshot; it does not
	 * clear first, which manageNearMeStopPoints does.
	 */
	public void setNearMeStopPointsOld(ArrayList<NearMeStopInformation> nearMeStops) {
		if (nearMeStops.size() != 0) {
			for (NearMeStopInformation stop : nearMeStops)
				nearMeStopPointsOld.add(new NearMeStopInformation(stop));
		}
	}

	public NearMeStopPointsProviderListener getListener() {
		return listener;
	}

	public void setListener(NearMeStopPointsProviderListener listener) {
		this.listener = listener;
	}

	public void fillNearMeStopPoints() {
		if (Log.D) Log.d(TAG, "fillNearMeStopPoints()");
		ArrayList<UraStopInformationResponse> stopsInRegion = new ArrayList<UraStopInformationResponse>();
		try {


			locationManager = (LocationManager) this.activity.getSystemService(LOCATION_SERVICE);
			// canGetLocation also updates the location field and registers this object for
			// updates, so the box below is centred on the freshest fix it found.
			if (canGetLocation()){ //ensure we can have the location data
				// The four arguments to queryRegion are lower latitude, upper latitude, lower
				// longitude and upper longitude, in that order.
				double minLatitude = location.getLatitude()-getDeltaLatitude();
				double maxLatitude = location.getLatitude()+getDeltaLatitude();
				double minLongitude = location.getLongitude()-getDeltaLongitude();
				double maxLongitude = location.getLongitude()+getDeltaLongitude();
				stopsInRegion.addAll(staticMapDataFacadeSync.queryRegion(minLatitude, maxLatitude, minLongitude, maxLongitude));
				// A non-empty region runs the pipeline convert, measure distance, sort ascending,
				// cap to the configured count (assigning nearMeStopPoints), then compute headings
				// on the capped list.
				if (stopsInRegion.size() > 0) {
                    if (isLocationStatusChanged) {
						//When the location was disabled first and then enabled,
						//the list should be cleaned from "No location" message
						isLocationStatusChanged = false;
						listener.onReceiveStopPoint();
					}
					limitTheNumberOfStopPoints(sortNearMeStopPointsByDistance(calculateDistanceForAllNearByStops(convertUraStopInformationResponseToNearMeStopInformation(stopsInRegion))));
					calculateAngleForAllNearByStops ();
				}
				else if (radiusInKm != Configuration.getConfiguration().getNearMe()
						.getHugeRadiusInMeter() / KM_IN_METER) {
					//search with huge radius
					updateResultsWithHugeRadius();
				}
				else {
					// Reached only when even the huge radius found nothing, so the placeholder
					// must be cleared once stops appear again.
					isLocationStatusChanged = true;
					handleNoResults();
				}
			}

		}
		catch (Exception e) {
			// Any failure leaves nearMeStopPoints as it was and only prints the trace.
			e.printStackTrace();
		}
	}

	private void handleNoResults() {
		clearNearMeStopPoints();
		removeStopPointsFromListView();
		// Runs after the list is emptied and its rows removed; the operation-area check picks
		// which empty-state callback the listener gets.
		if (OperationAreaProvider.getInstance().isLocationInsideOperationArea(location))
			listener.onNoStopPointsFound();
		else listener.onLocationOutsideArea();
	}

	private void updateResultsWithHugeRadius() {
		radiusInKm = Configuration.getConfiguration().getNearMe()
				.getHugeRadiusInMeter() / KM_IN_METER;
		// Goes through manageNearMeStopPoints, which calls fillNearMeStopPoints again; with the
		// radius now equal to the huge value, a second empty result ends in handleNoResults rather
		// than another widening.
		manageNearMeStopPoints();
	}

	/**
	 * Returns true as soon as a non-null last-known fix is stored, otherwise false. Reports the
	 * permission state, and the both-providers-off case, to the listener, which must therefore be
	 * set before any fill.
	 */
	private boolean canGetLocation()
	{
		boolean canGetLocation = false;

		if(!(PermissionChecker.getInstance().hasLocationPermission(activity,false))) {
			listener.onFailWithNoLocationPermission();
		}
		else {
			listener.onLocationPermissionAvailable();
			try {
				locationManager = (LocationManager) this.activity.getSystemService(LOCATION_SERVICE);

				// getting GPS status
				boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// getting network status
				boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (!isGPSEnabled && !isNetworkEnabled){
					isLocationStatusChanged = true;
					listener.onFailWithNoLocation();
				}
				else{
					// First try the GPS provider, then the network provider
					if (isGPSEnabled){
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES_IN_MILLISECONDS, MIN_DISTANCE_CHANGE_FOR_UPDATES_IN_METERS, this);
						if (locationManager != null){
							Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (gpsLocation != null) {
								// A GPS fix replaces the stored one only if it is at least as
								// recent; the GPS fix wins over the network one because of the
								// early return.
								if (location == null || gpsLocation.getTime() >= location.getTime()) location = gpsLocation;
								return true;
							}
						}
					}
					if (isNetworkEnabled){
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BETWEEN_UPDATES_IN_MILLISECONDS, MIN_DISTANCE_CHANGE_FOR_UPDATES_IN_METERS, this);
						if (locationManager != null){
							// Reached only when GPS is off or had no last-known fix; the network
							// fix then overwrites the stored location.
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (location != null) return true;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return  canGetLocation;
	}


	private ArrayList<NearMeStopInformation> convertUraStopInformationResponseToNearMeStopInformation(ArrayList<UraStopInformationResponse> uraStopInformationResponseArrayList) {
		ArrayList<NearMeStopInformation> nearMeStopInformationArrayList = new ArrayList<NearMeStopInformation>();
		for (UraStopInformationResponse uraStopInformationResponse: uraStopInformationResponseArrayList) {
			nearMeStopInformationArrayList.add(new NearMeStopInformation(uraStopInformationResponse));
		}
		return nearMeStopInformationArrayList;
	}

	private ArrayList<NearMeStopInformation> calculateDistanceForAllNearByStops(ArrayList<NearMeStopInformation> stopPoints) {
		for (int i = 0; i < stopPoints.size(); i++) {
			Location stopPoint = new Location("stopPoint");
			stopPoint.setLatitude(stopPoints.get(i).getLatitude());
			stopPoint.setLongitude(stopPoints.get(i).getLongitude());
			stopPoints.get(i).setDistance(distanceToLocation(location, stopPoint));
		}
		return stopPoints;
	}

	private ArrayList<NearMeStopInformation> sortNearMeStopPointsByDistance (ArrayList<NearMeStopInformation> nearMeStopsList) {
		for (int i = 0; i < nearMeStopsList.size(); i++) {
			for (int j = i+1; j < nearMeStopsList.size(); j++) {
				// Exchange sort in O(n²): after pass i, index i holds the smallest remaining
				// distance, giving ascending order.
				if (nearMeStopsList.get(i).getDistance() > nearMeStopsList.get(j).getDistance()){
					//swap elements i and j
					NearMeStopInformation temporary = nearMeStopsList.get(i) ;
					nearMeStopsList.set(i, nearMeStopsList.get(j));
					nearMeStopsList.set(j, temporary);
				}
			}
		}
		return nearMeStopsList;
	}

	private void limitTheNumberOfStopPoints (ArrayList<NearMeStopInformation> nearMeStopsList) {
		int numberOfResult = Configuration.getConfiguration().getNearMe().getDefaultNumberOfResults();
		// With a limit of 5 and 8 sorted stops, only the 5 nearest are kept; otherwise the sorted
		// list itself becomes nearMeStopPoints.
		if (numberOfResult < nearMeStopsList.size())
			nearMeStopPoints = new ArrayList<NearMeStopInformation>(nearMeStopsList.subList(0,numberOfResult));
		else
			nearMeStopPoints = nearMeStopsList;
	}

	private void calculateAngleForAllNearByStops () {
		for (int i=0; i<nearMeStopPoints.size();i++) {
			// 57.2957795 is 180/π, converting the atan2 result in radians (−π to π) to a heading
			// between −180 and 180 degrees.
			float deg = 57.2957795f*calculateAngleBetweenTwoLocations(location.getLatitude(),location.getLongitude(),nearMeStopPoints.get(i).getLatitude(),nearMeStopPoints.get(i).getLongitude());
			nearMeStopPoints.get(i).setHeading(deg);
		}


	}

	private float calculateAngleBetweenTwoLocations (double lat1, double long1, double lat2,double long2){
		// Spherical bearing formula over the longitude difference long1 − long2; inputs are
		// degrees, output is radians.
		return (float)Math.atan2(Math.sin(Math.toRadians(long1-long2))*Math.cos(Math.toRadians(lat2)),Math.cos(Math.toRadians(lat1))*Math.sin(Math.toRadians(lat2))-Math.sin(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*Math.cos(Math.toRadians(long1-long2)));
	}

	/**
	 * Function to show settings alert dialog
	 * On pressing Settings button will lauch Settings Options
	 * */
	private void showSettingsAlert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		// Setting Dialog Title
		alertDialog.setTitle(de.quavatra.realtime.app.R.string.no_gps_title);

		// Setting Dialog Message
		alertDialog.setMessage(de.quavatra.realtime.app.R.string.no_gps_message);

		// On pressing Settings button
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			// Sends the user to the system location-source settings screen.
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(intent);
			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Stop using GPS listener
	 * Calling this function will stop using GPS in your app
	 * */
	public void stopTrackingLocation(){
		if(locationManager != null) {
			// Unregisters only if a manager was obtained by an earlier fill and permission is
			// still granted.
			if(PermissionChecker.getInstance().hasLocationPermission(activity,false)) {
				locationManager.removeUpdates(NearMeStopPointsProvider.this);
			}
		}
	}

	/***** Start override methods ****/
	@Override
	public void onLocationChanged(Location location) {
		if (Log.D) Log.d(TAG, "onLocationChanged");
		// A null location keeps the previous fix, so the refresh below still has a centre.
		if (location != null){
			this.location = location;
		}

		long now = System.currentTimeMillis();
		// Updates closer than ten seconds to the last refresh are skipped entirely.
		if (now - lastLocationUpdateTimeInMillis > MIN_TIME_BETWEEN_UPDATES_IN_MILLISECONDS) {
			lastLocationUpdateTimeInMillis = now;

			if (listener != null) {
				manageNearMeStopPoints();
				// Distances are recomputed after the refill so that every row reflects the new fix
				// before locationChanged is sent for each index.
				nearMeStopPoints = calculateDistanceForAllNearByStops(nearMeStopPoints);
				for (int i = 0; i < nearMeStopPoints.size(); i++) {
					listener.locationChanged(i);                    //UI part is up to the fragment
				}
			}
		}
	}

	public void manageNearMeStopPoints () {
		if (Log.D) Log.d(TAG, "manageNearMeStopPoints()");
		// Clearing then copying makes the snapshot equal the list shown before this refresh, which
		// manageStopPointsInListView diffs against.
		nearMeStopPointsOld.clear();
		setNearMeStopPointsOld(nearMeStopPoints);
		fillNearMeStopPoints();
		// An empty result was already handled inside the fill, through handleNoResults or the
		// failure callbacks, so no diff is run.
		if (nearMeStopPoints.size() != 0)
			manageStopPointsInListView();
	}

	/**
	 * 3 possible steps to add/remove a stop
	 *  - addStopPoint() to add a stop to listview
	 *  - removeStopPoint() to remove a stop from listview
	 *  - moveStopPoint() to move a stop in listview
	 * */
	private void manageStopPointsInListView() {
		// Makes nearMeStopPointsOld match nearMeStopPoints by equals, index by index. Example: old
		// [A,B,C], new [B,D]: B is swapped from 1 to 0 (move 1→0, old [B,A,C]); D is inserted at 1
		// (add 1, old [B,D,A,C]); then the two trailing rows are removed at 3 and 2, leaving
		// [B,D].
		for (int i = 0; i < nearMeStopPoints.size(); i++) {
			NearMeStopInformation nearMeStopsInformation = nearMeStopPoints.get(i);
			if(!nearMeStopPointsOld.contains(nearMeStopsInformation)){
				nearMeStopPointsOld.add(i, nearMeStopsInformation);
				listener.addStopPoint(i);
				if (Log.D) Log.d(TAG, "manageStopPointsInListView() to addStopPoint at index "+ i);
			}
			else {
				int oldIndex = nearMeStopPointsOld.indexOf(nearMeStopsInformation);
				if (oldIndex != i && oldIndex > -1) {
					Collections.swap(nearMeStopPointsOld, oldIndex, i);
					listener.moveStopPoint(oldIndex, i);
					if (Log.D) Log.d(TAG, "manageStopPointsInListView() to moveStopPoint from index " + oldIndex + " to index " + i);
				}
				else if (oldIndex == i && listener != null)
					listener.locationChanged(oldIndex);
			}
		}
		// Once every new item sits at its index, any surplus rows are at the end and are removed
		// from the last index down, so indices stay valid.
		int difference = nearMeStopPointsOld.size()-nearMeStopPoints.size();
		for (int i = 0; i < difference ; i++) {
			int lastIndex = nearMeStopPointsOld.size()-1;
			nearMeStopPointsOld.remove(lastIndex);
			listener.removeStopPoint(lastIndex);
			if (Log.D) Log.d(TAG, "manageStopPointsInListView() to removeStopPoint at index "+ lastIndex);
		}
	}

	private void removeStopPointsFromListView() {
		int iter = 0;
		// Each removal shifts later rows up by one, so the index is reduced by the removals made
		// so far. Called after clearing, old [A,B,C] gives removeStopPoint(0) three times.
		for (int i = 0; i < nearMeStopPointsOld.size(); i++) {
			if(!nearMeStopPoints.contains(nearMeStopPointsOld.get(i))){
				listener.removeStopPoint(i-iter);
				iter++;
			}
		}
	}

	public void clearNearMeStopPoints() {
		nearMeStopPoints.clear();
	}


	private int distanceToLocation(Location location1, Location location2) {
		// Distance in meters, rounded to a whole number.
		return Math.round(location1.distanceTo(location2));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (Log.D) Log.d(TAG, "onStatusChanged()");
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (Log.D) Log.d(TAG, "onProviderEnabled()");
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (Log.D) Log.d(TAG, "onProviderDisabled()");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		if (Log.D) Log.d(TAG, "onBind()");
		// Returning null means the service cannot be bound.
		return null;
	}

}
