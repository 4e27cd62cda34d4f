package edu.ixnetor.njfarrell.peoplefinder.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** The host's part that Robolectric leaves out: the server on this machine, and started services run. */
public class Host {

	/** Starts the stub server on a free loopback port and points the app at it. */
	public static ApiServer serve() throws IOException {
		ApiServer server = new ApiServer();
		System.setProperty("peoplefinder.api", server.url() + "api.php");
		System.setProperty("peoplefinder.map", server.url());
		return server;
	}

	/** Runs ContentService for each intent that the app starts, one service for the queue, as Android would, delivers and prints its replies, and the toasts they bring. */
	public static void runServices() {
		Intent intent;
		ServiceController<ContentService> service = Robolectric.buildService(ContentService.class).create();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			int toasts = ShadowToast.shownToastCount();
			service.get().onHandleIntent(intent);
			List<Intent> replies = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			System.out.println(intent.getStringExtra("do") + " -> " + replies.get(replies.size() - 1).getStringExtra("responseJson"));
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > toasts)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		service.destroy();
	}
}
