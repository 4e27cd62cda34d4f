/*
 * Walks one first launch of MainActivity with a single Google account on the device. It prints the
 * dialog and layout state three times: after setup, after the launch's queued requests are
 * handled, and after the first account is picked, its requests run and three seconds of
 * main-looper time pass.
 */
package edu.ixnetor.njfarrell.peoplefinder;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import edu.ixnetor.njfarrell.peoplefinder.services.Host;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;

/** Starts the app in Robolectric against the stub server and prints what the user sees; run it with mvn test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void start() throws Exception {
		ApiServer server = Host.serve();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("friend.finder@example.com", "com.google"));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(activity);
		Host.runServices();
		show(activity);

		// Items are picked by position in the latest dialog's list; with one account registered,
		// index 0 is that account.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		System.out.println("picked the first account");
		Host.runServices();
		// Advances fake main-looper time so the splash's three-second delay fires; service work is
		// never run by this, so runServices has to come first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		show(activity);
		server.stop();
	}

	private static void show(MainActivity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog line is printed only while a dialog is showing; the visibility line is
		// printed every time.
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " "
					+ Arrays.toString(shadowOf(dialog).getItems()));
		System.out.println("splash shows: " + (activity.findViewById(R.id.fragment_splash).getVisibility() == View.VISIBLE)
				+ ", main layout shows: " + (activity.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE));
	}
}
