package com.jalvivio.client.android.app.activity;

import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

	final class EditAccountActivityDesign1$9
	    implements LocationListener
	{

	    final EditAccountActivityDesign1 activity;

	    @Override
	    public final void onLocationChanged(Location location)
	    {
	        // The new fix replaces the stored one only if none exists or its accuracy radius is
	        // smaller, i.e. more precise.
	        if (activity.lastLocation == null || location.getAccuracy() < activity.lastLocation.getAccuracy())
	            activity.lastLocation = location;
	        // Updates are removed after the first callback, so each request yields at most one
	        // fix.
	        LocationServices.FusedLocationApi.removeLocationUpdates(activity.apiClient, this);
	    }

	    EditAccountActivityDesign1$9( EditAccountActivityDesign1 editaccountactivitydesign1) {
	        activity=editaccountactivitydesign1;

	    }
}
