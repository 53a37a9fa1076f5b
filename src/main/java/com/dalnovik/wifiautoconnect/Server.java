/*
 * Sends multipart POST requests to a fixed application API endpoint to check connectivity,
 * download pre-configurations for SSIDs, share a schema and upload an SSID file. Each public
 * request method fills a Bundle with an "action" value and its own fields. serverPost then turns
 * every Bundle entry into a UTF-8 text part, adds a "version" part and any existing file parts,
 * and returns the response body as text. A null result means the request failed or the body was
 * empty. checkConnectivity cuts the first brace-balanced block out of the body with getJSON before
 * parsing it.
 */
package com.dalnovik.wifiautoconnect;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	private static final String SERVER_HOST = "www.server.example";
	private static final String SERVER_PORT = "";
	private static final String SERVER_ROOT = "/wifiautoconnect/";
	private static final String SERVER_BASE = "http://"+SERVER_HOST+SERVER_ROOT;
	private static final String SERVER_API = SERVER_BASE+"appapi.php";
	int timeout = 4000;
	int dataTimeout = 6000;
	private Context context;
	private String appName;
	private String appVersion;
	
	/**
	 * Reads name and version from string resources once; serverPost sends them as the User-Agent
	 * "name vversion" and sends the version again as a part.
	 */
	public Server(Context context) {
		this.context = context;
		appName = this.context.getString(R.string.app_name);
		appVersion = this.context.getString(R.string.app_version);
	}
	
	/**
	 * Returns true only when the reply holds a JSON object whose "status" is the string "OK"; a
	 * failed request, a body with no "{", unparsable JSON or any other status all give false.
	 */
	public boolean checkConnectivity(int sid) {
		boolean connected = false;
		
		Bundle parameters = new Bundle();
		parameters.putString("action", "check");
		parameters.putString("sid", String.valueOf(sid));
		
		String response = getJSON(serverPost(SERVER_API, parameters));
		
		JSONObject json;
		if (response != null) {
			try {
				json = new JSONObject(response);
				
				if (json.has("status") && json.getString("status").equals("OK"))
					connected = true;
			} catch (JSONException e) {
				Log.e("Fail to parse JSON string", e);
			}
		}
		
		return connected;
	}
	
	/**
	 * Returns the text from the first "{" up to the "}" that brings the nesting count back to
	 * zero. For "ok {\"a\":{\"b\":1}} end" the count goes 1, 2, 1, 0 and the result is
	 * "{\"a\":{\"b\":1}}". Null input or input with no "{" gives null; if the braces never
	 * balance, everything from the first "{" on is returned.
	 */
	public static String getJSON(String input) {
		String json = null;
		int counter = 0;
		
		if (input != null && input.indexOf("{") >= 0) {
			json = "";
			for (int i = input.indexOf("{"); i < input.length(); i++) {
				if (input.charAt(i) == '{')
					counter++;
				
				json += input.charAt(i);
				
				if (input.charAt(i) == '}') {
					counter--;
					if (counter == 0)
						break;
				}
			}
		}
		
		return json;
	}
	
	/**
	 * The "[]" suffix makes serverPost send each SSID as its own repeated "SSID[]" part.
	 */
	public String getPreConfiguration(String... ssid) {
		Bundle parameters = new Bundle();
		parameters.putString("action", "download");
		parameters.putStringArray("SSID[]", ssid);
		
		return serverPost(SERVER_API, parameters);
	}
	
	public String shareSchema(Schema schema) {
		Bundle parameters = new Bundle();
		parameters.putString("action", "share");
		parameters.putString("SSID", schema.getSSID());
		parameters.putString("url", schema.getUrl());
		parameters.putString("fields", schema.getFields());
		parameters.putString("method", schema.getMethod());
		parameters.putString("type", String.valueOf(schema.getType()));
		parameters.putString("mapping", schema.getMapping());
		
		return serverPost(SERVER_API, parameters);
	}
	
	/**
	 * The file goes out as a text/plain part named "file"; if it does not exist, serverPost leaves
	 * it out and sends only the fields.
	 */
	public String wifiUpload(String ssid, SSIDFile ssidFile) {
		MyFile files[] = new MyFile[1];
		files[0] = new MyFile("file", ssidFile.getFile(), "text/plain");
		
		Bundle parameters = new Bundle();
		parameters.putString("action", "upload");
		parameters.putString("SSID", ssid);
		
		return serverPost(SERVER_API, parameters, files);
	}
	
	private String serverPost(String url, Bundle parameters) {
		return serverPost(url, parameters, null);
	}
	
	/**
	 * Keys ending in "[]" are read as string arrays and sent as one part per non-null element;
	 * other keys are read as strings, with null sent as an empty value.
	 */
	private String serverPost(String url, Bundle parameters, MyFile[] file) {
		String result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, dataTimeout);
		HttpProtocolParams.setUserAgent(httpParameters, appName+" v"+appVersion);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		
		try {
			MultipartEntity entity;
			String value;
			
			entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			if (appVersion == null)
				appVersion = "";
			entity.addPart("version", new StringBody(appVersion, "text/plain", Charset.forName("UTF-8")));
			
			Set<String> keys = parameters.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()){
			  String key = it.next();
			  if (key.matches(".*\\[\\]$")) {
				  String[] valueArray = parameters.getStringArray(key);
				  for (int i = 0; i < valueArray.length; i++)
					  if (valueArray[i] != null)
						  entity.addPart(key, new StringBody(valueArray[i], "text/plain", Charset.forName("UTF-8")));
			  } else {
				  value = parameters.getString(key);
				  if (value == null)
					  value = "";
				  entity.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
			  }
			}
			
			if (file != null)
				for (int i = 0; i < file.length; i++)
					if (file[i].file.exists())
						entity.addPart(file[i].name, new FileBody(file[i].file, file[i].mime));
			
			httppost.setEntity(entity);
			
			HttpResponse response = httpclient.execute(httppost);
			
			String line;
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Lines are joined with "\n", so the final line break is lost and an empty body leaves
			// result null.
			while ((line = rd.readLine()) != null)
				 if (result == null)
					 result = line;
				 else
					 result += "\n"+line;
		} catch (IOException e) {
			// An IOException while reading returns the lines read so far, or null if none were
			// read.
			Log.e("Fail posting URL '"+url+"' to server", e);
		}
		
		return result;
	}
	
	/**
	 * Pairs a multipart field name with a file and its content type for serverPost.
	 */
	class MyFile {
		String name;
		File file;
		String mime;
		
		public MyFile(String name, File file, String mime) {
			this.name = name;
			this.file = file;
			this.mime = mime;
		}
	}
}
