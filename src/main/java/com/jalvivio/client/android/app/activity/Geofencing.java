/*
 * Loads region definitions in the background, turns each usable region into an enter-and-exit
 * circular geofence, and registers the fences with Play services location. Transitions then start
 * GeofenceIntentService. startGeofence must run first: it reads the printed card number, allocates
 * the fence list and location request, then starts GetRegions. When regions arrive, autoConnect
 * decides whether the fences are built and the client connected, or an existing client is
 * disconnected. onConnected rebuilds the fences from the last location if permitted, then submits
 * them with the token and card number as intent extras.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalvivio.client.android.api.Coordinates;
import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Geofencing implements LocationListener {

	private static final String logTag = "Geofencing";
	private Context context;
	private List<GeoRegions> geoRegions;
	/**
	 * Null until startGeofence allocates it; createGeofences fills it and onConnected registers
	 * it, so both depend on that call coming first.
	 */
	ArrayList<Geofence> geofences;
	private GoogleApiClient apiClient;
	LocationRequest locationRequest;
	private String printedCardNumber;
	double latitude, longitude;
	private String accessToken;
	PendingIntent pendingIntent;
	
	/**
	 * When false, fetched regions are stored but no fences are built or registered, and any
	 * existing client is disconnected.
	 */
	private boolean autoConnect = false;
	private OnConnectionFailedListener connectionFailedListener = new OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.d(logTag, "onConnectionFailed");
		}
		
	};
	
	private ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks() {

		@Override
		public void onConnectionSuspended(int cause) {
			Log.d(logTag, "onConnectionSuspended");
		}
		
		@Override
		public void onConnected(Bundle bundle) {
			Log.d(logTag, "onConnected");
			
			// The location is read only with both location permissions granted. With a last location
			// the fences are built anew from the regions.
			if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
					ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
				Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				if(location == null){
					LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, Geofencing.this);
				}
				
				else {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					Log.d(logTag, latitude + " WORKS "+longitude);

					createGeofences();
				}
			}
			
			// Without permissions the list built before connecting is still registered; an empty
			// list means every region was skipped or none were loaded.
			if (geofences == null || geofences.size() <= 0) {
				return;
			}
			try {
				GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
				// INITIAL_TRIGGER_ENTER makes a fence report an enter at once if the device is
				// already inside it when added.
				builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
				builder.addGeofences(geofences);

				GeofencingRequest request = builder.build();
				// A preset pendingIntent field is reused; otherwise a service intent is built
				// carrying the region event access token and printed card number.
				PendingIntent pendingIntent = null;
				if (Geofencing.this.pendingIntent != null) {
					pendingIntent = Geofencing.this.pendingIntent;
				} else	{
					Intent geoIntent = new Intent(context, GeofenceIntentService.class);
					geoIntent.putExtra("accessToken", accessToken);
					geoIntent.putExtra("printedCardNumber", printedCardNumber);
					// Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on
					// each connect and replaces its extras, so the latest token and card number
					// are delivered.
					pendingIntent = PendingIntent.getService(context, 0, geoIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
				}
				LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()){
						}
						else{
							Log.e(logTag, "addGeofences failed: " + status.getStatusCode() + " " + status.getStatusMessage());
						}
					}
				});

			} catch (SecurityException sec) {
				Log.v(logTag, "SecurityException");
			} catch (IllegalArgumentException arg) {
				arg.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	public Geofencing(Context context, boolean autoConnect) {
		this.context = context;
		this.autoConnect = autoConnect;
	}

	/**
	 * Fills the list allocated by startGeofence anew. If that list or geoRegions is null, the
	 * exception is caught here and no fences are added.
	 */
	public void createGeofences() {
		try {
			geofences.clear();
			for (GeoRegions region : geoRegions) {
				Coordinates storeCoordinate = region.getCoordinates();
				// A Long radius is narrowed to float metres, e.g. 150 becomes 150.0f; a null
				// radius becomes 0 and the region is skipped below.
				float radius = region.getRadius() == null ? 0 : (float) region.getRadius().longValue();
				// The store code becomes the fence request id, so regions without one are skipped,
				// as are regions without coordinates or with no or zero radius.
				if (radius == 0 || storeCoordinate == null || TextUtils.isEmpty(region.getStoreCode())) {
					continue;
				}
				Geofence geofence = new Geofence.Builder()
				.setRequestId(region.getStoreCode())
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
				.setCircularRegion(storeCoordinate.getLatitude(), storeCoordinate.getLongitude(), radius)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build();
				geofences.add(geofence);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Connecting is asynchronous; registration happens later in connectionCallbacks.onConnected,
	 * or nothing happens if onConnectionFailed is called instead.
	 */
	public void initGoogleAPIClient() {
		apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
		.addConnectionCallbacks(connectionCallbacks)
		.addOnConnectionFailedListener(connectionFailedListener)
		.build();
		apiClient.connect();
	}
	/** The updates asked for when connecting found no last location stop at the first fix. */
	@Override
	public void onLocationChanged(Location location) {
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
	}
	public void startGeofence() {
		try {
			// Any failure reading token info is ignored, leaving printedCardNumber as it was (null
			// on first use), and that value goes into the intent extras.
			printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber();
		} catch (Exception e) {
		}
		// A fresh list on each start, so createGeofences has a non-null list to clear.
		geofences = new ArrayList<Geofence>();
		// High accuracy at one-second intervals. Updates are requested only when no last location
		// is available, and removed at the first fix.
		locationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(1000)
				.setFastestInterval(1 * 1000);

		// The region fetch runs off the main thread; everything after it continues in
		// GetRegions.onPostExecute.
		new GetRegions().execute();
	}
	/**
	 * Fetches region definitions in doInBackground and applies them in onPostExecute on the main
	 * thread, where fences are built and the client is connected.
	 */
	public class GetRegions extends AsyncTask<Void, Void, Object> {
		public RegionDefinitions regionDefinitions;
		@Override
		protected Object doInBackground(Void... args) {
			try {
				regionDefinitions = AppUtil.sPxAPI.getRegionDefinitions(context);
			} catch (IOException e) {
				Log.e(logTag + ".GetRegionDefinitions.doInBackground",e.getMessage());
			} catch (PxException e) {
				Log.e(logTag + ".GetRegionDefinitions.doInBackground",e.getMessage());
			} catch (PxInvalidTokenException e) {
				Log.e(logTag + ".GetRegionDefinitions.doInBackground",e.getMessage());
			}
			// Each execute uses a new task instance, so if the fetch threw, this returns null and
			// onPostExecute does nothing.
			return regionDefinitions;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {

				try {
					RegionDefinitions regionDefinitions = (RegionDefinitions) result;
					geoRegions = regionDefinitions.getGeoRegions();
					// A definitions object without regions leaves the token unchanged and triggers
					// no connect or disconnect.
					if (geoRegions != null) {
						accessToken = regionDefinitions.getRegionEventAccessToken();
						if(!autoConnect){
							if (apiClient != null) {
								apiClient.disconnect();
							}
						}else {
							// Fences are built before connecting, so onConnected has a list to
							// register even when it cannot read a location.
							createGeofences();
							initGoogleAPIClient();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
