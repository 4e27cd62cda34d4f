/*
 * Shows a friend's location by loading a server map page in a WebView. onCreate reads the request
 * that MainActivity passes as arguments (do, for, token, with) and appends it to the base URL.
 * onCreateView then loads that URL into the layout's WebView with JavaScript enabled.
 */
package edu.ixnetor.njfarrell.peoplefinder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class PeopleMapFragment extends Fragment {
	private static final String TAG = PeopleMapFragment.class
			.getSimpleName();
	
	/**
	 * The base comes from the peoplefinder.map system property or a fixed default, and it must end
	 * with a slash because map.php is appended directly.
	 */
	private String url = System.getProperty("peoplefinder.map", "https://findpeople.example/");
	private String action = "account_check";
	private String userId = null;
	private String token = null;
	private JSONObject data = new JSONObject();
	private WebView wv = null;

	public PeopleMapFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		wv = new WebView(getActivity());
		Log.d(TAG, "onCreate:");
		
		// pull arguments from bundle
		Bundle mapData = getArguments();
		// Arguments must already be set, as MainActivity does before showing this fragment.
		action = mapData.getString("do");
		userId = mapData.getString("for");
		token = mapData.getString("token");
		
		try {
			data = new JSONObject(mapData.getString("with"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// For example, do contact_get, for 7, token abc and body {"contactid":"42"} give base +
		// map.php?do=contact_get&for=7&token=abc&with={"contactid":"42"}.
		url += "map.php?do=" + action + "&for=" + userId + "&token=" + token + "&with=" + data;

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:");

		View view = inflater.inflate(R.layout.layout_people_map_fragment, container, false);

		// Replaces the WebView built in onCreate with the one from the inflated layout, which is
		// the one shown.
		wv = (WebView) view.findViewById(R.id.map_webview);
		
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		wv.clearCache(true);
		wv.clearHistory();
		wv.clearView();
		// A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
		// browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(url);

		return view;
	}

	public void onResume() {

		super.onResume();

		Log.d(TAG, "webview width:" + wv.getMeasuredWidth());
		Log.d(TAG, "webview size:" + wv.getMeasuredHeight());
	}

	public void onPause() {
		getActivity().findViewById(R.id.webview_layout).invalidate();
		super.onPause();
	}
}
