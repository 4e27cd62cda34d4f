/*
 * Drives login, friend search and location sharing as a request/reply loop. Each step sets the
 * shared action and data fields, and startContentService sends them with userId and token to
 * ContentService. ResponseReceiver then picks the next step from the broadcast reply and whichever
 * action was set last. A fresh start sends account_check with any stored credentials, which leads
 * to account creation from a chosen Google account or straight to authentication. Authentication
 * stores the session and, after a delay, swaps the splash for the search screen.
 */
package edu.ixnetor.njfarrell.peoplefinder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import edu.ixnetor.njfarrell.peoplefinder.services.ContentService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	public static final String RESPONSE_JSON = "responseJson";
	/**
	 * Names the request in flight. ResponseReceiver reads it to decide what a reply means, so it
	 * must be set before each startContentService call, and every later request overwrites it.
	 */
	private String action = "account_check";
	private String userId = null;
	private String token = null;
	/**
	 * Request body sent as the "with" extra. Some steps replace it and others only add keys to it,
	 * so keys such as username and passhash can carry over from one request to the next.
	 */
	private JSONObject data = new JSONObject();
	private ResponseReceiver receiver;
	private JSONObject content;

	/**
	 * Built in onCreate and read by PeopleFinderFragment, which registers it for GPS updates while
	 * the search view exists.
	 */
	public LocationListener mLocationListener = null;

	private SharedPreferences prefs = null;

	/**
	 * Holds the delayed switch from splash to search screen that is posted after authentication.
	 */
	private final Handler mHandler = new Handler();
	
	public void setAction(String action) {
		this.action = action;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create local location listener, for use in PeopleFinderFragment
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// Locations are sent only after authentication has set both token and userId. A
				// latitude or longitude of exactly zero is left out of the body.
				if (token != null && userId != null) {
					// send location to database
					action = "account_setlocation";
					data = new JSONObject();
					try {
						if (location.getLatitude() != 0.0)
							data.put("latitude", location.getLatitude());
						
						if (location.getLongitude() != 0.0)
							data.put("longitude", location.getLongitude());
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startContentService();
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

		};

		setContentView(R.layout.layout_people_finder);

		prefs = getSharedPreferences(
				"edu.ixnetor.njfarrell.peoplefinder", Context.MODE_PRIVATE);

		// A fresh launch authenticates against the service. A recreated activity instead restores
		// token and userid from preferences and shows the search screen without sending a request.
		if (savedInstanceState == null) {
			findViewById(R.id.fragment_splash).setVisibility(View.VISIBLE);
			String username = prefs.getString("username", null);
			String passhash = prefs.getString("passhash", null);
			
			try {
				if (username != null)
					data.put("username", username);
				if (passhash != null)
					data.put("passhash", passhash);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// action still holds its initial account_check here, so this asks whether the stored
			// username exists. On first run data is empty.
			startContentService();
		} else {
			if (prefs != null) {
				String prefs_token = prefs.getString("token", null);
				String prefs_userid = prefs.getString("userid", null);
				
				if (prefs_token != null)
					token = prefs_token;
				if (prefs_userid != null)
					userId = prefs_userid;
				
				findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
				launchFriendFinderFragment();
			}
		}
	}

	/**
	 * Each field is added only when non-null, as do=action, for=userId, with=data as JSON text and
	 * token=token. The reply comes back as a broadcast that ResponseReceiver handles.
	 */
	public void startContentService() {
		Intent mServiceIntent = new Intent(this, ContentService.class);

		if (action != null)
			mServiceIntent.putExtra("do", action);
		if (userId != null)
			mServiceIntent.putExtra("for", userId);
		if (data != null)
			mServiceIntent.putExtra("with", data.toString());
		if (token != null)
			mServiceIntent.putExtra("token", token);

		Log.d(TAG, "Data JSON keys: " + data.names());
		Log.d(TAG, "Starting ContentService");

		startService(mServiceIntent);
	}

	/**
	 * The receiver is registered only while the activity is resumed, so replies broadcast while it
	 * is paused never reach it.
	 */
	public void onResume() {
		IntentFilter filter = new IntentFilter(
				ResponseReceiver.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);

		super.onResume();
	}

	public void onPause() {
		unregisterReceiver(receiver);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// drop the splash's pending switch to the search screen
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void exitApp() {
		Toast.makeText(this, "Need internet connection to use this app",
				Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Filled by getUserAccount with one slot per Google account at the same index, so the dialog's
	 * chosen position maps straight back to the account.
	 */
	public String[] possibleEmail = null;

	private void getUserAccount() {
		// get email accounts on phone
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				"com.google");
		possibleEmail = new String[accounts.length];
		for (int idx = 0; idx < accounts.length; idx++) {
			// Names that do not match the email pattern leave their slot null.
			if (emailPattern.matcher(accounts[idx].name).matches()) {
				possibleEmail[idx] = accounts[idx].name;
			}
		}

		// show user alert to choose account
		new AlertDialog.Builder(this)
				.setTitle("Choose an account")
				.setItems(possibleEmail, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// data is added to rather than replaced, so existing keys are overwritten.
						// The passhash is the SHA-1 hex of the trimmed email, so the same email
						// always yields the same 40-character hash.
						try {
							action = "account_create";
							data.put("username", possibleEmail[which].trim());
							data.put("email", possibleEmail[which].trim());
							data.put(
									"passhash",
									toSHA1(possibleEmail[which].trim()
											.getBytes()));

							startContentService();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	/**
	 * dataList holds objects with username and id. The dialog lists usernames, and the chosen
	 * row's id is sent as contactid in a contact_get request, whose reply ResponseReceiver saves
	 * as the friend.
	 */
	private void getPeopleList(final JSONArray dataList) {
		String[] peopleList = new String[dataList.length()];

		for (int idx = 0; idx < dataList.length(); idx++) {
			try {
				peopleList[idx] = dataList.getJSONObject(idx)
						.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		new AlertDialog.Builder(this)
				.setTitle("Choose a friend to add")
				.setItems(peopleList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							action = "contact_get";
							data = new JSONObject();
							data.put("contactid", dataList
									.getJSONObject(which).getString("id"));

							startContentService();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	// Create a custom app-specific BroadcastReceiver for notification events in
	// this application
	public class ResponseReceiver extends BroadcastReceiver {

		public static final String ACTION_RESP = "edu.ixnetor.njfarrell.intent.action.MESSAGE_PROCESSED";

		@Override
		public void onReceive(Context context, Intent intent) {
			// pull Bundle Extras out of Intent supplied by ContentService and
			// act on the response for the current action
			Bundle bundleExtras = intent.getExtras();

			// A reply whose JSON extra is null is treated as no connection and closes the
			// activity.
			if (bundleExtras.containsKey(RESPONSE_JSON)) {
				try {
					if (bundleExtras.getString(RESPONSE_JSON) == null) {
						exitApp();
					} else {
						Log.d(TAG, "Response received for action: " + action);

						content = new JSONObject(
								bundleExtras.getString(RESPONSE_JSON));

						Toast.makeText(getApplicationContext(),
								content.getString("message"),
								Toast.LENGTH_SHORT).show();

						// Branches are tried in order, pairing the reply's data field with the
						// current action. account_create true re-checks, account_check true
						// authenticates, contact_get saves the friend, account_create false
						// authenticates directly, account_authenticate stores the session,
						// people_search lists matches, and any other false reply starts account
						// selection.
						if (content.getString("data").equals("true")
								&& action.equals("account_create")) {
							action = "account_check";
							startContentService();
						} else if (content.getString("data").equals("true")
								&& action.equals("account_check")) {
							// Adds the stored passhash when there is one. On first run none is
							// stored, so the passhash put in by account_create stays in data.
							String prefs_passhash = prefs.getString("passhash", null);
							
							if (prefs_passhash != null)
								data.put("passhash", prefs_passhash);
							
							action = "account_authenticate";
							startContentService();
						} else if (action.equals("contact_get")) {
							savePreference("friendName", content.getJSONObject("data")
									.getString("username"));
							savePreference("friendId", content.getJSONObject("data")
									.getString("id"));
													
							launchFriendFinderFragment();
						} else if (content.getString("data").equals("false")
								&& action.equals("account_create")) {
							action = "account_authenticate";
							startContentService();
						} else if (action.equals("account_authenticate")) {
							// The stored credentials come from the request body just sent, while
							// token and userid come from the reply.
							savePreference("username", data.getString("username"));
							savePreference("passhash", data.getString("passhash"));
							
							token = content.getJSONObject("data").getString(
									"token");
							savePreference("token", token);
							userId = content.getJSONObject("data").getString(
									"userid");
							savePreference("userid", userId);
							
							Log.d(TAG, "userId: " + userId);
							
							// The switch runs 3000 ms later on the main thread, and onDestroy
							// removes it if the activity ends first.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									findViewById(R.id.fragment_splash)
											.setVisibility(View.GONE);
									findViewById(R.id.main_layout)
											.setVisibility(View.VISIBLE);
									launchFriendFinderFragment();
								}
								
							}, 3000);
							
						} else if (action.equals("people_search")) {
							JSONArray dataList = content.getJSONArray("data");

							getPeopleList(dataList);
						} else if (content.getString("data").equals("false")) {
							getUserAccount();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adding 0x100 turns each byte into a three-digit hex value from 100 to 1ff, and dropping the
	 * first digit leaves a zero-padded pair. Byte 0x0a gives 266, "10a", then "0a", and byte -1
	 * masks to 255, "1ff", then "ff". An empty array yields "".
	 */
	public static String byteArrayToHexString(byte[] b) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Returns the SHA-1 digest as lowercase hex, which is 40 characters for any input.
	 */
	public static String toSHA1(byte[] convertme) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return byteArrayToHexString(md.digest(convertme));
	}
	
	/**
	 * commit writes the value synchronously before returning.
	 */
	public void savePreference(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
	
	/**
	 * commitAllowingStateLoss lets this run from the receiver or the delayed runnable even after
	 * the activity's state has been saved.
	 */
	private void launchFriendFinderFragment() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		ft.replace(R.id.fragment_main, new PeopleFinderFragment());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
		
		// if a friend has been saved, prompt user to display 
		// remote location of friend
		if (prefs != null) {
			final String friendId = prefs.getString("friendId", null);
			final String friendName = prefs.getString("friendName", null);
			
			// Yes passes a contact_get request as fragment arguments to PeopleMapFragment, which
			// loads the map itself instead of going through ContentService. No removes only
			// friendId, so the prompt stops appearing while friendName stays stored.
			if (friendId != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
				dialog.setTitle("Show location of " + friendName);
				dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle fragArgs = new Bundle(); 
						data = new JSONObject();
						action = "contact_get";
						
						try {
							data.put("contactid", friendId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						fragArgs.putString("do", action);
						fragArgs.putString("for", userId);
						fragArgs.putString("with", data.toString());
						fragArgs.putString("token", token);

						// launch PeopleMapFragment
						PeopleMapFragment frag = new PeopleMapFragment();
						frag.setArguments(fragArgs);

						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();

						ft.replace(R.id.fragment_main, frag);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
				});
				dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().remove("friendId").commit();
					}
				});
				dialog.show();
			}
		}
	}
		
	/**
	 * Sends the search box text as query in a fresh body under people_search, and the reply is
	 * shown through getPeopleList.
	 */
	public void searchButtonClick(View v) {
		// get user input and send to service intent
		data = new JSONObject();
		
		EditText searchInput = (EditText) findViewById(R.id.people_search_input);
		Log.d(TAG, "clicked search: search:" + searchInput.getText());
		
		try {
			data.put("query", searchInput.getText());
			action = "people_search";
			startContentService();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
