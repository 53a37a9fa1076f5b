/*
 * Reacts to Wi-Fi broadcasts: once the network reports CONNECTED, or the supplicant reaches
 * COMPLETED with a nonzero IP, it posts an ongoing notification for the current SSID and starts a
 * background task. The task reads the stored rows for that SSID and tries each row's schema
 * connect in turn until one succeeds or the rows run out. The context and notify fields are shared
 * between onReceive and the task: progress updates put each tried row's login on the notification,
 * and completion closes it. Both broadcast branches can start a task, each with its own
 * notification.
 */
package com.dalnovik.wifiautoconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

public class WifiConnectReceiver extends BroadcastReceiver {

	/**
	 * Overwritten on every onReceive and read later by the background task, so both refer to the
	 * latest broadcast.
	 */
	private Context context;
	private Notify notify;
	
	@Override
    public void onReceive(final Context context, final Intent intent) {
		this.context = context;
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only the fully connected Wi-Fi state triggers a login attempt.
            if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            	WifiInfo info = wifiManager.getConnectionInfo();
            	notify = new Notify(context);
        		// The SSID is stripped of quotes before it is shown and used for the database
        		// lookup.
        		notify.notifyOnGoing(Utilities.removeQuotes(info.getSSID()));
            	new CheckAndConnect().execute(Utilities.removeQuotes(info.getSSID()));
            }
        }
        if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
        	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo info = wifiManager.getConnectionInfo();
        	SupplicantState state = info.getSupplicantState();
        	String SSID = Utilities.removeQuotes(info.getSSID());
            // Requires both an assigned IP and a finished supplicant handshake before trying to
            // connect.
            if (info.getIpAddress() != 0 && state == SupplicantState.COMPLETED) {
            	notify = new Notify(context);
        		notify.notifyOnGoing(SSID);
            	new CheckAndConnect().execute(SSID);
            }
        }
    }
	
	/**
	 * Takes the SSID as its input, publishes each row's fields string as progress, and returns no
	 * useful result.
	 */
	private class CheckAndConnect extends AsyncTask<String, String, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String SSID = params[0];
			int schemaID;
			Schema schema;
			Cursor cursor = DataBase.getWiFiList(context, SSID);
			if (cursor != null) {
				cursor.moveToFirst();
				while(cursor.isAfterLast() == false) {
					schemaID = cursor.getInt(cursor.getColumnIndex("schema"));
					schema = new Schema(context, schemaID);
					String fields = cursor.getString(cursor.getColumnIndex("fields"));
					// Published before connect so the notification shows the login being tried
					// while the attempt runs.
					publishProgress(fields);
					// Stops at the first row whose connect returns true, or at the last row.
					// Example: with three rows where the second succeeds, the third is never
					// tried.
					if (schema.connect(fields, true) || cursor.isLast())
						break;
					cursor.moveToNext();
				}
				cursor.close();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... fields) {
			notify.updateLogin(WiFiAutoConnectActivity.getLogin(fields[0]));
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			notify.close();
		}
	}
}
