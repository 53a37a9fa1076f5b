/*
 * Fetches web pages by GET or by multipart POST with fixed timeouts and a fixed User-Agent, and
 * checks whether a known check page is reachable. Each request tries DefaultHttpClient first and
 * uses NotTrustedHttpClient only after an IOException. serverGet records in redirectURL the URL a
 * GET finally ended at after redirects, so getRedirectURL and isNewUrl reflect the most recent
 * getURL call and only mean something after one.
 */
package com.dalnovik.wifiautoconnect;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class URLLoader {
	private static final String URL_CHECK = "http://www.server.example/wifiautoconnect/check.php";
	private String redirectURL;
	private int timeout = 4000;
	private int dataTimeout = 6000;
	
	/**
	 * Tries the check page at most twice, retrying only on a null result; only a body of exactly
	 * "OK" counts as connected.
	 */
	public boolean checkConnectivity() {
		String result = getURL(URL_CHECK);
		
		if (result == null)
			result = getURL(URL_CHECK);
		
		if (result != null && result.equals("OK"))
			return true;
		
		return false;
	}
	
	public String getRedirectURL() {
		return redirectURL;
	}
	
	public String getURL(String url) {
		return serverGet(url);
	}
	
	/**
	 * True when the last GET ended somewhere other than the check page, for example when
	 * checkConnectivity was redirected elsewhere.
	 */
	public boolean isNewUrl() {
		return !redirectURL.equals(URL_CHECK);
	}
	
	public String postURL(String url, Bundle parameters) {
		return serverPost(url, parameters);
	}
	
	@SuppressWarnings("deprecation")
	private String serverGet(String url) {
		String result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
		HttpProtocolParams.setUserAgent(httpParameters, "WiFi AutoConnect");
		
		HttpContext httpContext = new BasicHttpContext();
		
		HttpGet httpGet = new HttpGet(url);
		// Set before the request so that a failed fetch leaves the requested URL as the recorded
		// target.
		redirectURL = url;
		
		// First try with the default client, then with one that accepts untrusted certificates
		for (int i = 0; i < 2; i++) {
			HttpClient httpClient;
			if (i == 0)
				httpClient = new DefaultHttpClient(httpParameters);
			else
				httpClient = new NotTrustedHttpClient(httpParameters);
			
			try {
				// Passing the shared context lets the final request and host be read back after
				// redirects.
				HttpResponse response = httpClient.execute(httpGet, httpContext);
				
				String line;
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				while ((line = rd.readLine()) != null)
					 if (result == null)
						 result = line;
					 else
						 result += "\n"+line;
				
				// Remember the final URL reached after redirects
				HttpUriRequest currentReq = (HttpUriRequest) httpContext.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				redirectURL = currentReq.getURI().isAbsolute() ? currentReq.getURI().toString()
						: currentHost.toURI() + currentReq.getURI();
				// Returns on the first attempt that reads a body, so the second client runs only
				// when the first throws.
				return result;
			} catch (IOException e) {
				Log.e("Fail getting URL '"+url+"' from server (IOException).", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike Server.serverPost, this sends no version part and reads every value with getString,
	 * so a non-string entry is sent as an empty value.
	 */
	private String serverPost(String url, Bundle parameters) {
		String result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
		HttpProtocolParams.setUserAgent(httpParameters, "WiFi AutoConnect");
		
		HttpPost httppost = new HttpPost(url);
		
		try {
			MultipartEntity entity;
			String value;
			
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			Set<String> keys = parameters.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()){
			  String key = it.next();
			  value = parameters.getString(key);
			  if (value == null)
				  value = "";
			  entity.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
			}
			
			httppost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			Log.e("Fail to encode parameter", e);
		}
		
		// First try with the default client, then with one that accepts untrusted certificates
		for (int i = 0; i < 2; i++) {
			HttpClient httpclient;
			if (i == 0)
				httpclient = new DefaultHttpClient(httpParameters);
			else
				httpclient = new NotTrustedHttpClient(httpParameters);
			
			try {
				HttpResponse response = httpclient.execute(httppost);
				
				String line;
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				while ((line = rd.readLine()) != null)
					 if (result == null)
						 result = line;
					 else
						 result += "\n"+line;
				// Stops after the first successful read; a failed attempt falls through to the
				// second client.
				break;
			} catch (IOException e) {
				Log.e("Fail posting URL '"+url+"' to server", e);
			}
		}
		
		return result;
	}
}
