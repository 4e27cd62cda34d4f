/*
 * Shows the search screen and, while its view exists, feeds GPS fixes to MainActivity's location
 * listener, which uploads them. onCreate caches the host activity and LocationManager, and
 * onCreateView and onDestroyView then use both.
 */
package edu.ixnetor.njfarrell.peoplefinder;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PeopleFinderFragment extends Fragment {
	private static final String TAG = PeopleFinderFragment.class
			.getSimpleName();
	/**
	 * Static, so it holds the host of whichever fragment instance was created last.
	 */
	private static MainActivity activity = null;
	
	private String token = null;
	private String userId = null;

	private LocationManager locMgr = null;

	public PeopleFinderFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();

		locMgr = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:");

		View view = inflater.inflate(R.layout.layout_people_finder_fragment, container, false);

		// Updates come at most every 200000 ms and only after a move of at least 100 m.
		// onDestroyView removes the same listener, keeping registrations paired with view
		// lifetimes.
		locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200000, 100,
				activity.mLocationListener);

		return view;
	}

	@Override
	public void onDestroyView() {
		locMgr.removeUpdates(activity.mLocationListener);
		super.onDestroyView();
	}

}
