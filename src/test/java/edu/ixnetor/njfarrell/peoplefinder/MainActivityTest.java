/*
 * Robolectric tests of MainActivity against a local ApiServer, started fresh for each test, with
 * two Google accounts on the device. The helpers follow the app's own flow: launch builds the
 * activity and drains the service intents it started, and pickAccount clicks an entry in the
 * latest account dialog, drains the resulting requests and advances the main looper past the
 * splash. Started services never run on their own, so every step that queues a request is followed
 * by Host.runServices, and posted UI work by idling the main looper. Shared preferences keep the
 * signed-in user between launches, and clearing them makes the next launch ask for an account
 * again.
 */
package edu.ixnetor.njfarrell.peoplefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import edu.ixnetor.njfarrell.peoplefinder.services.ContentService;
import edu.ixnetor.njfarrell.peoplefinder.services.Host;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The accounts are added in this order, so the dialog lists Alice at index 0 and Bob at index
	 * 1.
	 */
	private static final String ALICE = "alice@example.com";
	private static final String BOB = "bob@example.com";

	private final Application app = RuntimeEnvironment.getApplication();
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		// A new server per test starts with no accounts, so the first account created always gets
		// id "1".
		server = Host.serve();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ALICE, "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account(BOB, "com.google"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstLaunchCreatesTheChosenAccountAndSignsIn() {
		MainActivity activity = launch().get();
		assertTrue(shows(activity, R.id.fragment_splash));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose an account", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[] { ALICE, BOB }, shadowOf(dialog).getItems());

		// Picking Alice queues the sign-in requests, which run on the next line; Alice is the
		// first account this server creates, hence the id "1" checked below.
		shadowOf(dialog).clickOnItem(0);
		Host.runServices();
		assertEquals(ALICE, prefs().getString("username", null));
		assertEquals("fc2398a73dd54d6237c4fdb58fd7d75347cf5af3", prefs().getString("passhash", null));
		assertEquals("1", prefs().getString("userid", null));
		assertTrue(prefs().getString("token", "").length() > 0);
		// Signing in alone does not reveal the main layout; that waits for the splash's
		// three-second delay.
		assertFalse(shows(activity, R.id.main_layout));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(shows(activity, R.id.fragment_splash));
		assertTrue(shows(activity, R.id.main_layout));
	}

	@Test
	public void choosingAnAccountThatIsTakenSignsInToIt() {
		// Alice now exists on the server, but the cleared preferences make this launch behave as a
		// new user, so the create request is refused as taken and the app still ends up signed in
		// to id "1".
		close(signIn(0));
		prefs().edit().clear().commit();

		MainActivity activity = launch().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.runServices();
		assertTrue(ShadowToast.showedToast("Username taken"));
		assertEquals("1", prefs().getString("userid", null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shows(activity, R.id.main_layout));
	}

	@Test
	public void returningUserSignsInWithoutTheDialog() {
		close(signIn(0));
		String token = prefs().getString("token", null);
		// Reset so that the null check below only sees dialogs from the new launch.
		ShadowAlertDialog.reset();

		ActivityController<MainActivity> controller = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// ApiServer issues a new random token on each authenticate, so a changed token shows that
		// the launch signed in again.
		assertFalse(token.equals(prefs().getString("token", null)));
		// left for the home screen before the splash's 3 s are up
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The delay fires while the activity is stopped, and the main layout must still be showing
		// once it comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shows(controller.restart().resume().get(), R.id.main_layout));
	}

	@Test
	public void eachFixIsSentOnceSignedIn() throws Exception {
		MainActivity activity = launch().get();
		// A fix that arrives before any account is chosen must not start a service.
		activity.mLocationListener.onLocationChanged(fix(40.5, -74.25));
		assertNull(shadowOf(app).getNextStartedService());

		pickAccount(0);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix(40.5, -74.25));
		// simulateLocation hands the fix to the registered listener, and idling the looper lets
		// that delivery run before the services are drained.
		shadowOf(Looper.getMainLooper()).idle();
		Host.runServices();
		activity.mLocationListener.onLocationChanged(fix(0.0, 7.5));
		Host.runServices();
		String map = server.url() + "map.php?do=contact_get&for=1&token=" + prefs().getString("token", null)
				+ "&with={\"contactid\":\"1\"}";
		// The first fix stored 40.5, -74.25, and the second only changed the longitude, so the
		// page is expected to read 40.5, 7.5 with the 0.0 latitude not stored.
		assertTrue(fetch(map).contains("40.5, 7.5"));

		// queued to one service, a request without for and token is sent without them
		Intent signedIn = new Intent(app, ContentService.class).putExtra("do", "account_setlocation")
				.putExtra("for", "1").putExtra("token", prefs().getString("token", null));
		// putExtra returns the same intent, so signedIn itself gains the with extra here.
		app.startService(signedIn.putExtra("with", "{\"latitude\":1.5}"));
		app.startService(new Intent(app, ContentService.class).putExtra("do", "account_setlocation")
				.putExtra("with", "{\"latitude\":2.5}"));
		Host.runServices();
		// The unsigned request is answered "Not signed in" by ApiServer, so only the signed-in
		// latitude 1.5 is stored.
		assertTrue(fetch(map).contains("1.5, 7.5"));
	}

	@Test
	public void searchAddsTheChosenFriendAndAsksToShowIt() {
		MainActivity activity = addAliceAsBobsFriend().get();
		// Adding the friend leaves exactly one child in the main fragment's container.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_main)).getChildCount());
		assertEquals("Show location of " + ALICE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Alice was created first, so her server id "1" is the stored friend id.
		assertEquals("1", prefs().getString("friendId", null));
		assertEquals(ALICE, prefs().getString("friendName", null));
	}

	@Test
	public void yesShowsTheFriendsLastLocation() throws Exception {
		ActivityController<MainActivity> bob = addAliceAsBobsFriend();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's result is posted to the main looper, so it is idled before the WebView is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's WebView loads nothing, so the test fetches the last URL it was given and
		// checks what the server returns.
		String page = fetch(shadowOf((WebView) bob.get().findViewById(R.id.map_webview)).getLastLoadedUrl());
		assertTrue(page.contains(ALICE));
		assertTrue(page.contains("40.5, -74.25"));
		assertNull(bob.get().findViewById(R.id.people_search_input));
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// While the map is shown, no location listener is registered.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());

		// recreated, the app asks again over the search screen alone, with GPS back on
		MainActivity activity = bob.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.map_webview));
		// After recreation exactly one listener is registered again, and it is the new activity's.
		assertEquals(List.of(activity.mLocationListener), gps.getLocationUpdateListeners());
	}

	@Test
	public void noForgetsTheFriend() {
		addAliceAsBobsFriend();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs().getString("friendId", null));
	}

	@Test
	public void noConnectionToastsAndFinishes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network info for Wi-Fi or mobile, the app sees no connection at launch.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(launch().get().isFinishing());
		assertTrue(ShadowToast.showedToast("Need internet connection to use this app"));
	}

	@Test
	public void unreachableServerToastsAndFinishes() {
		// The server is stopped first, so the launch's requests cannot connect and the app takes
		// the same no-connection path.
		server.stop();
		assertTrue(launch().get().isFinishing());
		assertTrue(ShadowToast.showedToast("Need internet connection to use this app"));
	}

	@Test
	public void recreatedActivityShowsTheSearchScreenSignedIn() {
		ActivityController<MainActivity> controller = launch();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.runServices();
		// signed in, recreated before the splash's 3 s are up
		MainActivity activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shows(activity, R.id.main_layout));

		((EditText) activity.findViewById(R.id.people_search_input)).setText("bob");
		activity.searchButtonClick(null);
		Host.runServices();
		assertTrue(ShadowToast.showedToast("0 found"));
	}

	/** Alice signs in and shares a fix; Bob signs in, searches for her and picks her. */
	private ActivityController<MainActivity> addAliceAsBobsFriend() {
		ActivityController<MainActivity> alice = signIn(0);
		// Alice's fix is stored on the server before she leaves, so Bob's map can show it later.
		alice.get().mLocationListener.onLocationChanged(fix(40.5, -74.25));
		Host.runServices();
		close(alice);
		// Clearing the preferences makes Bob's launch show the account dialog instead of signing
		// Alice back in.
		prefs().edit().clear().commit();

		ActivityController<MainActivity> bob = signIn(1);
		MainActivity activity = bob.get();
		((EditText) activity.findViewById(R.id.people_search_input)).setText("alic");
		activity.searchButtonClick(null);
		Host.runServices();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a friend to add", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[] { ALICE }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		Host.runServices();
		return bob;
	}

	private ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Drains the requests that the activity's start-up queued, so the account dialog or the
		// sign-in is in place when this returns.
		Host.runServices();
		return controller;
	}

	private ActivityController<MainActivity> signIn(int account) {
		ActivityController<MainActivity> controller = launch();
		pickAccount(account);
		return controller;
	}

	private static void pickAccount(int account) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(account);
		Host.runServices();
		// Three seconds of looper time pass the splash delay, so the main layout is showing
		// afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static void close(ActivityController<MainActivity> controller) {
		// Destroying the activity leaves only the server state and the preferences for the next
		// launch.
		controller.pause().stop().destroy();
	}

	private SharedPreferences prefs() {
		// This is the preferences file whose keys the tests read: username, passhash, userid,
		// token, friendId and friendName.
		return app.getSharedPreferences("edu.ixnetor.njfarrell.peoplefinder", Context.MODE_PRIVATE);
	}

	private static boolean shows(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** Fetches a page as a browser would, quoting what the app leaves unencoded. */
	private static String fetch(String url) throws Exception {
		URL plain = new URL(url);
		// The five-argument URI constructor percent-encodes characters that are illegal in each
		// part, such as the JSON braces and quotes, but keeps & and = so the server can still
		// split the query.
		URI quoted = new URI(plain.getProtocol(), plain.getAuthority(), plain.getPath(), plain.getQuery(), null);
		// A 403 from map.php makes openStream throw, so a refused map fails the test instead of
		// returning the error page.
		return new String(quoted.toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
