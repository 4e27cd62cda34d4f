/*
 * Stand-in for the People Finder server (api.php and map.php), written from the app's callers
 * for the tests and the example: the JDK's HTTP server on a free loopback port, state in memory.
 * The map itself is a renderer and is not rebuilt: map.php answers a plain page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private static class Account {
		String id, username, email, passhash, token;
		double latitude, longitude;
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private final HttpServer server;

	public ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(exchange, 200, "application/json", api(params(body)));
		});
		server.createContext("/map.php", exchange -> {
			String page = map(params(exchange.getRequestURI().getRawQuery()));
			reply(exchange, page == null ? 403 : 200, "text/html",
					page == null ? "<html><body><p>Access refused</p></body></html>" : page);
		});
		server.start();
	}

	/** The base URL that api.php and map.php are appended to. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
				+ server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String api(Map<String, String> params) {
		try {
			String action = params.get("do");
			JSONObject with = new JSONObject(params.getOrDefault("with", "{}"));
			Account named = find(with.optString("username"), null);

			if ("account_check".equals(action))
				return answer(named != null ? "Account found" : "No account yet", String.valueOf(named != null));
			if ("account_create".equals(action)) {
				if (named != null)
					return answer("Username taken", "false");
				Account account = new Account();
				account.id = String.valueOf(accounts.size() + 1);
				account.username = with.getString("username");
				account.email = with.getString("email");
				account.passhash = with.getString("passhash");
				accounts.add(account);
				return answer("Account created", "true");
			}
			if ("account_authenticate".equals(action)) {
				if (named == null || !named.passhash.equals(with.optString("passhash")))
					return answer("Wrong username or password", "false");
				named.token = UUID.randomUUID().toString();
				return answer("Signed in", new JSONObject().put("token", named.token).put("userid", named.id));
			}

			// the signed-in actions
			Account user = signedIn(params);
			if (user == null)
				return answer("Not signed in", "false");
			if ("account_setlocation".equals(action)) {
				user.latitude = with.optDouble("latitude", user.latitude);
				user.longitude = with.optDouble("longitude", user.longitude);
				return answer("Location saved", "true");
			}
			if ("people_search".equals(action)) {
				JSONArray people = new JSONArray();
				for (Account account : accounts)
					if (account.username.contains(with.getString("query")))
						people.put(new JSONObject().put("id", account.id).put("username", account.username));
				return answer(people.length() + " found", people);
			}
			if ("contact_get".equals(action)) {
				Account contact = find(null, with.getString("contactid"));
				if (contact == null)
					return answer("No such contact", "false");
				return answer("Contact found", new JSONObject().put("id", contact.id)
						.put("username", contact.username).put("latitude", contact.latitude)
						.put("longitude", contact.longitude));
			}
			return answer("Unknown action", "false");
		} catch (JSONException e) {
			return "{\"message\": \"Bad request\", \"data\": \"false\"}";
		}
	}

	private synchronized String map(Map<String, String> params) {
		try {
			Account user = signedIn(params);
			if (user == null || !"contact_get".equals(params.get("do")))
				return null;
			Account contact = find(null, new JSONObject(params.get("with")).getString("contactid"));
			if (contact == null)
				return null;
			return "<html><body><h1>" + contact.username + "</h1><p>Last location: "
					+ contact.latitude + ", " + contact.longitude + "</p></body></html>";
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	private Account find(String username, String id) {
		for (Account account : accounts)
			if (account.username.equals(username) || account.id.equals(id))
				return account;
		return null;
	}

	private Account signedIn(Map<String, String> params) {
		Account user = find(null, params.get("for"));
		return user != null && user.token != null && user.token.equals(params.get("token")) ? user : null;
	}

	private static String answer(String message, Object data) throws JSONException {
		return new JSONObject().put("message", message).put("data", data).toString();
	}

	private static Map<String, String> params(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] field = pair.split("=", 2);
				params.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
						field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
			}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
