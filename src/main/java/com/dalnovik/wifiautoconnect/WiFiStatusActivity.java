/*
 * Shows a web page about the pending request for one SSID, which arrives as the "SSID" intent
 * extra; without it the activity finishes before any layout is set. initUI sets a user agent of
 * app name and version, then sends custom headers describing screen orientation, density and pixel
 * size. The pending id from SSIDFile is formatted into the status address. The menu key reloads
 * the page and the back key finishes the activity.
 */
package com.dalnovik.wifiautoconnect;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class WiFiStatusActivity extends CommonActivity {
	
	/**
	 * Header names and values sent with the page request so the page can adapt to the device's
	 * screen.
	 */
	public static final String HEADER_ORIENTATION = "APP_ORIENTATION";
	public static final String ORIENTATION_INVERTED_PORTRAIT = "Inverted-Portrait";
	public static final String ORIENTATION_INVERTED_LANDSCAPE = "Inverted-Landscape";
	public static final String ORIENTATION_PORTRAIT = "Portrait";
	public static final String ORIENTATION_LANDSCAPE = "Landscape";
	public static final String HEADER_DENSITY = "APP_DENSITY";
	public static final String HEADER_SIZE = "APP_SIZE";
	
	private static final String STATUS_URL = "http://status.example/wifiautoconnect/request-%d.html";
	private WebView webView;
	/**
	 * Set in onCreate; initUI passes it to SSIDFile to find the pending request id.
	 */
	private String SSID;
	
	@Override
	public void initUI() {
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setUserAgentString(getString(R.string.app_name) + "-" + getString(R.string.app_version));
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		final Map<String, String> headers = new HashMap<String, String>();
		// The first matching case wins, and portrait is the fallback when no other orientation
		// check is true.
		if (isInvertedLandscape())
			headers.put(WiFiStatusActivity.HEADER_ORIENTATION, WiFiStatusActivity.ORIENTATION_INVERTED_LANDSCAPE);
		else if (isLandscape())
			headers.put(WiFiStatusActivity.HEADER_ORIENTATION, WiFiStatusActivity.ORIENTATION_LANDSCAPE);
		else if (isInvertedPortrait())
			headers.put(WiFiStatusActivity.HEADER_ORIENTATION, WiFiStatusActivity.ORIENTATION_INVERTED_PORTRAIT);
		else
			headers.put(WiFiStatusActivity.HEADER_ORIENTATION, WiFiStatusActivity.ORIENTATION_PORTRAIT);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		headers.put(WiFiStatusActivity.HEADER_DENSITY, String.valueOf(metrics.density));
		// Width comes first, giving for example "480x800".
		headers.put(WiFiStatusActivity.HEADER_SIZE, metrics.widthPixels + "x" + metrics.heightPixels);
		final SSIDFile file = new SSIDFile(context, SSID);
		// The pending id fills the %d placeholder in the address format.
		webView.loadUrl(String.format(WiFiStatusActivity.STATUS_URL, file.getPendingID()), headers);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		SSID = null;
		if (extras != null && extras.containsKey("SSID"))
			SSID = extras.getString("SSID");
		// Finishing without setContentView means no webview layout is ever set for this activity.
		if (SSID == null)
			finish();
		else
			setContentView(R.layout.wifi_status);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	webView.reload();
        	handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	handled = true;
        } else {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
