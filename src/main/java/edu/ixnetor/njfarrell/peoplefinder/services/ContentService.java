package edu.ixnetor.njfarrell.peoplefinder.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import edu.ixnetor.njfarrell.peoplefinder.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentService extends IntentService {

	private final String RESPONSE_JSON = "responseJson";
	private final String URL = System.getProperty("peoplefinder.api", "https://api.example/api.php");
	private static final String TAG = ContentService.class.getSimpleName();
	private Bundle mBundle;

	//Variables for server requests
	private String action = null;
	private JSONObject data;
	private String userId = null;
	private String userToken = null;
	private String content = null;
	
	//IntentService constructor
	public ContentService() {
		super("ContentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "ContentService Started");
		//reset content and the request fields of the previous intent
		content = null;
		action = userId = userToken = null;
		data = null;
		
		//ensure network connection
		if (isOnline()) {
			Log.d(TAG, "App is online");
			mBundle = intent.getExtras();
			
			//fetch data from server (if there is a bundle passed)
			if (mBundle != null && !mBundle.isEmpty()) {
				requestData();
			}
		}
		
		//send an intent with the field "responseJson" so that listeners know a request has been processed
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MainActivity.ResponseReceiver.ACTION_RESP);
		
		broadcastIntent.putExtra(RESPONSE_JSON, content);
		sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * Checks for active network connection
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		//network info may be missing, e.g. on devices without a mobile radio
		NetworkInfo wifi = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return ((wifi != null 
				&& wifi.getState() == 
				NetworkInfo.State.CONNECTED)
				|| (mobile != null && mobile.getState() == 
				NetworkInfo.State.CONNECTED));
	}

	/**
	 * Attempts to fetch data
	 */
	private String requestData() {
		
		//
		//Request parameters
		//
		try {		
			//parse bundle and get action to do
			if (mBundle.containsKey("do")) action = mBundle.getString("do");
		
			//parse bundle and get the data to send if there is data to send
			if (mBundle.containsKey("with")) data = new JSONObject(mBundle.getString("with"));

			//parse bundle and get user id if there is an id in bundle
			if (mBundle.containsKey("for")) userId = mBundle.getString("for");

			//parse bundle for token if there is a token in bundle
			if (mBundle.containsKey("token")) userToken = mBundle.getString("token");

		} catch (JSONException e) {
			e.printStackTrace();
		}	

		//
		// Encode params for the API request 
		//
		String resultString = null;
		try {
			//create default httpClient
			HttpClient httpClient = new DefaultHttpClient();

			//create post method for URL
			HttpPost httpPost = new HttpPost(URL);

			//create name-value pair for request parameters
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

			//add parameters to name-value pair
			//do request string
			if (action != null) {
				postParameters.add(new BasicNameValuePair( //
						"do", action));
			}
			//user id
			if (userId != null) {
				postParameters.add(new BasicNameValuePair( //
						"for", userId));
			}
			//data string
			if (data != null) {
				postParameters.add(new BasicNameValuePair( //
						"with", data.toString()));
			}
			//token string
			if (userToken != null) {
				postParameters.add(new BasicNameValuePair( //
						"token", userToken));
			}
			
			//log request parameters for debugging purposes; the token (added last) stays out of the log
			Log.d(TAG, "Passed data:" + postParameters.subList(0,
					userToken != null ? postParameters.size() - 1 : postParameters.size()).toString());

			//attach postParameters to httpPost and send
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

			//
			// Request the response from server and get content
			//
			long t = System.currentTimeMillis();
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			InputStream instream = responseEntity.getContent();
			Log.i(TAG, "HTTPResponse received in [" + (System.currentTimeMillis() - t) + "ms]");
			
			Log.d(TAG, "HTTPResponse: " + response.toString());

			//
			//Read input stream into a string
			//
			content = convertStreamToString(instream);

			//close input stream and release the client's connections
			instream.close();
			httpClient.getConnectionManager().shutdown();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return resultString;
	}
	
	/**
	 * Converts an InputStream into an String.
	 * 
	 * @return String content
	 */	
	private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
